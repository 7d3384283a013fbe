/*
 * Serves pages to a ViewPager, where each page is the window decor view of an activity started
 * inside the hosting ActivityGroup. The constructor casts the context to ActivityGroup, so any
 * other context fails there with a ClassCastException. It then starts ChooseCountersActivity as
 * the single page. Each page's title travels as the view's tag, set in startGroupActivity and read
 * back by getPageTitle and getTitle.
 */
package com.velrevex.linergo.view;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.velrevex.linergo.ChooseCountersActivity;

import java.util.ArrayList;

public class SettingsAdapter extends PagerAdapter {
 
    Context _context;
    ArrayList<View> _pages;
    public LinearLayout.LayoutParams contentViewLayoutParams;
    public LinearLayout contentViewLayout;
    public LocalActivityManager activityManager;
    public Intent nextActivity;
    
    public SettingsAdapter(Context context) {
    	
        _context = context;
        _pages = new ArrayList<View>();
        ActivityGroup actGroup = (ActivityGroup) context;
        
        activityManager = actGroup.getLocalActivityManager();

        nextActivity = new Intent(context, ChooseCountersActivity.class);
        String title = "Счётчики";
        startGroupActivity("activity2", nextActivity, title);
     
    }
    
    
   
    public void startGroupActivity(String id, Intent intent, String title)
    {
        // The embedded activity runs under the given id in the group's LocalActivityManager; only
        // its decor view is kept as the page.
        Window window = activityManager.startActivity(id, intent);
        View view = window.getDecorView();
        
        
        view.setTag(title);
        _pages.add(view);
    }
    
    @Override
    public int getItemPosition(Object object){
        // Reporting every page as gone makes the ViewPager rebuild all pages on
        // notifyDataSetChanged, which lets deleteItem's removal show.
        return POSITION_NONE;
    }    
    
    /**
     * Removes by equality; a view not in the list leaves it unchanged, but the pager is still
     * refreshed.
     */
    public void deleteItem(Object view){
    	
    	_pages.remove(view);   	    	
    		
    	notifyDataSetChanged();

    }
    
    @Override
    public Object instantiateItem(View collection, int position) {
  
        // The page view is added to the pager at index 0 and returned as its own key object.
        View v = _pages.get(position);
        ((ViewPager) collection).addView(v, 0);
        
        
        return v;
    }

    @Override
    public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
    }

    @Override
    public int getCount() {
            return _pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
            // A page's key is its view, so the match is by equals on the view itself.
            return view.equals(object);
    }

    @Override
    public void finishUpdate(View container) {}

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {}

    @Override
    public Parcelable saveState() {
            // Returning null keeps no pager state across restarts, matching the empty
            // restoreState.
            return null;
    }

    @Override
    public void startUpdate(View container) {}
    
    @Override
    public String getPageTitle(int pPosition) {
        // Cast of the tag set in startGroupActivity; a page whose tag is not a String would fail
        // here.
        return (String) _pages.get(pPosition).getTag(); 
    }
    
    public String getTitle(int pPosition) {
        return (String) _pages.get(pPosition).getTag(); 
    }


    }
