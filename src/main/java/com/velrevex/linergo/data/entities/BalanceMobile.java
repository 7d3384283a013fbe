/*
 * Carries an amount together with an account string and a timestamp.
 */
package com.velrevex.linergo.data.entities;

import java.util.Date;

public class BalanceMobile
{
	public double amount;
	public String account;
	public Date datetime;
}
