/*
 * Stand-in for the InfiniteViewPager library (com.thehayro.view): only the members this app calls.
 * A ViewPager over an InfinitePagerAdapter that always returns to its middle page after the user
 * has paged, so it pages endlessly; listeners are told the indicator instead of the position.
 */
package com.thehayro.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class InfiniteViewPager extends ViewPager {

	private static final String SUPER_STATE = "super_state";
	private static final String ADAPTER_STATE = "adapter_state";

	private OnInfinitePageChangeListener mListener;
	private boolean mResetting;
	private int mScrollState = SCROLL_STATE_IDLE;

	private final Runnable mRecenter = new Runnable() {
		@Override
		public void run() {
			recenter();
		}
	};

	public InfiniteViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		addOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				InfinitePagerAdapter<?> adapter = getInfiniteAdapter();
				if (!mResetting && mListener != null && adapter != null) {
					mListener.onPageScrolled(adapter.getIndicator(position), positionOffset, positionOffsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				InfinitePagerAdapter<?> adapter = getInfiniteAdapter();
				if (mResetting || adapter == null) {
					return;
				}
				if (mListener != null) {
					mListener.onPageSelected(adapter.getIndicator(position));
				}
				if (mScrollState == SCROLL_STATE_IDLE) {
					// jumped without scrolling: no idle state will follow
					post(mRecenter);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				mScrollState = state;
				if (state == SCROLL_STATE_IDLE) {
					recenter();
				}
				if (mListener != null) {
					mListener.onPageScrollStateChanged(state);
				}
			}
		});
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		mResetting = true;
		super.setAdapter(adapter);
		setCurrentItem(InfinitePagerAdapter.PAGE_POSITION_CURRENT, false);
		mResetting = false;
	}

	public void setOnInfinitePageChangeListener(OnInfinitePageChangeListener listener) {
		mListener = listener;
	}

	/** Shows the page of {@code indicator}, with its neighbours on either side. */
	@SuppressWarnings("unchecked")
	public final void setCurrentIndicator(Object indicator) {
		InfinitePagerAdapter<Object> adapter = (InfinitePagerAdapter<Object>) getInfiniteAdapter();
		if (adapter == null) {
			return;
		}
		adapter.setCurrentIndicator(indicator);
		mResetting = true;
		setCurrentItem(InfinitePagerAdapter.PAGE_POSITION_CURRENT, false);
		mResetting = false;
	}

	private InfinitePagerAdapter<?> getInfiniteAdapter() {
		return (InfinitePagerAdapter<?>) getAdapter();
	}

	private void recenter() {
		InfinitePagerAdapter<?> adapter = getInfiniteAdapter();
		if (adapter == null || getCurrentItem() == InfinitePagerAdapter.PAGE_POSITION_CURRENT) {
			return;
		}
		adapter.moveTo(getContext(), getCurrentItem());
		mResetting = true;
		setCurrentItem(InfinitePagerAdapter.PAGE_POSITION_CURRENT, false);
		mResetting = false;
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
		state.putParcelable(SUPER_STATE, super.onSaveInstanceState());
		InfinitePagerAdapter<?> adapter = getInfiniteAdapter();
		if (adapter != null) {
			state.putString(ADAPTER_STATE, representationOf(adapter));
		}
		return state;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		Bundle bundle = (Bundle) state;
		bundle.setClassLoader(getClass().getClassLoader());
		super.onRestoreInstanceState(bundle.getParcelable(SUPER_STATE));
		InfinitePagerAdapter<?> adapter = getInfiniteAdapter();
		String representation = bundle.getString(ADAPTER_STATE);
		if (adapter != null && representation != null) {
			setCurrentIndicator(adapter.convertToIndicator(representation));
		}
	}

	private static <T> String representationOf(InfinitePagerAdapter<T> adapter) {
		return adapter.getStringRepresentation(adapter.getCurrentIndicator());
	}

	public interface OnInfinitePageChangeListener {
		void onPageScrolled(Object indicator, float positionOffset, int positionOffsetPixels);

		void onPageSelected(Object indicator);

		void onPageScrollStateChanged(int state);
	}
}
