/*
 * Tests DelayHandler through the "AppFeedbackPref" preferences it keeps: sends counted once per
 * calendar month, the feedback prompt due at three, and the delay set after an answer. The tests
 * read and write those keys directly.
 */
package com.velrevex.linergo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DelayHandlerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("AppFeedbackPref", Context.MODE_PRIVATE);

    private void lastSendMonthsAgo(int months) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.MONTH, -months);
        prefs.edit().putLong("LastSendDate", date.getTimeInMillis()).commit();
    }

    @Test
    public void oneSendCountsACalendarMonthUpToTheCap() {
        DelayHandler.updateValues(context);
        DelayHandler.incrementSendsAmount(context);
        DelayHandler.incrementSendsAmount(context);
        // Two sends in the same month count once, so the amount is 1 and the prompt stays hidden.
        assertEquals(1, prefs.getInt("SendsAmount", 0));
        assertFalse(DelayHandler.isShouldShowDialog(context));

        // Moving LastSendDate a month back before each send lets it count again, taking the amount
        // from 1 to 3, where the prompt is due.
        lastSendMonthsAgo(1);
        DelayHandler.incrementSendsAmount(context);
        lastSendMonthsAgo(1);
        DelayHandler.incrementSendsAmount(context);
        assertEquals(3, prefs.getInt("SendsAmount", 0));
        assertTrue(DelayHandler.isShouldShowDialog(context));

        DelayHandler.setDefaultValues(context);
        assertFalse(prefs.contains("SendsAmount"));
    }

    @Test
    public void anAnswerDelaysThePromptOnlyAtTheCapAndOnlyOnce() {
        DelayHandler.updateValues(context);
        DelayHandler.setDelayIfNeeded(context, DelayHandler.NOT_NOW_DELAY_MO);
        // The default true fails this if the key is missing, so DelayStarted must be stored as
        // false: below three sends no delay starts.
        assertFalse(prefs.getBoolean("DelayStarted", true));

        prefs.edit().putInt("SendsAmount", 3).commit();
        DelayHandler.setDelayIfNeeded(context, DelayHandler.NOT_NOW_DELAY_MO);
        assertFalse(DelayHandler.isShouldShowDialog(context));
        long end = prefs.getLong("AppFeedbackDelayEnd", 0);
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.MONTH, DelayHandler.NOT_NOW_DELAY_MO);
        // The expected end is computed after the call, so a minute of slack covers the gap between
        // the two clocks.
        assertTrue(Math.abs(expected.getTimeInMillis() - end) < 60000);

        DelayHandler.setDelayIfNeeded(context, DelayHandler.AFTER_APP_RATE_DELAY_MO);
        assertEquals(end, prefs.getLong("AppFeedbackDelayEnd", 0));

        prefs.edit().putLong("AppFeedbackDelayEnd", System.currentTimeMillis() - 1).commit();
        // With the end in the past the prompt is due again and DelayStarted is reset to false.
        assertTrue(DelayHandler.isShouldShowDialog(context));
        assertFalse(prefs.getBoolean("DelayStarted", true));
    }
}
