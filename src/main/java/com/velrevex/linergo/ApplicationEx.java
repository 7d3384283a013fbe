/*
 * Sets up the process-wide database helper before building the DataProvider, and releases the
 * helper on terminate. Screens reach the provider and its Gson through this object and log errors
 * through debug.
 */
package com.velrevex.linergo;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.velrevex.linergo.data.DataProvider;
import com.velrevex.linergo.data.HelperFactory;

/**
 * Opens the database helper for the whole process and holds the one DataProvider.
 */
public class ApplicationEx extends Application {

    private static final String TAG = "Linergo";
    private DataProvider dataProvider;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so the static helper is in place before the DataProvider and anything made
        // after it can ask HelperFactory for it.
        HelperFactory.setHelper(getApplicationContext());
        dataProvider = new DataProvider(getApplicationContext());
    }

    @Override
    public void onTerminate() {
        HelperFactory.releaseHelper();
        super.onTerminate();
    }

    public DataProvider dataProvider() {
        return dataProvider;
    }

    public Gson getGson() {
        return dataProvider.getGson();
    }

    /**
     * The context is not used; String.valueOf turns a null message into the text "null".
     */
    public static void debug(Context context, Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
