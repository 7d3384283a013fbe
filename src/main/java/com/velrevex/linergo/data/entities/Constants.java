/*
 * Groups shared codes for recognition status (RC_*), counter type (CT_*) and OPS_* states; each
 * RC_ and CT_ integer has a matching string name.
 */
package com.velrevex.linergo.data.entities;

public class Constants
{
	/**
	 * CounterValue.recognitionStatus holds one of these four values; zero, the int default, is
	 * none of them.
	 */
	public static final int RC_NEW_VALUE   = 1;
	public static final int RC_SPAM_VALUE  = 2;
	public static final int RC_BAD_VALUE   = 3;
	public static final int RC_OK_VALUE    = 4;
	public static final String RC_OK        = "RC_OK";
	public static final String RC_NEW       = "RC_NEW";
	public static final String RC_SPAM      = "RC_SPAM";
	public static final String RC_BAD       = "RC_BAD";
	public static final String RC_NOT_IMAGE = "RC_NOT_IMAGE";
	public static final String RC_DELETED   = "RC_DELETED";
	/**
	 * These values run from 0 to 5 and match Counter's COLD_WATER through HEATING numbers one for
	 * one.
	 */
	public static final int CT_COLD_WATER_VALUE = 0;
	public static final int CT_HOT_WATER_VALUE  = 1;
	public static final int CT_T1_VALUE         = 2;
	public static final int CT_T2_VALUE         = 3;
	public static final int CT_GAS_VALUE        = 4;
	public static final int CT_HEATING_VALUE    = 5;
	public static final String CT_COLD_WATER = "CT_COLD_WATER";
	public static final String CT_HOT_WATER  = "CT_HOT_WATER";
	public static final String CT_T1         = "CT_T1";
	public static final String CT_T2         = "CT_T2";
	public static final String CT_GAS        = "CT_GAS";
	public static final String CT_HEATING    = "CT_HEATING";
	public static final String OPS_NEW  = "OPS_NEW";
	public static final String OPS_NONE = "OPS_NONE";
	public static final String OPS_OK   = "OPS_OK";
}
