/*
 * Holds one account's address parts, identity, date and account value, plus its meters; METERS
 * starts as an empty list rather than null.
 */
package com.velrevex.linergo.data.entities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccountDTO
{
	public String ADDRESS;
	public String CITY;
	public String STREET;
	public String HOUSE;
	public String BUILD_NUMBER;
	public String FLAT;
	public String IDENTITY;
	public Date DATE;
	public String ACCOUNT_VALUE;
	public List<MeterDTO> METERS = new ArrayList<>();
}
