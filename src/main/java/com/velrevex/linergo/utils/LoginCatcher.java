/*
 * Handles the Play Store install-referrer broadcast. It splits the referrer string into a
 * statistics tag, a company code and an account, and stores those three values in the app's
 * default SharedPreferences under the public key constants, where other code can read them.
 */
package com.velrevex.linergo.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.HashMap;

public class LoginCatcher extends BroadcastReceiver {

    private static final String REFERRER_KEY = "referrer";
    private static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

    public static final String COMPANY_CODE = "code";
    public static final String ACCOUNT = "account";
    public static final String STATISTICS = "statistic";


    @Override
    public void onReceive(Context ctx, Intent intent) {

        // Any other broadcast, or a null intent, is ignored.
        if ((intent != null) && (ACTION_INSTALL_REFERRER.equals(intent.getAction()))) {

            Bundle extras = intent.getExtras();
            if (intent.getExtras() != null){
                String query = extras.getString(REFERRER_KEY);
                if (query != null && !query.isEmpty()){

                    HashMap<String, String> parameters = new HashMap<String, String>();
                    // Only a referrer that contains "code" anywhere is treated as key=value pairs.
                    // With exactly one "/", the part before it is the statistics tag. Example:
                    // "src/code=12&account=7" gives statistic "src", code "12" and account "7".
                    // With no "/" or with several, only the first segment is parsed as pairs.
                    if (query.contains(COMPANY_CODE)){
                        String[] statisticsAndPartner = query.split("/");
                        if (statisticsAndPartner.length == 2){
                            parameters.put(STATISTICS, statisticsAndPartner[0]);
                            getParametersMap(parameters, statisticsAndPartner[1]);
                        }else
                            getParametersMap(parameters, statisticsAndPartner[0]);
                    }else {
                        // Without "code", the whole referrer is kept as the statistics value.
                        parameters.put(STATISTICS, query);
                    }
                    saveReferrer(parameters, ctx);
                }
            }
        }
    }

    /**
     * Fills the given map in place and returns that same map. A pair that does not split into
     * exactly two parts on "=", such as "a" or "a=b=c", is skipped, and a repeated key keeps its
     * last value. Values are stored as written, without URL decoding.
     */
    private HashMap<String, String> getParametersMap(HashMap<String, String> result, String query){
        String[] querySeparator = query.split("&");

        if (querySeparator.length > 0) {

            for (String str : querySeparator) {
                //разбиваем на ключь-значение
                String[] keyValue = str.split("=");
                if (keyValue.length == 2) {
                    result.put(keyValue[0], keyValue[1]);
                }
            }
        }
        return result;
    }

    /**
     * All three keys are written every time. A value missing from the map is null, and putString
     * with null removes the key, so values left by an earlier referrer are cleared. commit writes
     * synchronously on the receiver's thread.
     */
    private void saveReferrer(HashMap<String, String> parameters, Context ctx){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(COMPANY_CODE, parameters.get(COMPANY_CODE));
        editor.putString(ACCOUNT, parameters.get(ACCOUNT));
        editor.putString(STATISTICS, parameters.get(STATISTICS));
        editor.commit();
    }
}
