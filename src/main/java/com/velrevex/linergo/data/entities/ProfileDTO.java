/*
 * Holds a user profile's code, email, account, address and device data, with a copy constructor
 * and a two-line text form that profilesToString uses to list profiles.
 */
package com.velrevex.linergo.data.entities;

import java.util.List;

public class ProfileDTO
{
	public String code;
	public String email;
	public String account_value;
	public String address;
	public String gcm_id;
	public String device_id;
	public int device_type;
	public boolean integration;

	/**
	 * Copies each field one by one, sharing the immutable strings; a null dto throws
	 * NullPointerException.
	 */
	public ProfileDTO(ProfileDTO dto)
	{
		this.code          = dto.code;
		this.email         = dto.email;
		this.account_value = dto.account_value;
		this.address       = dto.address;
		this.gcm_id        = dto.gcm_id;
		this.device_id     = dto.device_id;
		this.device_type   = dto.device_type;
		this.integration   = dto.integration;
	}
	
	public ProfileDTO() { }
	
	@Override
	public String toString()
	{
		// Address first, account on the next line; a null field prints as the text "null".
		String profileAsTextString = address + "\n";
		profileAsTextString += account_value;
		
		return profileAsTextString;
	}
	
	/**
	 * Builds one entry per profile in list order, e.g. two profiles give a two-element array.
	 */
	public static String[] profilesToString(List<ProfileDTO> profileDTOs)
	{
		String[] profilesAsTextList = new String[profileDTOs.size()];
		
		int i = 0;
		for (ProfileDTO profileDTO : profileDTOs)
		{
			profilesAsTextList[i++] = profileDTO.toString();
		}
		
		return profilesAsTextList;
	}
}
