/*
 * Shows counter readings for entry, grouped under each counter's userPlace with one header per
 * place and an editable reading field per counter. getGroups builds the groups once in the
 * constructor, and they share the same CounterValue objects as the flat counters list, so what a
 * TextWatcher writes into counterValue is visible through getCounters(). Each child row shows the
 * previous reading and its month from the DAO, plus a coloured difference between the typed value
 * and that previous reading. Groups are forced open each time a header is drawn.
 */
package com.velrevex.linergo.view;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.velrevex.linergo.ApplicationEx;
import com.velrevex.linergo.R;
import com.velrevex.linergo.SendCountersActivity;
import com.velrevex.linergo.data.CounterValueDao;
import com.velrevex.linergo.data.HelperFactory;
import com.velrevex.linergo.data.entities.Counter;
import com.velrevex.linergo.data.entities.CounterValue;
import com.velrevex.linergo.utils.StringUtils;
import com.velrevex.linergo.utils.Utils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

public class CounterValueExpandableListAdapter extends BaseExpandableListAdapter {

  private List<CounterValue> counters = new ArrayList<CounterValue>();
  public LayoutInflater inflater;
  private Activity mContext;
  protected static final int CAMERA_REQUEST = 1888; 
  private final List<GroupViewModel> groups;
  CounterValueDao dao;

  public CounterValueExpandableListAdapter(Activity context, List<CounterValue> counters) {
    this.mContext = context;
    this.counters = counters;
    this.inflater = context.getLayoutInflater();
    this.groups = getGroups(counters);
	try {
		dao = HelperFactory.getHelper().getCounterValueDAO();
	} catch (SQLException e) {
        ApplicationEx.debug(mContext,e);
	}
  }

  /**
   * getCount and getItem index the flat counters list, not the groups the list view uses.
   */
  public int getCount() {
    return getCounters().size();
  }

  public Object getItem(int position) {
    return getCounters().get(position);
  }

  public long getItemId(int position) {
    return 0;
  }

  public void buttonMakePhotoClicked(CounterValue counterValue) {

    HashMap<String, String> eventParams = new HashMap<String, String>();
    eventParams.put("CounterName", counterValue.getCounter().counterName);
    eventParams.put("CounterDescription", counterValue.getCounter().description);
            
    FlurryAgent.logEvent("OpenCamera_Click", eventParams);
	((ApplicationEx)((SendCountersActivity)mContext).getApplication()).dataProvider();
  }

  /**
   * Same format as Utils.getTimestamp: the date and time joined directly to a random UUID.
   */
  public String getTimestamp() {
    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

    String uuid = UUID.randomUUID().toString();
    timeStamp = timeStamp + uuid;

    return timeStamp;
  }

  public List<CounterValue> getCounters() {
    return counters;
  }

  @Override
  public Object getChild(int groupPosition, int childPosition) {
    return groups.get(groupPosition).children.get(childPosition);
  }

  @Override
  public long getChildId(int groupPosition, int childPosition) {
    return 0;
  }

  @Override
  public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    // An unknown group or child position throws from get; a null entry is rejected explicitly.
    final CounterValue counterValue = groups.get(groupPosition).children.get(childPosition);
    if (counterValue == null)
        throw new RuntimeException("counter value is null");

    if (convertView == null) {
      LayoutInflater inflater = LayoutInflater.from(mContext);
      convertView = inflater.inflate(R.layout.view_counter_edit_photo, parent, false);

      TextViewHolder textViewHolder = new TextViewHolder();

      textViewHolder.editTextCounterValue = (EditText) convertView.findViewById(R.id.editTextCounterValue);
      textViewHolder.textViewCounterName = (TextView) convertView.findViewById(R.id.textViewCounterName);
      textViewHolder.textViewCounterNumber = (TextView) convertView.findViewById(R.id.textViewCounterNumber);
      textViewHolder.textViewDelta = (TextView) convertView.findViewById(R.id.textViewDelta);
      textViewHolder.textViewPrevious = (TextView) convertView.findViewById(R.id.textViewPrevious);
      textViewHolder.imageViewMessageIcon = (ImageView) convertView.findViewById(R.id.imageViewMessageIcon);

      convertView.setTag(textViewHolder);
    }

    final TextViewHolder holder = (TextViewHolder) convertView.getTag();
    final EditText editText = holder.editTextCounterValue;

    // Tagging the field with the current CounterValue lets the watcher update the item the
    // recycled row now shows, not the one the row was first built for.
    editText.setTag(counterValue);

    // Removing the previous watcher stops listeners piling up on a recycled field, where each
    // would fire on every keystroke.
    if (holder.textWatcher != null)
    	editText.removeTextChangedListener(holder.textWatcher);

    // Both callbacks parse the field and store the number into the tagged CounterValue, so the
    // model follows the text; an empty or unparsable field stores 0.
    holder.textWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
          if (editText.getTag() instanceof CounterValue) {
            updateDelta((CounterValue) editText.getTag(), holder);
          	Double d = getDoubleValue(editText);
        	((CounterValue)editText.getTag()).counterValue = d;
          }
        }
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          if (editText.getTag() instanceof CounterValue) {
            updateDelta((CounterValue) editText.getTag(), holder);
          	Double d = getDoubleValue(editText);
        	((CounterValue)editText.getTag()).counterValue = d;
          }
        }
      };

    editText.addTextChangedListener(holder.textWatcher);

    // Normalises a missing reading to 0 so that the comparison below can unbox it.
    if (counterValue.counterValue == null)
    	counterValue.counterValue = 0d;

    editText.setHint("введите показание");
    // Zero shows as an empty field with the hint, so zero and absent look the same; because the
    // watcher is already attached, setText here also writes the parsed text back into the model.
    if (counterValue.counterValue != 0)
      editText.setText(counterValue.counterValue.toString());
    else
      editText.setText("");

    Drawable resource = mContext.getResources().getDrawable(Counter.getResource(counterValue.getCounter().counterType));
    holder.imageViewMessageIcon.setImageDrawable(resource);

    holder.textViewCounterName.setText(counterValue.getCounter().counterName);

    if (StringUtils.isEmpty(counterValue.getCounter().counterNumber))
      holder.textViewCounterNumber.setText("");
    else
      holder.textViewCounterNumber.setText("\u2116 " + counterValue.getCounter().counterNumber);

    // Cleared first because a recycled row may still show the previous counter's values.
    holder.textViewPrevious.setText("");
    holder.textViewDelta.setText("");
    if (dao != null) {
	    CounterValue previous;
		try {
			previous = dao.getPreviousCounterValue(counterValue);
		    if (previous != null) { 
		    	String monthName = Utils.getMonthName(previous.createdTimestamp);
		    	// E.g. a previous reading of 120.5 taken in March shows as "март: 120.5".
		    	holder.textViewPrevious.setText(monthName + ": " + Utils.formatDouble(previous.counterValue));
		    }
		} catch (SQLException e) {
            ApplicationEx.debug(mContext,e);
		}
    }

    updateDelta(counterValue, holder);

    return convertView;
  }

  /**
   * Returns 0 for an empty field and, after logging, for text that Double.parseDouble rejects,
   * such as "12,5" with a comma.
   */
  private Double getDoubleValue(EditText editTextCounterValue) {
	  Double d = 0.0D;
	  try {
		    String s = editTextCounterValue.getText().toString();
			if (StringUtils.isEmpty(s))
				s = "0"; 
			d = Double.parseDouble(s);
		} catch (NumberFormatException e) {
            ApplicationEx.debug(mContext,e);
		}
	  return d;
  }

  /**
   * Compares the typed value with the stored previous reading. The delta is blank when the field
   * is 0 or the difference is 0. When no previous reading exists, the text is left as it was.
   * Otherwise the delta is shown signed and coloured.
   */
  private void updateDelta(CounterValue counterValue, TextViewHolder holder) {
      CounterValue previous;
      if (dao != null) { 
  		try {
  			previous = dao.getPreviousCounterValue(counterValue);
  			double current = getDoubleValue(holder.editTextCounterValue);
  			if (current == 0)
  				holder.textViewDelta.setText("");
  			else if (previous != null){
  		    	double delta = current - previous.counterValue;
  		    	if (delta == 0) {
  		    		holder.textViewDelta.setText("");
  		    	} else {
  		    		// E.g. 150 against 120.5 shows "+29.5" in green; 100 against 120 shows "-20"
  		    		// in red, with the minus coming from formatDouble.
  		    		holder.textViewDelta.setText((delta > 0 ? "+" : "") + Utils.formatDouble(delta));
  				    if (delta > 0)
  		    	    	holder.textViewDelta.setTextColor(mContext.getResources().getColor(R.color.text_green));
  		    	    else
  		    	    	holder.textViewDelta.setTextColor(mContext.getResources().getColor(R.color.text_red));
  		    	}
  		    } 
  		} catch (SQLException e) {
            ApplicationEx.debug(mContext,e);
  		}
      }
  }

  @Override
  public int getChildrenCount(int groupPosition) {
    return groups.get(groupPosition).children.size();
  }

  @Override
  public Object getGroup(int groupPosition) {
    return groups.get(groupPosition);
  }

  @Override
  public int getGroupCount() {
    return groups.size();
  }

  @Override
  public void onGroupCollapsed(int groupPosition) {
  }

  @Override
  public void onGroupExpanded(int groupPosition) {
    super.onGroupExpanded(groupPosition);
  }

  @Override
  public long getGroupId(int groupPosition) {
    return 0;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
    final ExpandableListView eLV = (ExpandableListView) parent;
    // Expanding inside getGroupView keeps every group open, so the user cannot collapse one; the
    // indicator arrow is removed to match.
    eLV.expandGroup(groupPosition);
    eLV.setGroupIndicator(null);

    if (convertView == null) {
      convertView = inflater.inflate(R.layout.view_counter_value_group, null);
    }

    GroupViewModel group = (GroupViewModel) getGroup(groupPosition);

    TextView headerTextView = (TextView) convertView.findViewById(R.id.textViewCountersGroup);
    if (!StringUtils.upperCase(group.header).equals("")) {
      headerTextView.setVisibility(View.VISIBLE);
      headerTextView.setText(StringUtils.upperCase(group.header));
    } else {
      // INVISIBLE rather than GONE keeps the header's space for places with an empty name.
      headerTextView.setVisibility(View.INVISIBLE);
    }
    return convertView;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition) {
    return true;
  }

  /**
   * LinkedHashMap keeps places in the order they first appear in counters, and a null userPlace
   * becomes a group of its own.
   */
  public List<GroupViewModel> getGroups(List<CounterValue> counters) {
    HashMap<String, List<CounterValue>> counterValues = new LinkedHashMap<String, List<CounterValue>>();

    for (CounterValue counterValue : counters) {
      String key = counterValue.getCounter().userPlace;

      if (!counterValues.containsKey(key)) {
        counterValues.put(key, new ArrayList<CounterValue>());
        counterValues.get(key).add(counterValue);
      } else {
        counterValues.get(key).add(counterValue);
      }
    }

    List<GroupViewModel> groups = new ArrayList<GroupViewModel>();

    for (String eachKey : counterValues.keySet()) {
      GroupViewModel group = new GroupViewModel(eachKey, counterValues.get(eachKey));
      groups.add(group);
    }

    return groups;
  }

  /**
   * Caches a child row's views and its current watcher in the row's tag, so recycled rows skip
   * findViewById and can drop the old watcher.
   */
  public static class TextViewHolder {
    public EditText editTextCounterValue;
    public ImageView imageViewMessageIcon;
    public TextView textViewCounterName;
    public TextView textViewCounterNumber;
    public TextView textViewDelta;
    public TextWatcher textWatcher;
	public TextView textViewPrevious;
  }
}
