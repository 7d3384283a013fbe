/*
 * Describes an organization by code and name, which utility types it handles, a day period as two
 * ints, and flags for payment, balance, integration and which of address, account and counter
 * numbers are required. It is Serializable with a fixed serialVersionUID.
 */
package com.velrevex.linergo.data.entities;

import java.io.Serializable;

public class OrganizationDTO implements Serializable
{
	private static final long serialVersionUID = 5320395776433322453L;

	public String code;
	public String name;

	public boolean is_hot_water;
	public boolean is_cold_water;
	public boolean is_electricity;
	public boolean is_gas;
	public boolean is_heat;

	public int day_period_start;
	public int day_period_end;

	public boolean mobile_payment;
	public String payment_service;
	public boolean balance_supported;
	public boolean integration;
	public boolean integration_check_only_account;
	public boolean address_required;
	public boolean account_required;
	public boolean counter_numbers_required;
}
