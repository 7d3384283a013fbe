/*
 * Lists counters one row each and shows each counter's latest stored reading through LayoutHelper.
 * A counter without any reading gets a value from CounterValue.create, so its row still renders.
 * The DAO is fetched once in the constructor, and SQL errors are reported through
 * ApplicationEx.debug.
 */
package com.velrevex.linergo.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velrevex.linergo.ApplicationEx;
import com.velrevex.linergo.R;
import com.velrevex.linergo.data.CounterValueDao;
import com.velrevex.linergo.data.HelperFactory;
import com.velrevex.linergo.data.entities.Counter;
import com.velrevex.linergo.data.entities.CounterValue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CounterHistoryAdapter extends BaseAdapter {
	
	private Context mContext;
	private List<Counter> counters = new ArrayList<Counter>();
	private CounterValueDao counterValueDao;
	private LayoutHelper layoutHelper;

	public CounterHistoryAdapter(Context context, List<Counter> counters) {
		this.mContext = context;
		this.counters = counters;
		layoutHelper = new LayoutHelper (mContext);
		try {
			counterValueDao = HelperFactory.getHelper().getCounterValueDAO();
		} catch (SQLException e) {
            ApplicationEx.debug(mContext,e);
		}
	}
	
	@Override
	public int getCount() {
		return counters.size();
	}

	@Override
	public Object getItem(int position) {
		return counters.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View res = null;
		Counter counter = counters.get(position);
		try {
			CounterValue counterValue = counterValueDao.getLastCounterValue(counter);
			if (counterValue == null)
				counterValue = CounterValue.create(counter); 
			res = layoutHelper.getCounterHistoryView(counterValue, convertView, parent);
			
		} catch (SQLException e) {
            ApplicationEx.debug(mContext,e);
            // fall back to a plain row view
            res = (convertView == null) ? LayoutInflater.from(mContext).inflate(R.layout.view_counter_history, parent, false) : convertView;
		}
		return res;
	}

}
