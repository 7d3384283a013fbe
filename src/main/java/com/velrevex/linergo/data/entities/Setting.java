/*
 * Stores application settings as key-value rows in an ORMLite settings table, where the key is the
 * primary key so each key appears once. The string constants name the keys, such as login,
 * password and stored JSON for profiles and the organization. generatePassword makes a random
 * numeric code.
 */
package com.velrevex.linergo.data.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.security.SecureRandom;

@DatabaseTable(tableName = "settings")
public class Setting
{
	public static final String SETTING_NAME_FIELD_KEY = "key";
	public static final String SETTING_NAME_FIELD_VALUE = "value";
	
	public static final String LOGIN = "login";
	public static final String PASSWORD = "password";
	public static final String CURRENT_PROFILE_JSON = "profile_json";
	public static final String GCM_REGISTRATION_ID = "gcm_registration_id";
	public static final String ALL_PROFILES_JSON = "all_profiles_json";
	public static final String ORG_JSON = "org_json";
	public static final String NOTIFY_DAY = "notify_day";
	public static final String USER_EMAIL_COPY = "user_email_copy";
	public static final String TIMEZONE = "timezone";
	public static final String REGISTERED = "registered";
	public static final String REGION_ID = "region_id";
	
	@DatabaseField(id = true, dataType = DataType.STRING, canBeNull = false, columnName = SETTING_NAME_FIELD_KEY)
	public String key;
	@DatabaseField(canBeNull=false, dataType = DataType.STRING, columnName = SETTING_NAME_FIELD_VALUE)
	public String value;
	
	/**
	 * Draws eight digits from SecureRandom, each 0 to 9, so leading zeros stay in the string and
	 * there are 10^8 possible codes, e.g. "04718253".
	 */
	public static String generatePassword()
	{
		StringBuilder codeBuilder = new StringBuilder("");
		SecureRandom random = new SecureRandom();
		long num;
		
		for (int i = 0 ; i < 8; i++) {
			num = random.nextInt(10);
			codeBuilder.append(num);
		}
		
		return codeBuilder.toString();
	}
}
