/*
 * Shows the user's profiles as rows, each with an address, an account number, a radio button for
 * picking the current profile and a delete icon. Each incoming string is split into parallel
 * address and account arrays, and getView indexes those arrays by position. Picking a row stores
 * that profile through DataProvider. Deleting goes through a yes/no dialog whose listener checks
 * the rules, deletes, reloads the shared list and rebuilds the arrays. mSelectedPosition is the
 * state shared by the radio buttons, the delete check and getCheckedAccountPosition.
 */
package com.velrevex.linergo.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velrevex.linergo.ApplicationEx;
import com.velrevex.linergo.R;
import com.velrevex.linergo.data.DataProvider;
import com.velrevex.linergo.data.entities.ProfileDTO;

import java.util.Arrays;
import java.util.List;

public class AccountsAdapter extends ArrayAdapter<String> {
	private final Context context;
	private final DataProvider dataProvider;
	private String[] addresses;
	private String[] accountValues;
	/**
	 * Stays MAX_VALUE until a delete icon is tapped, so the current-profile check cannot match and
	 * the selection shift after deletion cannot fire by accident.
	 */
	private int accountToDeletePosition = Integer.MAX_VALUE;
	private String accountToDelete;
	private int mSelectedPosition;
	private List<String> profiles;
	private RadioButton mSelectedRB;

	public AccountsAdapter(Activity activity, Context context, int position, List<String> profiles) {
		super(context, -1, profiles);
		this.context = context;
		this.profiles = profiles;
		addresses = new String[this.profiles.size()];
		accountValues = new String[this.profiles.size()];
		
		convertProfileData();
		dataProvider = ((ApplicationEx)activity.getApplication()).dataProvider();

		// -1 means "select whatever DataProvider reports as current"; dataProvider has to be
		// assigned first because the lookup uses it.
		mSelectedPosition = (position == -1) ? getCurrentAccountPosition() : position;
	}
	
	public AccountsAdapter(Activity activity, Context context, List<String> profiles) {
		this(activity, context, -1, profiles);
	}

	/**
	 * Linear search of the account numbers; returns -1 when no row matches the current profile's
	 * account_value.
	 */
	private int getCurrentAccountPosition() {
		int position = -1;
		ProfileDTO currentProfile = dataProvider.getCurrentProfile();
		for (int i = 0; i < accountValues.length; i++)
			if (accountValues[i].equals(currentProfile.account_value))
			{
				position = i;
				break;
			}
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = getRowView(parent);
		rowView.setTag(Integer.valueOf(position));
		setProfileInfo(position, rowView);
		setRadioButtonListener(position, rowView);
		setDeleteImageListener(position, rowView);
	  
		notifyDataSetChanged();
	  	return rowView;
	}

	private boolean checkIsCanDelete() {
		boolean isCanDelete = false;
		if (mSelectedPosition == accountToDeletePosition) {
			Toast.makeText(context, context.getString(R.string.pop_err_cant_del_current_profile), Toast.LENGTH_SHORT).show();
		} else if (dataProvider.getAllProfiles().size() == 1) {
			Toast.makeText(context, context.getString(R.string.pop_err_cant_del_last_profile), Toast.LENGTH_SHORT).show();
		} else {
			isCanDelete = true;
		}
		return isCanDelete;
	}

	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	    	switch  (which){
	        case DialogInterface.BUTTON_POSITIVE:
				// Refuses to delete the selected profile or the only remaining one, and shows a
				// toast instead.
				if (checkIsCanDelete()) {
					try {
						if (dataProvider.deleteProfile(accountToDelete)) {
							Toast.makeText(context, context.getString(R.string.pop_suc_deleting_profile), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(context, "При удалении что-то пошло не так", Toast.LENGTH_SHORT).show();
							// Leaves the switch, so a failed delete skips the selection shift and
							// the reload.
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	            // Keeps the selection on the same account once a row above it disappears, e.g.
	            // selected 3 and deleted 1 makes the selection 2.
	            if (mSelectedPosition > accountToDeletePosition)
		    		--mSelectedPosition;

	            refreshProfilesList();
	            break;
	        case DialogInterface.BUTTON_NEGATIVE:
	            //No button clicked
	            break;
	        }
	    }
	};
	
	private void setRadioButtonListener(final int position, View rowView) {
		final RadioButton radioBtn = (RadioButton) rowView.findViewById(R.id.radioButton);
		// Remembers this row's button so that a later click on another row can uncheck it.
		if (position == mSelectedPosition)
        	mSelectedRB = radioBtn;
        radioBtn.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				// save the chosen account:
				
				ProfileDTO chosenProfile = dataProvider.getProfileByAccount(accountValues[position]);
				if (chosenProfile == null)
					try {
						throw new Exception("There is no such accounts like "+accountValues[position]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				dataProvider.saveCurrentProfile(chosenProfile);
				
				// Each row is inflated separately, so the previously checked button has to be
				// unchecked by hand.
				if(position != mSelectedPosition && mSelectedRB != null){
					mSelectedRB.setChecked(false);
                }
                mSelectedPosition = position;
                mSelectedRB = (RadioButton)v;
			}
		});
        if(mSelectedPosition != position)
        	radioBtn.setChecked(false);
        else
        {
        	radioBtn.setChecked(true);
        	if(mSelectedRB != null && radioBtn != mSelectedRB)
        	{
       		 mSelectedRB = radioBtn;
       	  }
        }
	}

	private void setDeleteImageListener(final int position, View rowView) {
		ImageView deleteImage = (ImageView) rowView.findViewById(R.id.delete_image);
	    deleteImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// show() returns at once, so both fields below are set before the user can answer
				// the dialog.
				showDialogWindow();
				accountToDelete = accountValues[position];
				accountToDeletePosition = position;
			}
		});
	}

	private void showDialogWindow() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setMessage(this.context.getString(R.string.dial_mes_want_del_profile))
		       .setNegativeButton(this.context.getString(R.string.no), dialogClickListener)
		       .setPositiveButton(this.context.getString(R.string.yes), dialogClickListener).show();
	}

	private void setProfileInfo(final int position, View rowView) {
		TextView accountText = (TextView) rowView.findViewById(R.id.account);
	    TextView addressText = (TextView) rowView.findViewById(R.id.address);
	    addressText.setText(addresses[position]);
	    accountText.setText(String.format(this.context.getString(R.string.account_format_str), accountValues[position]));
	  }

	private void convertProfileData() {
		addresses = new String[this.profiles.size()];
		accountValues = new String[this.profiles.size()];
		
		String[] profilesS = this.profiles.toArray(new String[0]);
		for (int i = 0; i < profilesS.length; i++) {
			// Each profile string must hold the address and the account separated by a newline; a
			// string without a newline makes index 1 throw ArrayIndexOutOfBoundsException.
			addresses[i] = profilesS[i].split("\n")[0];
			accountValues[i] = profilesS[i].split("\n")[1];
		}
	}

	private View getRowView(ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView = inflater.inflate(R.layout.account_item, parent, false);
	    return rowView;
	}
	
	public void refreshProfilesList() {
		// Clears and refills the same list given to the ArrayAdapter constructor, so that list
		// must be mutable and the adapter's item count follows it; the arrays are rebuilt
		// afterwards so positions still line up.
		profiles.clear();
		profiles.addAll(Arrays.asList(dataProvider.getStringProfiles()));
		convertProfileData();
        this.notifyDataSetChanged();
	}

	/**
	 * May be -1 when the constructor found no row matching the current profile.
	 */
	public int getCheckedAccountPosition() {
		return this.mSelectedPosition;
	}

}
