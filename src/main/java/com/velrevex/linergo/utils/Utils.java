/*
 * Static helpers for dates, numbers and hashing: Russian month names from a Calendar month index,
 * hex-encoded MD5, a unique timestamp string, first-of-month dates, and dd.MM.yyyy and two-decimal
 * formatting. The Date-based month methods go through Calendar in the default time zone.
 */
package com.velrevex.linergo.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class Utils {
	
	public static String getMonthName(Date date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		int monthInt = cal.get(Calendar.MONTH);
		return Utils.getMonthName(monthInt);
		
	}
	
	/**
	 * Expects the zero-based Calendar.MONTH value; anything outside 0..11 falls through the switch
	 * and yields the empty string.
	 */
	public static String getMonthName(int monthInt)
	{
		String month = "";
		
		// java.util.Calendar
		// Months of the year are numbered from zero (0-11), with 0 representing January.

		switch (monthInt) {
			case 0:
				month = "январь";
				break;
			case 1:
				month = "февраль";
				break;
			case 2:
				month = "март";
				break;
			case 3:
				month = "апрель";
				break;
			case 4:
				month = "май";
				break;
			case 5:
				month = "июнь";
				break;
			case 6:
				month = "июль";
				break;
			case 7:
				month = "август";
				break;
			case 8:
				month = "сентябрь";
				break;
			case 9:
				month = "октябрь";
				break;
			case 10:
				month = "ноябрь";
				break;
			case 11:
				month = "декабрь";
				break;
		}
		
		return month;
	}
	
    public static String hex(byte[] array) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; ++i) {
          // OR-ing 0x100 forces a three-digit hex string, so substring drops the leading 1 and
          // keeps a zero-padded pair, e.g. byte 0x0A gives "10a" and then "0a".
          sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
        }
        return sb.toString();
    }
    
    public static String md5Hex (String message) {
        try {
            MessageDigest md = 
                MessageDigest.getInstance("MD5");
            return hex (md.digest(message.getBytes("CP1252")));
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e) {
        }
        // Reached only when MD5 or the CP1252 charset is unavailable, so callers must handle null.
        return null;
    }
    
    public static String getTimestamp() {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		
		String uuid = UUID.randomUUID().toString();
		// The date part and the UUID are joined with no separator, giving 15 plus 36 characters.
		timeStamp = timeStamp + uuid;

		return timeStamp;
	}

    public static int getMonthIndex(Date date) {
    	Calendar calendar = Calendar.getInstance();
    	calendar.setTime(date);
    	return calendar.get(Calendar.MONTH);
    }

    /**
     * Uses the deprecated Date fields, giving local midnight on the 1st of the same month.
     */
    public static Date getFirstMonthDay(Date date) {
    	return new Date(date.getYear(), date.getMonth(), 1, 0, 0, 0);
    }

    public static CharSequence formatDouble(Double counterValue) {
    	String result = "0";
    	if (counterValue == null) return result;
    	
    	// Keeps up to two fraction digits and drops trailing zeros, e.g. 3.456 becomes "3.46" and
    	// 2.0 becomes "2"; the decimal mark follows the default locale.
    	DecimalFormat df = new DecimalFormat("#.##");
    	result = df.format(counterValue);
    	return result;
    }

    public static CharSequence formatDate(Date date) {
    	SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
    	return df.format(date);
    }

}
