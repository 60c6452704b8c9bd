/*
 * Stand-in for the InfiniteViewPager library (com.thehayro.view): only the members this app calls.
 * The adapter keeps three pages (previous, current, next indicator); InfiniteViewPager shifts them
 * whenever the user settles on an outer page, so paging never ends.
 */
package com.thehayro.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class InfinitePagerAdapter<T> extends PagerAdapter {

	static final int PAGE_COUNT = 3;
	static final int PAGE_POSITION_CURRENT = 1;

	private T mCurrentIndicator;
	private final FrameLayout[] mPages = new FrameLayout[PAGE_COUNT];
	private final Object[] mIndicators = new Object[PAGE_COUNT];

	public InfinitePagerAdapter(T initValue) {
		mCurrentIndicator = initValue;
	}

	/** Creates the view of the page showing {@code indicator}. */
	public abstract ViewGroup instantiateItem(T indicator);

	/** The indicator after the current one. */
	public abstract T getNextIndicator();

	/** The indicator before the current one. */
	public abstract T getPreviousIndicator();

	public abstract String getStringRepresentation(T currentIndicator);

	public abstract T convertToIndicator(String representation);

	public final T getCurrentIndicator() {
		return mCurrentIndicator;
	}

	@Override
	public final int getCount() {
		return PAGE_COUNT;
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {
		FrameLayout page = getPage(container.getContext(), position);
		container.addView(page);
		return page;
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public final boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@SuppressWarnings("unchecked")
	T getIndicator(int position) {
		if (mPages[position] != null) {
			return (T) mIndicators[position];
		}
		return indicatorFor(position);
	}

	/** Makes {@code indicator} the current one and rebuilds the pages around it. */
	void setCurrentIndicator(T indicator) {
		mCurrentIndicator = indicator;
		for (int i = 0; i < PAGE_COUNT; i++) {
			if (mPages[i] != null) {
				fillPage(i);
			}
		}
	}

	/**
	 * The pager settled on an outer page: it becomes the current one. The shown views move one page
	 * towards the middle and only the page on the far side is made anew.
	 */
	void moveTo(Context context, int position) {
		if (position == PAGE_POSITION_CURRENT) {
			return;
		}
		for (int i = 0; i < PAGE_COUNT; i++) {
			getPage(context, i);
		}
		View[] contents = new View[PAGE_COUNT];
		for (int i = 0; i < PAGE_COUNT; i++) {
			contents[i] = mPages[i].getChildAt(0);
			mPages[i].removeAllViews();
		}
		Object[] indicators = mIndicators.clone();
		int step = position - PAGE_POSITION_CURRENT;
		int freshPage = position;
		mCurrentIndicator = getIndicator(position);
		for (int i = 0; i < PAGE_COUNT; i++) {
			int from = i + step;
			if (from >= 0 && from < PAGE_COUNT) {
				setPageContent(i, contents[from], indicators[from]);
			}
		}
		fillPage(freshPage);
	}

	private FrameLayout getPage(Context context, int position) {
		if (mPages[position] == null) {
			mPages[position] = new FrameLayout(context);
			fillPage(position);
		}
		return mPages[position];
	}

	private T indicatorFor(int position) {
		if (position < PAGE_POSITION_CURRENT) {
			return getPreviousIndicator();
		} else if (position > PAGE_POSITION_CURRENT) {
			return getNextIndicator();
		}
		return mCurrentIndicator;
	}

	private void fillPage(int position) {
		T indicator = indicatorFor(position);
		setPageContent(position, instantiateItem(indicator), indicator);
	}

	private void setPageContent(int position, View content, Object indicator) {
		mPages[position].removeAllViews();
		if (content != null) {
			mPages[position].addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		mIndicators[position] = indicator;
	}
}
