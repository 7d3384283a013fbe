/*
 * Fills one history row for a recorded counter reading: the counter type's icon, its name, a
 * description built from place, number and note, and the value with its creation date. Callers
 * pass a recycled view or null, as list adapters do. A null reading returns the row inflated but
 * unfilled.
 */
package com.velrevex.linergo.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrevex.linergo.R;
import com.velrevex.linergo.data.entities.Counter;
import com.velrevex.linergo.data.entities.CounterValue;
import com.velrevex.linergo.utils.StringUtils;
import com.velrevex.linergo.utils.Utils;

import java.text.DecimalFormat;

public class LayoutHelper
 {
	 
	Context mContext;
	 public LayoutHelper (Context context )
	{
		 this.mContext = context;
	 }
	 
	public View getCounterHistoryView(CounterValue counterValue, View convertView, ViewGroup parent) 
	{
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.view_counter_history, parent, false);
		}		
		if (counterValue != null)
		{
			Counter counter = counterValue.getCounter();
			
			final Drawable resource = mContext.getResources().getDrawable(Counter.getResource(counter.counterType));
			
			ImageView messageIcon = (ImageView)convertView.findViewById(R.id.imageViewMessageIcon);
			messageIcon.setImageDrawable(resource);
			
			TextView counterName = (TextView)convertView.findViewById(R.id.textViewCounterName);			
			counterName.setText(counter.counterName);
			
			// Parts join with single spaces: place Kitchen, number 12 and description cold give
			// Kitchen №12 cold, and with no place the result is №12 cold.
			String descr = "";
			if (!StringUtils.isEmpty(counter.userPlace)) descr += counter.userPlace;
			if (!StringUtils.isEmpty(descr)) descr += " ";
			// A number equal to UNKNOWN in any letter case is left out, as is an empty one.
			if (!StringUtils.isEmpty(counter.counterNumber) && !counter.counterNumber.equalsIgnoreCase("UNKNOWN")) descr += "№" + counter.counterNumber;
			// Adds a separator only when the text does not already end with one, so a place
			// followed by a skipped number does not get two spaces.
			if (!StringUtils.isEmpty(descr) && !descr.endsWith(" ")) descr += " ";
			if (!StringUtils.isEmpty(counter.description)) descr += counter.description;
			
			TextView counterDescription = (TextView)convertView.findViewById(R.id.textViewCounterDescr);			
			// Trimming drops the trailing space left when no description follows, for example
			// Kitchen becomes Kitchen without the space.
			counterDescription.setText(descr.trim());
			
			if (counterValue != null && counterValue.counterValue != null)
			{
				// Up to two fraction digits with no padding, so 12.5 shows as 12.5 and 7.0 as 7,
				// using the default locale's separator.
				DecimalFormat df = new DecimalFormat("#.##");		
		
				TextView counterValueTextView = (TextView)convertView.findViewById(R.id.textViewCounterValue);				
				counterValueTextView.setText(df.format(counterValue.counterValue));
				
				TextView counterDateTextView = (TextView)convertView.findViewById(R.id.textViewStatus);				
				counterDateTextView.setText(Utils.formatDate(counterValue.createdTimestamp));
			}
			else
			{
				TextView counterValueTextView = (TextView)convertView.findViewById(R.id.textViewCounterValue);				
				// Placeholder shown when the reading has no value; the date text is not changed in
				// this branch.
				counterValueTextView.setText("000000,00");
			}
		
		}		
		return convertView;
	
	}
	 
 }
