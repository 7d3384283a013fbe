/*
 * Adds lookup of Setting rows by key on top of ORMLite's generic DAO. getValue returns the first
 * row whose key column matches, or null, and propagates SQLException; tryGetValue logs that
 * exception and returns null instead.
 */
package com.velrevex.linergo.data;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.velrevex.linergo.ApplicationEx;
import com.velrevex.linergo.data.entities.Setting;

import java.sql.SQLException;

public class SettingDao extends BaseDaoImpl<Setting, Integer> {
    protected SettingDao(ConnectionSource connectionSource, Class<Setting> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public Setting getValue(String key) throws SQLException {
            return queryBuilder().where().eq("key", key).queryForFirst();
    }

    public Setting tryGetValue(String key)
    {
        Setting r = null;
        try {
            r =  getValue(key);
        } catch (SQLException e) {
           ApplicationEx.debug(null, e);
        }
        return r;
    }
}
