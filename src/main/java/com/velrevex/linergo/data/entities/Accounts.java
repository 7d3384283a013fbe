/*
 * Wraps a list of AccountDTO; the getter hands back the live list and the setter replaces the
 * reference without copying it.
 */
package com.velrevex.linergo.data.entities;

import java.util.ArrayList;
import java.util.List;

public class Accounts
{
	List<AccountDTO> ACCOUNTS = new ArrayList<>();

	public List<AccountDTO> getAccountDTOs()
	{
		return ACCOUNTS;
	}

	public void setAccountDTOs( List<AccountDTO> accountDTOs )
	{
		ACCOUNTS = accountDTOs;
	}
}
