/*
 * ORMLite DAO for Counter rows keyed by a String id, adding two ordered listing queries on top of
 * the inherited operations.
 */
package com.velrevex.linergo.data;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.velrevex.linergo.data.entities.Counter;

import java.sql.SQLException;
import java.util.List;

public class CounterDao extends BaseDaoImpl<Counter, String>
{
	protected CounterDao( ConnectionSource connectionSource, Class<Counter> dataClass ) throws SQLException
	{
		super( connectionSource, dataClass );
	}

	/**
	 * Returns only rows with isSelected true, sorted ascending by description and then by
	 * counterType.
	 */
	public List<Counter> getSelectedCounters() throws SQLException
	{
		QueryBuilder<Counter, String> counterQueryBuilder = queryBuilder();
		counterQueryBuilder.orderBy( "description", true );
		counterQueryBuilder.orderBy( "counterType", true );
		counterQueryBuilder.where().eq( "isSelected", true );
		PreparedQuery<Counter> preparedQuery = counterQueryBuilder.prepare();
		List<Counter> counterList = query( preparedQuery );
		return counterList;
	}

	/**
	 * Returns every counter, with the sort order reversed from getSelectedCounters: counterType
	 * first, then description.
	 */
	public List<Counter> getCounters() throws SQLException
	{
		QueryBuilder<Counter, String> counterQueryBuilder = queryBuilder();
		counterQueryBuilder.orderBy( "counterType", true );
		counterQueryBuilder.orderBy( "description", true );
		PreparedQuery<Counter> preparedQuery = counterQueryBuilder.prepare();
		List<Counter> counterList = query( preparedQuery );
		return counterList;
	}
}
