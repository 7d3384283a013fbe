/*
 * Decides when the in-app rating prompt may appear, keeping all of its state in the
 * "AppFeedbackPref" SharedPreferences file. That state is the number of counted sends, the time of
 * the last counted send, whether a delay is running, and when that delay ends.
 * incrementSendsAmount counts at most one send per calendar month. isShouldShowDialog returns true
 * once SENDS_CAP sends are counted, unless a delay started by setDelayIfNeeded is still running.
 * When IS_DEBUG is set, month periods become minutes and each step shows a Toast.
 */
package com.velrevex.linergo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.util.Calendar;

public class DelayHandler {

    private static String APP_FEEDBACK_PREF = "AppFeedbackPref";
    private static String APP_FEEDBACK_DELAY_END_MS = "AppFeedbackDelayEnd";
    private static String SENDS_AMOUNT = "SendsAmount";
    private static String DELAY_STARTED = "DelayStarted";
    private static String LAST_SEND_DATE = "LastSendDate";

    private static boolean IS_DEBUG = false;
    /**
     * Minimum gap, in calendar months, between two counted sends. In debug mode PERIOD_OF_SEND_SE
     * is compared against a minute difference instead.
     */
    private static int PERIOD_OF_SEND_MO = 1;
    private static int PERIOD_OF_SEND_SE = 2;


    /**
     * Delay lengths in months that RateDialog passes to setDelayIfNeeded, one for each final
     * answer in the prompt.
     */
    static int NOT_DISTURB_DELAY_MO = 6; //HALFY YEAR
   static int NOT_NOW_DELAY_MO = 2;
    static int AFTER_APP_RATE_DELAY_MO = 8;
    static int AFTER_REVIEW_DELAY_MO = 8;

    private static int SENDS_CAP = 3;

    /**
     * Writes only the keys that are missing, so existing counts and delays survive. LAST_SEND_DATE
     * is not seeded because incrementSendsAmount treats its absence as the first send.
     */
    private static void initPrefsIfNotExists (Context context, String pref){
        SharedPreferences prefs = context.getSharedPreferences(pref, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(SENDS_AMOUNT))
            editor.putInt(SENDS_AMOUNT,0);

        if (!prefs.contains(DELAY_STARTED))
            editor.putBoolean(DELAY_STARTED, false);

        if (!prefs.contains(APP_FEEDBACK_DELAY_END_MS))
            editor.putLong(APP_FEEDBACK_DELAY_END_MS, 0L);
        editor.apply();
    }

    /**
     * The first send always counts and records its time. A later send counts only when
     * isCanIncrementSendAmount allows it; otherwise the method returns before apply, the pending
     * editor changes are dropped, and neither the count nor the date moves.
     */
    public static void incrementSendsAmount (Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APP_FEEDBACK_PREF, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        //якщо дата не встановлена, або з неї минув достатній інтервал - встановлюємо дату, інакше відправлення не зараховується
        if (!prefs.contains(LAST_SEND_DATE))
            editor.putLong(LAST_SEND_DATE, Calendar.getInstance().getTimeInMillis());
        else if (!isCanIncrementSendAmount(context))
            return;
        else
            editor.putLong(LAST_SEND_DATE, Calendar.getInstance().getTimeInMillis());

        // The count keeps growing past SENDS_CAP. For example, a fourth monthly send stores 4, and
        // isSendsCapAchieved still treats that as reached.
        int sendsAmount = prefs.getInt(SENDS_AMOUNT, 0) + 1;
        editor.putInt(SENDS_AMOUNT, sendsAmount);
        editor.apply();
        if (IS_DEBUG) {
            Toast.makeText(context, "Количество успешных отправлений: " + String.valueOf(sendsAmount),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Compares calendar fields, not elapsed time. Example: last send in December (MONTH 11) and
     * now January of the next year gives diffYear 1 and diffMonth 12 + 0 − 11 = 1, so the send
     * counts. A send on the first and another at the end of the same month gives 0, so it is
     * rejected.
     */
    private static boolean isCanIncrementSendAmount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APP_FEEDBACK_PREF, Context.MODE_PRIVATE);
        Calendar currentTime = Calendar.getInstance();
        Calendar lastSendDate = Calendar.getInstance();
        // If the key were absent, the default of the current time would give a zero difference and
        // a false result. incrementSendsAmount only calls this method when the key exists.
        lastSendDate.setTimeInMillis(prefs.getLong(LAST_SEND_DATE, currentTime.getTimeInMillis()));

        int diffYear = currentTime.get(Calendar.YEAR) - lastSendDate.get(Calendar.YEAR);
        int diffMonth = diffYear * 12 + currentTime.get(Calendar.MONTH) - lastSendDate.get(Calendar.MONTH);
        if (IS_DEBUG){
            int diffHour = currentTime.get(Calendar.HOUR_OF_DAY) - lastSendDate.get(Calendar.HOUR_OF_DAY);
             int diffMinutes = diffHour * 60 + currentTime.get(Calendar.MINUTE) - lastSendDate.get(Calendar.MINUTE);
             int  diffSeconds = diffMinutes * 60 + currentTime.get(Calendar.SECOND) - lastSendDate.get(Calendar.SECOND);
            if (diffMinutes < PERIOD_OF_SEND_SE) {
                Toast.makeText(context, "С передачи прошлого показания прошло не достаточно времени, показание не засчитано. Осталось ждать: "
                                + ((PERIOD_OF_SEND_SE * 60 - (diffSeconds))) + "секунд",
                        Toast.LENGTH_LONG).show();
                return false;
            }
        }
        else {
            if (diffMonth < PERIOD_OF_SEND_MO)
                return false;
        }

        return true;
    }

    /**
     * Clears every key, including LAST_SEND_DATE, so the next send counts as the first again and
     * any running delay is forgotten.
     */
    public static void setDefaultValues (Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APP_FEEDBACK_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    public static void updateValues (Context context) {
        initPrefsIfNotExists (context, APP_FEEDBACK_PREF);
    }

    /**
     * Does nothing while a delay is already running or while fewer than SENDS_CAP sends are
     * counted, so answers given before the cap leave no delay behind. Example: called with 2 once
     * the cap is reached, it stores now plus two calendar months, in milliseconds, as the end
     * time.
     */
    static void setDelayIfNeeded(Context context, int delayAmountMo) {
        SharedPreferences prefs = context.getSharedPreferences(APP_FEEDBACK_PREF, Context.MODE_PRIVATE);
        if (prefs.getBoolean(DELAY_STARTED, false) ||
                prefs.getInt(SENDS_AMOUNT,0) < SENDS_CAP)
            return;

        SharedPreferences.Editor editor = prefs.edit();
        Calendar dateOfDelayEnd = Calendar.getInstance();
        if (IS_DEBUG)
            dateOfDelayEnd.add(Calendar.MINUTE, delayAmountMo);
        else
            dateOfDelayEnd.add(Calendar.MONTH,delayAmountMo);
        editor.putLong(APP_FEEDBACK_DELAY_END_MS, dateOfDelayEnd.getTimeInMillis());
        editor.putBoolean(DELAY_STARTED, true);
        editor.apply();
        if (IS_DEBUG) {
            Toast.makeText(context, "Таймер запущен, осталось ждать: "
                            + ((prefs.getLong(APP_FEEDBACK_DELAY_END_MS, 0) - Calendar.getInstance().getTimeInMillis())
                            /1000/60) + "минут",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns true when no delay is running. When a running delay has reached its end time, it
     * also clears DELAY_STARTED, so a later setDelayIfNeeded can start a new one. The send count
     * is not reset, so the prompt stays eligible.
     */
    private static boolean isDelayPassed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(APP_FEEDBACK_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getBoolean(DELAY_STARTED, false)) {
            Long delayEndTime = prefs.getLong(APP_FEEDBACK_DELAY_END_MS, 0);
            Long currentDateMs = Calendar.getInstance().getTimeInMillis();
            if (IS_DEBUG) {
                Toast.makeText(context, "До появления даилога осталось ждать: "
                                + (((delayEndTime  - currentDateMs)
                                /1000)/60)+ "минут",
                        Toast.LENGTH_LONG).show();
            }
            // Reaching the end time exactly counts as passed.
            if (delayEndTime - currentDateMs <= 0) {
                editor.putBoolean(DELAY_STARTED, false);
                editor.apply();
            }
            else
                return false;
        }
        return true;
    }

    private static boolean isSendsCapAchieved(Context context) {
        SharedPreferences pref = context.getSharedPreferences(APP_FEEDBACK_PREF, Context.MODE_PRIVATE);
        int sendsAmount = pref.getInt(SENDS_AMOUNT, 0);
        if (IS_DEBUG) {
            Toast.makeText(context, "Количество отправлений: " + sendsAmount,
                    Toast.LENGTH_LONG).show();
        }
        if (sendsAmount < SENDS_CAP)
            return false;
        return true;
    }

    /**
     * Because && short-circuits, isDelayPassed, which may write preferences, runs only after the
     * cap check has passed.
     */
    public static boolean isShouldShowDialog(Context context){
        return isSendsCapAchieved(context) && isDelayPassed(context);
    }

}
