/*
 * ORMLite DAO for CounterValue readings keyed by Integer, with queries grouped by counter and by
 * calendar month. getCounterValues() walks every month from the earliest to the latest reading.
 * For each month, getCounterValues(Date) takes the selected counters from CounterDao and uses
 * getLastCounterValue(counter, month) to find each counter's latest reading in that month. Other
 * methods mark all readings as sent, filter unsent readings by account, list sent photo readings
 * awaiting recognition, and find the reading before a given one. Readings returned for a counter
 * get that Counter object attached through setCounter.
 */
package com.velrevex.linergo.data;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.velrevex.linergo.data.entities.Constants;
import com.velrevex.linergo.data.entities.Counter;
import com.velrevex.linergo.data.entities.CounterValue;
import com.velrevex.linergo.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class CounterValueDao extends BaseDaoImpl<CounterValue, Integer>
{
	protected CounterValueDao( ConnectionSource connectionSource, Class<CounterValue> dataClass ) throws SQLException
	{
		super( connectionSource, dataClass );
	}

	/**
	 * Returns the newest reading for the counter by createdTimestamp, or null when the counter has
	 * none.
	 */
	public CounterValue getLastCounterValue( Counter counter ) throws SQLException
	{
		CounterValue retValue = null;

		QueryBuilder<CounterValue, Integer> builder = queryBuilder();
		builder.where().eq( "counter_id", counter.clientIdentity );
		builder.orderBy( "createdTimestamp", false );
		PreparedQuery<CounterValue> preparedQuery = builder.prepare();
		retValue = queryForFirst( preparedQuery );
		if( retValue != null )
			retValue.setCounter( counter );
		return retValue;
	}

	/**
	 * Takes the newest reading whose timestamp falls inside the month that starts at firstMonth.
	 * For a firstMonth at midnight on the 1st, adding one month and subtracting one second puts
	 * the window's end at 23:59:59 on the month's last day, and the between bounds are inclusive.
	 */
	public CounterValue getLastCounterValue( Counter counter, Date firstMonth ) throws SQLException
	{
		CounterValue retValue = null;

		QueryBuilder<CounterValue, Integer> builder = queryBuilder();
		Calendar cal = Calendar.getInstance();
		cal.setTime( firstMonth );
		cal.add( Calendar.MONTH, 1 );
		cal.add( Calendar.SECOND, -1 );

		Where<CounterValue, Integer> whereClause = builder.where();
		whereClause.between( "createdTimestamp", firstMonth, cal.getTime() ).and().eq( "counter_id", counter.clientIdentity );
		builder.orderBy( "createdTimestamp", false );
		PreparedQuery<CounterValue> preparedQuery = builder.prepare();
		retValue = queryForFirst( preparedQuery );
		if( retValue != null )
			retValue.setCounter( counter );
		return retValue;
	}

	/**
	 * Returns the newest timestamp across all counters, or null when the table is empty.
	 */
	public Date getLastCounterValueDate() throws SQLException
	{
		Date retValue = null;

		QueryBuilder<CounterValue, Integer> builder = queryBuilder();
		builder.orderBy( "createdTimestamp", false );
		PreparedQuery<CounterValue> preparedQuery = builder.prepare();
		CounterValue value = queryForFirst( preparedQuery );
		retValue = value != null ? value.createdTimestamp : null;
		return retValue;
	}

	public List<CounterValue> getCounterValues() throws SQLException
	{
		QueryBuilder<CounterValue, Integer> builder = queryBuilder();
		builder.orderBy( "createdTimestamp", true );
		PreparedQuery<CounterValue> preparedQuery = builder.prepare();

		List<CounterValue> values = query( preparedQuery );
		List<CounterValue> ret = new ArrayList<CounterValue>();
		if( values.size() > 0 )
		{
			Date firstMonth = values.get( 0 ).createdTimestamp;
			Date lastMonth = values.get( values.size() - 1 ).createdTimestamp;
			Calendar firstMonthCalendar = new GregorianCalendar();
			firstMonthCalendar.setTime( firstMonth );
			Calendar lastMonthCalendar = new GregorianCalendar();
			lastMonthCalendar.setTime( lastMonth );
			// Counts the month steps between the first and last reading, using zero-based
			// Calendar.MONTH. For example, November (10) of one year to February (1) of the next
			// gives 12*1 + 1 - 10 = 3, so the loop runs i = 0..3 and covers four months.
			int months = 12 * ( lastMonthCalendar.get( Calendar.YEAR ) - firstMonthCalendar.get( Calendar.YEAR ) ) + lastMonthCalendar.get( Calendar.MONTH ) - firstMonthCalendar.get( Calendar.MONTH );
			for( int i = 0; i <= months; i++ )
			{
				// Each pass starts again from the first day of the earliest month and adds i
				// months, so the month offsets don't build on one another.
				Date next = Utils.getFirstMonthDay( firstMonth );
				Calendar cal = Calendar.getInstance();
				cal.setTime( next );
				cal.add( Calendar.MONTH, i );
				// Each month adds one entry per selected counter, and an entry is null where that
				// counter has no reading in that month.
				ret.addAll( getCounterValues( cal.getTime() ) );
			}
		}
		return ret;
	}

	private List<Counter> getCounters() throws SQLException
	{
		Dao<Counter, String> counterDao = new CounterDao( connectionSource, Counter.class );
		List<Counter> list = counterDao.queryForAll();
		return list;
	}

	/**
	 * A LinkedHashMap keeps the description and type order from getSelectedCounters. If a
	 * clientIdentity repeats, the later counter replaces the value but keeps the earlier position.
	 */
	private HashMap<String, Counter> getCountersHashmap() throws SQLException
	{
		CounterDao counterDao = new CounterDao( connectionSource, Counter.class );
		List<Counter> list = counterDao.getSelectedCounters();
		HashMap<String, Counter> map = new LinkedHashMap<String, Counter>();
		for( Counter counter : list )
		{
			map.put( counter.clientIdentity, counter );
		}
		return map;
	}

	/**
	 * The update has no where clause, so every reading in the table gets isSended set to true.
	 */
	public void updateAllSended() throws SQLException
	{
		UpdateBuilder<CounterValue, Integer> builder = updateBuilder();
		builder.updateColumnValue( "isSended", true );
		builder.update();
	}

	/**
	 * Unsent readings are loaded first and then filtered in memory to those whose counter_id
	 * matches a counter of this account. The break after a match adds each reading at most once.
	 */
	public List<CounterValue> getUnsendedCounterValues( String account_value ) throws SQLException
	{
		QueryBuilder<CounterValue, Integer> builder = queryBuilder();
		builder.where().eq( "isSended", false );
		List<CounterValue> list = builder.query();

		// выбираем все счетчики для данного аккаунта
		CounterDao counterDao = new CounterDao( connectionSource, Counter.class );
		QueryBuilder<Counter, String> builderCounters = counterDao.queryBuilder();
		builderCounters.where().eq( "account_value", account_value );
		List<Counter> listCounters = builderCounters.query();

		// отбираем значения для нужных счетчиков
		List<CounterValue> retCountersValues = new ArrayList<CounterValue>();
		for( CounterValue eachCounterValue : list )
		{
			for( Counter eachCounter : listCounters )
			{
				if( eachCounterValue.counter_id.equals( eachCounter.clientIdentity ) )
				{
					retCountersValues.add( eachCounterValue );
					break;
				}
			}
		}

		return retCountersValues;
	}

	/**
	 * Selects readings that were already sent, were taken in photo mode, and still have the
	 * RC_NEW_VALUE recognition status.
	 */
	public List<CounterValue> getCounterValuesWithRecognitionStatusNew() throws SQLException
	{
		QueryBuilder<CounterValue, Integer> builder = queryBuilder();
		Where<CounterValue, Integer> whereClause = builder.where();
		whereClause.eq( "isSended", true ).and().eq( "isPhotoMode", true ).and().eq( "recognitionStatus", Constants.RC_NEW_VALUE );
		return builder.query();
	}

	// maps the first day of each month to the latest value date in that month
	private HashMap<Date, Date> getMonth2Date() throws SQLException
	{
		List<CounterValue> list = queryForAll();

		HashMap<Date, Date> hMonth2Dates = new HashMap<Date, Date>();
		for( CounterValue each : list )
		{
			Date eachDate = each.createdTimestamp;
			Date firstMonthDay = Utils.getFirstMonthDay( eachDate );
			if( hMonth2Dates.containsKey( firstMonthDay ) )
			{
				Date eachLast = hMonth2Dates.get( firstMonthDay );
				if( eachLast.before( eachDate ) )
				{
					hMonth2Dates.put( firstMonthDay, eachDate );
				}
			}
			else
			{
				hMonth2Dates.put( firstMonthDay, eachDate );
			}
		}
		return hMonth2Dates;
	}

	/**
	 * Returns one entry per selected counter, in map order, each being that counter's latest
	 * reading in the given month or null.
	 */
	public List<CounterValue> getCounterValues( Date firstMonthDate ) throws SQLException
	{
		HashMap<String, Counter> map = getCountersHashmap();
		Iterator<Counter> iterator = map.values().iterator();
		List<CounterValue> list = new ArrayList<CounterValue>();
		while( iterator.hasNext() )
		{
			Counter eachCounter = iterator.next();
			CounterValue each = getLastCounterValue( eachCounter, firstMonthDate );
			list.add( each );
		}
		return list;
	}

	/**
	 * Finds the newest reading of the same counter with a strictly earlier timestamp, or null if
	 * none exists. The passed reading must already have its Counter attached, because that
	 * Counter's clientIdentity drives the query and is reused on the result.
	 */
	public CounterValue getPreviousCounterValue( CounterValue counterValue ) throws SQLException
	{
		CounterValue retValue = null;

		QueryBuilder<CounterValue, Integer> builder = queryBuilder();
		Where<CounterValue, Integer> whereClause = builder.where();
		whereClause.lt( "createdTimestamp", counterValue.createdTimestamp ).and().eq( "counter_id", counterValue.getCounter().clientIdentity );
		builder.orderBy( "createdTimestamp", false );
		PreparedQuery<CounterValue> preparedQuery = builder.prepare();
		retValue = queryForFirst( preparedQuery );
		if( retValue != null )
		{
			Counter counter = counterValue.getCounter();
			retValue.setCounter( counter );
		}
		return retValue;
	}
}
