/*
 * Builds a version 1 database file by hand, without the counters' account_value column, and checks
 * that opening it through HelperFactory fills that column from the cached profile's account when
 * one is stored, leaves it null when not, and keeps the selected counter.
 */
package com.velrevex.linergo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.velrevex.linergo.data.entities.Counter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /** A version 1 database with one selected counter, and with or without the cached profile. */
    private static void versionOne(boolean cachedProfile) {
        Context context = RuntimeEnvironment.getApplication();
        // The helper is released first so that setHelper at the end opens this rebuilt file
        // afresh.
        HelperFactory.releaseHelper();
        context.deleteDatabase("linergo_android.db");
        SQLiteDatabase db = context.openOrCreateDatabase("linergo_android.db", 0, null);
        db.execSQL("CREATE TABLE `counters` (`clientIdentity` VARCHAR NOT NULL, `counterType` INTEGER, `counterName` VARCHAR NOT NULL,"
                + " `description` VARCHAR, `counterNumber` VARCHAR, `identity` VARCHAR, `userPlace` VARCHAR, `isSelected` SMALLINT, PRIMARY KEY (`clientIdentity`))");
        db.execSQL("CREATE TABLE `settings` (`key` VARCHAR NOT NULL, `value` VARCHAR NOT NULL, PRIMARY KEY (`key`))");
        db.execSQL("INSERT INTO counters (clientIdentity, counterType, counterName, isSelected) VALUES ('c1', 0, 'Газ', 1)");
        if (cachedProfile)
            db.execSQL("INSERT INTO settings VALUES ('profile_json', '{\"code\":\"1\",\"account_value\":\"77\"}')");
        // setVersion stores 1 as the file's SQLite user_version before the helper reopens it.
        db.setVersion(1);
        db.close();
        HelperFactory.setHelper(context);
    }

    @Test
    public void upgradeFromVersionOneAddsTheAccountColumnWithTheCachedAccountIfAny() throws Exception {
        versionOne(true);
        Counter counter = HelperFactory.getHelper().getCounterDAO().queryForId("c1");
        // The 77 comes from the profile_json setting written into the version 1 file.
        assertEquals("77", counter.account_value);
        assertEquals(1, HelperFactory.getHelper().getCounterDAO().getSelectedCounters().size());

        versionOne(false);
        assertNull(HelperFactory.getHelper().getCounterDAO().queryForId("c1").account_value);
        assertEquals(1, HelperFactory.getHelper().getCounterDAO().getSelectedCounters().size());
    }
}
