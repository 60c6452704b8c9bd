/*
 * onLayout drives the whole row. It takes the scroll target mNextX (set by a drag, or read from
 * the Scroller during a fling), clamps it to 0..mMaxX and turns its change from mCurrentX into a
 * shift dx. That shift is applied in three steps: drop children pushed past either edge, add
 * adapter views to fill the gaps, then lay the children out side by side. The gesture listener
 * only moves mNextX or starts the Scroller, then requests a layout. The indices, the offset and
 * the recycling queue are shared by these steps, and initView resets them together.
 */
package com.rallalia.mobappcreator.PhotoComposerModule.Utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * AdapterView that lays its adapter's views out in one horizontal row and scrolls
 * (drag and fling) through them. Only the visible views are kept; the ones scrolled
 * out are given back to the adapter as convertView. A tap on a view calls the
 * OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * Adapter position just left of the first child; -1 means the first child is position 0.
	 */
	private int mLeftViewIndex = -1;
	/**
	 * Adapter position the next view added on the right will take, one past the last child.
	 */
	private int mRightViewIndex = 0;
	/**
	 * Scroll position the children are laid out for; mNextX is the position the next layout
	 * scrolls to.
	 */
	private int mCurrentX;
	private int mNextX;
	/**
	 * Largest scroll position; it stays Integer.MAX_VALUE until fillListRight adds the last
	 * adapter item and can measure where the row ends.
	 */
	private int mMaxX = Integer.MAX_VALUE;
	/**
	 * Left edge of the first child, which goes negative once children scroll off to the left.
	 */
	private int mDisplayOffset = 0;
	private Scroller mScroller;
	private android.view.GestureDetector mGesture;
	/**
	 * Views taken out by removeNonVisibleItems; the fill methods pass them back to the adapter as
	 * convertView.
	 */
	private Queue<View> mRemovedViewQueue = new LinkedList<View>();

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	/**
	 * Called by the constructor and by setAdapter; after the reset, the next layout starts again
	 * at position 0 with no scroll.
	 */
	private synchronized void initView() {
		mLeftViewIndex = -1;
		mRightViewIndex = 0;
		mDisplayOffset = 0;
		mCurrentX = 0;
		mNextX = 0;
		mMaxX = Integer.MAX_VALUE;
		mScroller = new Scroller(getContext());
		mGesture = new android.view.GestureDetector(getContext(), mOnGesture);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public View getSelectedView() {
		// no selection in this list
		return null;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		// The indices are reset, then the old children and recycled views are dropped, so views
		// built by the previous adapter never reach the new one as convertView.
		initView();
		removeAllViewsInLayout();
		mRemovedViewQueue.clear();
		requestLayout();
	}

	@Override
	public void setSelection(int position) {
		// no selection in this list
	}

	/**
	 * viewPos -1 appends the child on the right and 0 inserts it on the left. A child without
	 * layout params gets WRAP_CONTENT width and MATCH_PARENT height.
	 */
	private void addAndMeasureChild(final View child, int viewPos) {
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}

		addViewInLayout(child, viewPos, params, true);

		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		int widthSpec;
		// Only a positive fixed width is exact; WRAP_CONTENT and MATCH_PARENT both become at most
		// the list's width.
		if (params.width > 0) {
			widthSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
		} else {
			widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
		}
		int heightSpec;
		if (params.height == LayoutParams.MATCH_PARENT) {
			heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		} else if (params.height > 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
		} else {
			heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
		}
		child.measure(widthSpec, heightSpec);
	}

	@Override
	protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (mAdapter == null) {
			return;
		}

		// While a fling runs, each layout pass advances the Scroller and takes its current x as
		// the target.
		if (mScroller.computeScrollOffset()) {
			mNextX = mScroller.getCurrX();
		}

		if (mNextX <= 0) {
			mNextX = 0;
			mScroller.forceFinished(true);
		}
		if (mNextX >= mMaxX) {
			mNextX = mMaxX;
			mScroller.forceFinished(true);
		}

		// dx is the shift applied to the children: scrolling from 100 to 130 gives dx = -30, which
		// moves every child 30 pixels left.
		int dx = mCurrentX - mNextX;

		removeNonVisibleItems(dx);
		fillList(dx);
		positionItems(dx);

		mCurrentX = mNextX;

		// the end of the row is known only once its last view is added: don't stay past it
		if (mNextX > mMaxX) {
			mNextX = mMaxX;
			mScroller.forceFinished(true);
			dx = mCurrentX - mNextX;
			removeNonVisibleItems(dx);
			fillList(dx);
			positionItems(dx);
			mCurrentX = mNextX;
		}

		// Requesting another layout on the next message keeps a fling moving until the Scroller
		// finishes or is stopped at an end.
		if (!mScroller.isFinished()) {
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	private void fillList(final int dx) {
		int edge = 0;
		View child = getChildAt(getChildCount() - 1);
		if (child != null) {
			edge = child.getRight();
		}
		fillListRight(edge, dx);

		edge = 0;
		child = getChildAt(0);
		if (child != null) {
			edge = child.getLeft();
		}
		fillListLeft(edge, dx);
	}

	private void fillListRight(int rightEdge, final int dx) {
		// Adds views while the shifted right edge is still short of the width. With width 480 and
		// views 200 wide, the loop adds three views and stops at edge 600.
		while (rightEdge + dx < getWidth() && mRightViewIndex < mAdapter.getCount()) {
			View child = mAdapter.getView(mRightViewIndex, mRemovedViewQueue.poll(), this);
			addAndMeasureChild(child, -1);
			rightEdge += child.getMeasuredWidth();

			if (mRightViewIndex == mAdapter.getCount() - 1) {
				// When the last item is added the row's end is known: mMaxX is the scroll that
				// puts its right edge at the list's right edge, e.g. 0 + 800 - 480 = 320. A row
				// narrower than the list gives 0 below.
				mMaxX = mCurrentX + rightEdge - getWidth();
			}
			if (mMaxX < 0) {
				mMaxX = 0;
			}
			mRightViewIndex++;
		}
	}

	private void fillListLeft(int leftEdge, final int dx) {
		// Adds earlier adapter views on the left while the left edge is still inside the list,
		// moving mDisplayOffset left by each width so the old first child keeps its place.
		while (leftEdge + dx > 0 && mLeftViewIndex >= 0) {
			View child = mAdapter.getView(mLeftViewIndex, mRemovedViewQueue.poll(), this);
			addAndMeasureChild(child, 0);
			leftEdge -= child.getMeasuredWidth();
			mLeftViewIndex--;
			mDisplayOffset -= child.getMeasuredWidth();
		}
	}

	private void removeNonVisibleItems(final int dx) {
		View child = getChildAt(0);
		// Drops a child whose shifted right edge is at or left of 0. Its width is added to
		// mDisplayOffset, so the next child's left edge becomes the offset.
		while (child != null && child.getRight() + dx <= 0) {
			mDisplayOffset += child.getMeasuredWidth();
			mRemovedViewQueue.offer(child);
			removeViewInLayout(child);
			mLeftViewIndex++;
			child = getChildAt(0);
		}

		child = getChildAt(getChildCount() - 1);
		while (child != null && child.getLeft() + dx >= getWidth()) {
			mRemovedViewQueue.offer(child);
			removeViewInLayout(child);
			mRightViewIndex--;
			child = getChildAt(getChildCount() - 1);
		}
	}

	private void positionItems(final int dx) {
		if (getChildCount() > 0) {
			// The shift is applied here once. The children are then placed edge to edge from the
			// offset, each at the top padding and at its measured size.
			mDisplayOffset += dx;
			int left = mDisplayOffset;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				int childWidth = child.getMeasuredWidth();
				child.layout(left, getPaddingTop(), left + childWidth, getPaddingTop() + child.getMeasuredHeight());
				left += childWidth;
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children get the event first, and the gesture detector sees every event too, whatever
		// the children did with it.
		boolean handled = super.dispatchTouchEvent(ev);
		handled |= mGesture.onTouchEvent(ev);
		return handled;
	}

	// Index (among the children) of the child under the touch, or -1
	private int getChildIndexAt(MotionEvent e) {
		// Tests each child's layout box, which is in this view's coordinates, the same as the
		// event's x and y.
		Rect viewRect = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			viewRect.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
			if (viewRect.contains((int) e.getX(), (int) e.getY())) {
				return i;
			}
		}
		return -1;
	}

	private android.view.GestureDetector.OnGestureListener mOnGesture = new android.view.GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e) {
			// A touch stops any running fling. Returning true lets the detector go on to report
			// scrolls and flings for this gesture.
			mScroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Locks the view as onLayout does, since both read and write the scroll state.
			synchronized (HorizontalListView.this) {
				// Velocity is negated because a finger moving left (negative velocityX) scrolls
				// toward larger x. The fling is bounded to 0..mMaxX.
				mScroller.fling(mNextX, 0, (int) -velocityX, 0, 0, mMaxX, 0, 0);
			}
			requestLayout();
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			synchronized (HorizontalListView.this) {
				// distanceX is positive when the finger moves left, so the scroll position grows
				// and the content moves left.
				mNextX += (int) distanceX;
			}
			requestLayout();
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			int i = getChildIndexAt(e);
			if (i != -1) {
				// Child i is adapter position mLeftViewIndex + 1 + i; with mLeftViewIndex 4, the
				// third child (i = 2) is position 7.
				int position = mLeftViewIndex + 1 + i;
				performItemClick(getChildAt(i), position, mAdapter.getItemId(position));
			}
			return true;
		}
	};
}
