/*
 * Defines the ORMLite row of the counters table for one meter and maps its integer type code to
 * display names and drawable icons. The type code (0 to 5, COLD_WATER to HEATING) drives
 * getResource, getResourceDisabled and getNameForType through switch statements, each with its own
 * fallback for unknown codes. clientIdentity is the local primary key, identity holds the server's
 * id, and readings are kept in counterValueDto, which has no DatabaseField and so is not a table
 * column.
 */
package com.velrevex.linergo.data.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velrevex.linergo.R;

import java.util.ArrayList;

@DatabaseTable(tableName = "counters")
public class Counter implements ISelectable
{
	public static final String COUNTER_NAME_FIELD_NAME = "counterName";
	
	/**
	 * Display names returned by getNameForType; name_other is never returned by it.
	 */
	public static final String name_cold = "Холодная вода";
	public static final String name_hot = "Горячая вода";
	public static final String name_gas = "Газ";
	public static final String name_heat = "Отопление";
	public static final String name_electricity_t1 = "Электр-во (день)";
	public static final String name_electricity_t2 = "Электр-во (ночь)";
	public static final String name_other = "Other";
	
	public static final int COLD_WATER = 0;
	public static final int HOT_WATER = 1;
	public static final int T1 = 2;
	public static final int T2 = 3;
	public static final int GAS = 4;
	public static final int HEATING = 5;
	//------------------------------------------------------------
	@DatabaseField(id = true, canBeNull = false)
	public String clientIdentity; //  MOBILE COUNTER ID
	@DatabaseField
	public int counterType; // ENUM
	/**
	 * The name is mandatory and stored in a string column named by COUNTER_NAME_FIELD_NAME, so
	 * queries can refer to it through that constant.
	 */
	@DatabaseField(canBeNull = false, columnName = COUNTER_NAME_FIELD_NAME, dataType = DataType.STRING)
	public String counterName; 
	@DatabaseField
	public String description; // optional
	@DatabaseField
	public String counterNumber; // optional
	@DatabaseField
	public String identity; // SERVER COUNTER ID
	@DatabaseField
	public String account_value; //number of common account
	@DatabaseField
	public String userPlace; // optional
	//------------------------------------------------------------
	@DatabaseField
	public boolean isSelected;
	//------------------------------------------------------------
	public ArrayList<CounterValue> counterValueDto = new ArrayList<CounterValue>();
	
	/**
	 * True only when counterName equals the exact string "other"; a null name gives false because
	 * equals is called on the literal.
	 */
	public boolean isOther()
	{
		return "other".equals(this.counterName);
	}
	
	public int getResource()
	{
		return getResource(counterType);
	}
	
	/**
	 * Any code outside 0 to 5 falls through to the cold-water icon, e.g. type 3 (T2) gives
	 * electricity_night while 9 gives cold_water.
	 */
	public static int getResource(int type)
	{
		switch (type)
		{
		case HOT_WATER:
			return R.drawable.hot_water;
			
		case GAS:
			return R.drawable.gas;
			
		case HEATING :
			return R.drawable.heat;
			
		case T1:
			return R.drawable.electricity;

		case T2:
			return R.drawable.electricity_night;
			
		case COLD_WATER:
		default:
			return R.drawable.cold_water;
		}
	}
	
	/**
	 * Grey icons group by medium: both water types share water_disabled, T1 and T2 share
	 * electricity_disabled, and unknown codes also get water_disabled.
	 */
	public static int getResourceDisabled(int type)
	{
		switch (type)
		{
		case HOT_WATER:
		case COLD_WATER:
			return R.drawable.water_disabled;
			
		case GAS:
			return R.drawable.gas_disabled;
			
		case HEATING :
			return R.drawable.heat_disabled;
			
		case T1:
		case T2:
			return R.drawable.electricity_disabled;
			
		default:
			return R.drawable.water_disabled;
		}
	}
	
	/**
	 * Returns an empty string rather than null for codes outside 0 to 5.
	 */
	static public String getNameForType(int type)
	{
		switch(type)
		{
		case HOT_WATER:
			return name_hot;
			
		case GAS:
			return name_gas;
			
		case HEATING :
			return name_heat;
			
		case T1:
			return name_electricity_t1;

		case T2:
			return name_electricity_t2;
			
		case COLD_WATER:
			return name_cold;
			
		default:
			return "";
		}
			
	}

	/**
	 * Backed by the isSelected column, so a saved selection is stored in the table.
	 */
	@Override
	public boolean getIsSelected()
	{
		return this.isSelected;
	}

	@Override
	public void setIsSelected(boolean value)
	{
		this.isSelected = value;
	}
}
