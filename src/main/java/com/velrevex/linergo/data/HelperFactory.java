package com.velrevex.linergo.data;

import android.content.Context;

/**
 * Holds the one DatabaseHelper of the process; ApplicationEx sets and releases it.
 */
public class HelperFactory {

    private static DatabaseHelper databaseHelper;

    public static DatabaseHelper getHelper() {
        return databaseHelper;
    }

    public static void setHelper(Context context) {
        databaseHelper = new DatabaseHelper(context);
    }

    public static void releaseHelper() {
        databaseHelper.close();
        databaseHelper = null;
    }
}
