/*
 * Pages through a list of Message objects with one ImageFragment per position. The page count is
 * the list size, read from the list the adapter keeps a reference to.
 */
package com.rallalia.mobappcreator.Login;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

import org.developerworks.android.Message;

public class ImageFragmentAdapter extends FragmentPagerAdapter {
	private List<Message> messages;
	
	public ImageFragmentAdapter(FragmentManager fm, List<Message> messages) {
		super(fm);
		this.messages = messages;
	}

	@Override
	public Fragment getItem(int position) {
		return ImageFragment.newInstance(messages.get(position));
	}

	@Override
	public int getCount() {
		return messages.size();
	}
}
