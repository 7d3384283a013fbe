/*
 * Lays out the stored counters as grid tiles and appends one extra tile that is built here rather
 * than read from the provider; the image adapter gets the provider, the list and the organization.
 */
package com.velrevex.linergo;

import android.os.Bundle;
import android.widget.GridView;

import com.velrevex.linergo.data.DataProvider;
import com.velrevex.linergo.data.entities.Counter;
import com.velrevex.linergo.view.ImageAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The counters as tiles to select, with a last "other" tile that adds a counter.
 */
public class ChooseCountersActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_counters);

        DataProvider dataProvider = application().dataProvider();
        // Copied into a new ArrayList, so appending the extra tile leaves the provider's list
        // untouched.
        List<Counter> counters = new ArrayList<Counter>(dataProvider.getCounters());
        Counter other = new Counter();
        // Only counterName, the literal "other", and userPlace, the localized label, are set on
        // the extra tile.
        other.counterName = "other";
        other.userPlace = getString(R.string.other_counter);
        counters.add(other);

        GridView grid = (GridView) findViewById(R.id.countersGrid);
        grid.setAdapter(new ImageAdapter(dataProvider, this, counters, dataProvider.getOrganization()));
    }
}
