package com.velrevex.linergo.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.velrevex.linergo.data.entities.Counter;
import com.velrevex.linergo.data.entities.CounterValue;
import com.velrevex.linergo.data.entities.ProfileDTO;
import com.velrevex.linergo.data.entities.Setting;

import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.Date;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
 
    private static final String TAG = DatabaseHelper.class.getSimpleName();
    // name of the database file
    private static final String DATABASE_NAME = "linergo_android.db";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 2;
 
    // the DAO object we use to access the Counters table
    private CounterDao counterDao = null;
    private SettingDao settingDao = null;
    private CounterValueDao counterValueDao = null;
 
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Counter.class);
            TableUtils.createTable(connectionSource, Setting.class);
            TableUtils.createTable(connectionSource, CounterValue.class);
        } catch (SQLException e) {
            Log.e(TAG, "error creating DB " + DATABASE_NAME);
            throw new RuntimeException(e);
        }        
    }
 
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
                          int oldVer, int newVer) {

        // Don't use breaks to make it fall through all changes up to last version
        switch(oldVer) {
            case 1:
                try {
                    updateFromVersion1();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }

        }
    }

    private void updateFromVersion1() throws SQLException {
        GsonBuilder gsonb = new GsonBuilder();
        //make custom de-ser for date (it is an integer of ms than have represent an Date)
        gsonb.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                return new Date(json.getAsJsonPrimitive().getAsLong());
            }
        });
        Gson gson = gsonb.create();
        Setting s = getSettingDAO().getValue("profile_json");
        getCounterDAO().executeRaw("ALTER TABLE `counters` ADD COLUMN account_value STRING ;");
        if (s != null)
        {
            ProfileDTO cachedUser = gson.fromJson(s.value, ProfileDTO.class);
            getCounterDAO().executeRaw("UPDATE counters SET account_value = ?;", cachedUser.account_value);
        }
    }

    /**
     * Returns the Database Access Object (DAO) for our Counter class. It will create it or just give the cached
     * value.
     */
    public CounterDao getCounterDAO() throws SQLException {
        if (counterDao == null) {
            counterDao = new CounterDao(getConnectionSource(), Counter.class);
        }
        return counterDao;
    }
    public SettingDao getSettingDAO() throws SQLException {
        if (settingDao == null) {
            settingDao = new SettingDao(getConnectionSource(), Setting.class);
        }
        return settingDao;
    }
    public CounterValueDao getCounterValueDAO() throws SQLException {
        if (counterValueDao == null) {
            counterValueDao = new CounterValueDao(getConnectionSource(), CounterValue.class);
        }
        return counterValueDao;
    }
 
    /**
     * Close the database connections and clear any cached DAOs.
     */
    @Override
    public void close() {
        super.close();
        counterDao = null;
        settingDao = null;
        counterValueDao = null;
    }
}
