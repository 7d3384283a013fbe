/*
 * Checks Utils' month names, MD5, number formatting and month starts, and how LoginCatcher stores
 * an install referrer into the default shared preferences.
 */
package com.velrevex.linergo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void monthNamesHashesNumbersAndMonthStarts() {
        assertEquals("январь", Utils.getMonthName(0));
        assertEquals("декабрь", Utils.getMonthName(11));
        // Index 12 is out of range and gives an empty string.
        assertEquals("", Utils.getMonthName(12));
        assertEquals("май", Utils.getMonthName(new GregorianCalendar(2026, 4, 31).getTime()));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Utils.md5Hex("abc"));
        // formatDouble prints null as 0, drops a zero fraction and keeps at most two decimals, so
        // 3.14159 becomes 3.14.
        assertEquals("0", Utils.formatDouble(null));
        assertEquals("3", Utils.formatDouble(3.0));
        assertEquals("12.5", Utils.formatDouble(12.5));
        assertEquals("3.14", Utils.formatDouble(3.14159));
        // February 28 at 23:59:59 maps to February 1 at midnight, so the time of day is dropped as
        // well.
        assertEquals(new GregorianCalendar(2026, 1, 1).getTime(),
                Utils.getFirstMonthDay(new GregorianCalendar(2026, 1, 28, 23, 59, 59).getTime()));
    }

    private static SharedPreferences referrer(String query) {
        Context context = RuntimeEnvironment.getApplication();
        new LoginCatcher().onReceive(context, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", query));
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Test
    public void referrerForms() {
        // Without a code pair the whole referrer is kept as statistics and no company code is set.
        SharedPreferences prefs = referrer("utm_source=site");
        assertEquals("utm_source=site", prefs.getString(LoginCatcher.STATISTICS, null));
        assertNull(prefs.getString(LoginCatcher.COMPANY_CODE, null));

        // The extra items "flag" and "a=b=c" do not disturb code and account, and the statistics
        // saved by the first call are gone once a code is given.
        prefs = referrer("code=5&account=9&flag&a=b=c");
        assertEquals("5", prefs.getString(LoginCatcher.COMPANY_CODE, null));
        assertEquals("9", prefs.getString(LoginCatcher.ACCOUNT, null));
        assertNull(prefs.getString(LoginCatcher.STATISTICS, null));

        // The account keeps only what comes before the first slash.
        prefs = referrer("code=1&account=2/x/y");
        assertEquals("1", prefs.getString(LoginCatcher.COMPANY_CODE, null));
        assertEquals("2", prefs.getString(LoginCatcher.ACCOUNT, null));
    }
}
