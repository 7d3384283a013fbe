/*
 * Shows each counter as a toggle tile with a caption, and lets the user select, rename or add
 * counters, writing each change through the counter DAO. The constructor decides once whether the
 * organization allows editing. getView then either wires toggle and long-press handlers, or in
 * read-only mode only opens the edit dialog on taps. The counter list is shared with the caller:
 * showCounterDialog edits or inserts into it and calls notifyDataSetChanged so the grid redraws
 * from it. An entry whose isOther() is true acts as the add tile and opens the dialog for creating
 * a new counter of its type.
 */
package com.velrevex.linergo.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.velrevex.linergo.ApplicationEx;
import com.velrevex.linergo.R;
import com.velrevex.linergo.data.DataProvider;
import com.velrevex.linergo.data.HelperFactory;
import com.velrevex.linergo.data.entities.Counter;
import com.velrevex.linergo.data.entities.OrganizationDTO;
import com.velrevex.linergo.utils.StringUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class ImageAdapter extends BaseAdapter {

	private DataProvider dataProvider;
	/**
	 * Replaced by the caller's list in the constructor, so counters added here go into that same
	 * list.
	 */
	private List<Counter> counters = new ArrayList<Counter>();
	private boolean canAddCounter;
	private OrganizationDTO organizationDTO;
	private Context mContext;

	public ImageAdapter(DataProvider dataProvider, Context c, List<Counter> counters, OrganizationDTO organizationDTO) {
		this.mContext = c;
		this.counters = counters;
		// True when the organization has no integration, or has one that only checks the account.
		// For example, integration true with integration_check_only_account false gives false, and
		// the tiles become read-only.
		this.canAddCounter = !organizationDTO.integration || (organizationDTO.integration && organizationDTO.integration_check_only_account);
		this.organizationDTO = organizationDTO;
		this.dataProvider = dataProvider;
	}

	public int getCount() {
		return counters.size();
	}

	public Object getItem(int position) {
		return counters.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.view_counter, parent, false);
		}

		final ToggleButton toggleButton = ViewHolder.get(convertView, R.id.imagepart);
		TextView textView = ViewHolder.get(convertView, R.id.textpart);

		final Counter counter = counters.get(position);

		// With an empty number the caption is just the place; with place Kitchen and number 42 it
		// reads Kitchen №42.
		if (StringUtils.isEmpty(counter.counterNumber))
			textView.setText(counter.userPlace);
		else
			textView.setText(counter.userPlace + " №" + counter.counterNumber);

		// Clearing the listener before setChecked matters because a recycled view still carries
		// the previous row's listener, which would otherwise fire and update the wrong counter.
		toggleButton.setOnCheckedChangeListener(null);
		toggleButton.setChecked(counter.isSelected);

		if (canAddCounter) {
			if (!counters.get(position).isOther()) {
				// A selected counter shows its type's normal icon, an unselected one the disabled
				// icon, and the add tile always shows the add icon.
				if (toggleButton.isChecked()) {
					Drawable resource = mContext.getResources().getDrawable(Counter.getResource(counter.counterType));
					toggleButton.setBackgroundDrawable(resource);
				} else {
					Drawable resource = mContext.getResources().getDrawable(Counter.getResourceDisabled(counter.counterType));
					toggleButton.setBackgroundDrawable(resource);
				}
			} else {
				Drawable resource = mContext.getResources().getDrawable(R.drawable.counter_add);
				toggleButton.setBackgroundDrawable(resource);
			}

			toggleButton.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {

					showCounterDialog(counter, true);
					return true;
				}
			});

			toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (!counter.isOther()) {
						if (isChecked) {
							// counter.isSelected still holds the old state here because it is only
							// set further down. The dialog therefore opens when an unselected
							// counter is switched on while numbers are required.
							if (organizationDTO.counter_numbers_required && !counter.isSelected) {
								showCounterDialog(counter, true);
							}

							Drawable resource = mContext.getResources().getDrawable(Counter.getResource(counter.counterType));
							toggleButton.setBackgroundDrawable(resource);
						} else {
							Drawable resource = mContext.getResources().getDrawable(Counter.getResourceDisabled(counter.counterType));
							toggleButton.setBackgroundDrawable(resource);
						}

						// The new state is saved through the DAO. A SQLException is only logged,
						// so the tile keeps its new state even if the write fails.
						counter.setIsSelected(isChecked);

						try {
							HelperFactory.getHelper().getCounterDAO().update(counter);
						} catch (SQLException e) {
							ApplicationEx.debug(mContext, e);
						}
					} else {
						// Tapping the add tile toggles it like any button, so its icon is reset to
						// the add icon before the add dialog opens.
						Drawable resource = mContext.getResources().getDrawable(R.drawable.counter_add);
						toggleButton.setBackgroundDrawable(resource);

						showCounterDialog(counter, false);
					}
				}
			});
		} else {
			// Read-only mode shows the active icon whatever the selection. A tap on the row layout
			// or on the tile opens the edit dialog.
			Drawable resource = mContext.getResources().getDrawable(Counter.getResource(counter.counterType));

			toggleButton.setBackgroundDrawable(resource);

			ViewHolder.get(convertView, R.id.counter_layout).setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					showCounterDialog(counter, true);
				}
			});
			toggleButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					showCounterDialog(counter, true);
				}
			});
		}

		return convertView;
	}

	/**
	 * Builds the dialog in code: a name field, plus a numeric number field only when counter
	 * numbers are required. For the add tile the fields start empty and confirming creates a
	 * counter. Otherwise they hold the counter's values, and confirming updates it in place and
	 * marks it selected.
	 */
	private void showCounterDialog(final Counter counter, boolean isEdit) {
		AlertDialog.Builder helpBuilder = new AlertDialog.Builder(mContext);
		helpBuilder.setTitle(counter.isOther() ? "Добавление счётчика" : "Редактирование счётчика");
		TextView tv1 = new TextView(mContext);
		tv1.setText("Название счётчика");
		final TextView tv2 = new TextView(mContext);
		tv2.setText("Номер счётчика");
		final EditText name = new EditText(mContext);
		name.setSingleLine();
		name.setText(counter.isOther() ? "" : counter.userPlace);
		name.setHint("например, КУХНЯ");
		final EditText number = new EditText(mContext);
		number.setSingleLine();
		number.setText(counter.isOther() ? "" : counter.counterNumber);
		number.setHint("0123456789");
		number.setInputType(InputType.TYPE_CLASS_NUMBER);

		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(tv1);
		layout.addView(name);
		if (organizationDTO.counter_numbers_required) {
			layout.addView(tv2);
			layout.addView(number);
		}

		helpBuilder.setView(layout);
		helpBuilder.setPositiveButton(counter.isOther() ? "Добавить" : "Сохранить", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (counter.isOther()) {
					Counter newCounter = new Counter();
					newCounter.counterType = counter.counterType;
					newCounter.counterName = Counter.getNameForType(counter.counterType);

					newCounter.userPlace = name.getText().toString();
					// The number is read only when its field was shown; otherwise the new counter
					// keeps its default number.
					if (organizationDTO.counter_numbers_required) {
						newCounter.counterNumber = number.getText().toString();
					}
					newCounter.isSelected = true;
					// The new counter is tied to the account of the profile current at the moment
					// of confirming.
					newCounter.account_value = dataProvider.getCurrentProfile().account_value;
					// Inserts before the last entry so the list's final entry stays at the end.
					// The list holds at least the tapped tile, so the index is never negative.
					counters.add(counters.size() - 1, newCounter);
					try {
						// A random UUID gives the record its client identity before it is created;
						// a failed insert is only logged and the entry stays in the list.
						newCounter.clientIdentity = UUID.randomUUID().toString();
						HelperFactory.getHelper().getCounterDAO().create(newCounter);
					} catch (SQLException e) {
						ApplicationEx.debug(mContext, e);
					}
				} else {
					counter.userPlace = name.getText().toString();
					if (organizationDTO.counter_numbers_required) {
						counter.counterNumber = number.getText().toString();
					}
					counter.isSelected = true;
					try {
						HelperFactory.getHelper().getCounterDAO().update(counter);
					} catch (SQLException e) {
						ApplicationEx.debug(mContext, e);
					}
				}
				// Runs after both branches so the grid redraws from the changed list.
				notifyDataSetChanged();
			}
		});
		// Add the cancel button
		helpBuilder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		// Create the AlertDialog
		AlertDialog helpDialog = helpBuilder.create();
		helpDialog.show();
	}

	@SuppressLint("NewApi")
	private void setAlpha(View view, float alpha) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
			animation.setDuration(100);
			animation.setFillAfter(true);
			view.startAnimation(animation);
		} else {
			view.setAlpha(alpha);
		}
	}

}
