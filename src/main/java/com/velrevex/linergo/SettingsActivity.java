package com.velrevex.linergo;

import android.app.ActivityGroup;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.velrevex.linergo.view.SettingsAdapter;

/**
 * Hosts the settings pages, activities run inside this group, in a pager.
 */
public class SettingsActivity extends ActivityGroup {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new SettingsAdapter(this));
    }
}
