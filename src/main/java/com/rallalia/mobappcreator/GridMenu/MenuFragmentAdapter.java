/*
 * Creates one MenuFragment per menu page and passes it its page number, page size and item count.
 * A single page holds every section; on several pages, all but the last are full and the last
 * holds the remainder. For example, 20 sections at 9 per page over 3 pages gives 9, 9 and 2.
 * setCount accepts only 1 to 10 pages.
 */
package com.rallalia.mobappcreator.GridMenu;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

class MenuFragmentAdapter extends FragmentPagerAdapter {
	
private int mCount = 0;
private int items_per_page = 0;
private int sections_size = 0;

	public MenuFragmentAdapter(FragmentManager fm, int sections_size, int i_per_page, int mCount) {
		super(fm);
		this.items_per_page = i_per_page;
		this.sections_size = sections_size;
		this.mCount = mCount;
	}

	@Override
	public Fragment getItem(int position) {

        int items_count = items_per_page;

        if (mCount == 1) {
           	items_count = this.sections_size;
        } else if ((position+1) == mCount && (this.sections_size % this.items_per_page) > 0) {
           	items_count = this.sections_size % this.items_per_page;
       }

		Fragment frm = MenuFragment.newInstance();
		Bundle args = new Bundle();
		args.putInt("position", position);
		args.putInt("items_count", items_count);
		args.putInt("items_per_page", this.items_per_page);
		frm.setArguments(args);
		return frm;

	}

	@Override
	public int getCount() {
		return mCount;
	}

	public void setCount(int count) {
		// Counts outside 1–10 are ignored and the page count stays unchanged.
		if (count > 0 && count <= 10) {
			mCount = count;
			notifyDataSetChanged();
		}
	}

}
