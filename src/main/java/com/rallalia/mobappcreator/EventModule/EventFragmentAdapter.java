/*
 * Supplies the event pages to a ViewPager: each position becomes a new EventFragment for that page
 * index, built from the current messages and section position. The page count starts as the number
 * of titles and changes only through setCount, while setData swaps titles and messages without
 * notifying.
 */
package com.rallalia.mobappcreator.EventModule;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import org.developerworks.android.Message;

/**
 * A {@link android.support.v4.view.PagerAdapter} that returns a fragment corresponding to one of the primary
 * sections of the app.
 */
class EventFragmentAdapter extends FragmentStatePagerAdapter {

	private String icon_titles[];
	private List<Message> messages;
	private int mCount = 0;
	private int section_pos;
	
    public EventFragmentAdapter(FragmentManager fm, String[] ic_titles, List<Message> messages, int section_pos) {
        super(fm);
        this.icon_titles=ic_titles;
        this.messages = messages;
        this.section_pos = section_pos;
        mCount = ic_titles.length;
    }

    @Override
    public Fragment getItem(int position)
    { 
        return EventFragment.newInstance(position, this.section_pos, this.messages);
    }

    public void setData(String[] ic_titles, List<Message> data)
    {
		this.messages = data;
		this.icon_titles = ic_titles;
    }
    
    @Override
    public int getCount() {
        return mCount;
    }
    
    public void setCount(int count) {
        // Counts outside 1 to 10 are ignored.
        if (count > 0 && count <= 10) {
            mCount = count;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemPosition(Object object)
    {
        // POSITION_NONE makes every notifyDataSetChanged discard the existing pages and rebuild
        // them through getItem with the current messages.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return icon_titles[position];
    }
    
}
