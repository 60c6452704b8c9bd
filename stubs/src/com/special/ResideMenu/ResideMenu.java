/*
 * Stand-in for the ResideMenu library (com.special.ResideMenu, the fork this app was built with):
 * only the members this app calls. A side panel attached to the activity's decor view: the page
 * shrinks aside and a list menu, laid out from an adapter, shows behind it.
 */
package com.special.ResideMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class ResideMenu extends FrameLayout {

	public static final int DIRECTION_LEFT = 0;
	public static final int DIRECTION_RIGHT = 1;

	private static final int ANIMATION_DURATION = 250;

	private final FrameLayout menuFrame;
	private final ImageView imageViewBackground;
	private final ListView menuList;
	private final FrameLayout viewActivity;
	private final List<Integer> disabledSwipeDirection = new ArrayList<Integer>();
	private final int swipeDistance;

	private OnMenuListener menuListener;
	private float scaleValue = 0.5f;
	private boolean isOpened;
	private float lastActionDownX, lastActionDownY;

	public ResideMenu(Context context) {
		super(context);

		menuFrame = new FrameLayout(context);
		imageViewBackground = new ImageView(context);
		imageViewBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
		menuFrame.addView(imageViewBackground, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		menuList = new ListView(context);
		menuList.setDivider(null);
		menuFrame.addView(menuList, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		menuFrame.setVisibility(View.INVISIBLE);
		addView(menuFrame, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Holds the activity's own content; while the menu is open a touch on it closes the menu.
		viewActivity = new FrameLayout(context) {
			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				return isOpened;
			}

			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				if (!isOpened) {
					return super.onTouchEvent(ev);
				}
				if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
					closeMenu();
				}
				return true;
			}
		};
		addView(viewActivity, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		swipeDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 4;
	}

	/**
	 * Moves the activity's content view into this menu and puts the menu in its place in the decor view.
	 */
	public void attachToActivity(Activity activity) {
		ViewGroup viewDecor = (ViewGroup) activity.getWindow().getDecorView();
		View content = viewDecor.getChildAt(0);
		viewDecor.removeViewAt(0);
		viewActivity.addView(content);
		viewDecor.addView(this, 0, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setScaleValue(float scaleValue) {
		this.scaleValue = scaleValue;
	}

	public void setSwipeDirectionDisable(int direction) {
		disabledSwipeDirection.add(direction);
	}

	public void setBackgroundByDrawable(Drawable drawable) {
		imageViewBackground.setImageDrawable(drawable);
	}

	public void setMenuListener(OnMenuListener menuListener) {
		this.menuListener = menuListener;
	}

	public void setMenuAdapter(ListAdapter adapter) {
		menuList.setAdapter(adapter);
	}

	public void setMenuWidth(int width) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menuList.getLayoutParams();
		params.width = width;
		menuList.setLayoutParams(params);
	}

	public void setMenuHeight(int height) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menuList.getLayoutParams();
		params.height = height;
		menuList.setLayoutParams(params);
	}

	public void setXPos(int x) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menuList.getLayoutParams();
		params.leftMargin = x;
		menuList.setLayoutParams(params);
	}

	public void setYPos(int y) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menuList.getLayoutParams();
		params.topMargin = y;
		menuList.setLayoutParams(params);
	}

	public ListView getMenuList() {
		return menuList;
	}

	/** The frame behind the page: background image first, the menu list above it. */
	public ViewGroup getMenuFrame() {
		return menuFrame;
	}

	/** Views can be excluded from swipes in the library; this app adds none, so nothing is kept to clear. */
	public void clearIgnoredViewList() {
	}

	public boolean isOpened() {
		return isOpened;
	}

	public void openMenu(int direction) {
		isOpened = true;
		int width = viewActivity.getWidth();
		viewActivity.setPivotX(direction == DIRECTION_LEFT ? width * 1.5f : width * -0.5f);
		viewActivity.setPivotY(viewActivity.getHeight() * 0.5f);
		viewActivity.animate().cancel();
		viewActivity.animate().scaleX(scaleValue).scaleY(scaleValue).setDuration(ANIMATION_DURATION);
		menuFrame.animate().cancel();
		if (menuFrame.getVisibility() != View.VISIBLE) {
			menuFrame.setAlpha(0f);
			menuFrame.setVisibility(View.VISIBLE);
		}
		menuFrame.animate().alpha(1f).setDuration(ANIMATION_DURATION);
		if (menuListener != null) {
			menuListener.openMenu();
		}
	}

	public void closeMenu() {
		isOpened = false;
		viewActivity.animate().cancel();
		viewActivity.animate().scaleX(1f).scaleY(1f).setDuration(ANIMATION_DURATION);
		menuFrame.animate().cancel();
		menuFrame.animate().alpha(0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
			@Override
			public void run() {
				if (!isOpened) {
					menuFrame.setVisibility(View.INVISIBLE);
				}
			}
		});
		if (menuListener != null) {
			menuListener.closeMenu();
		}
	}

	/**
	 * The activities pass their touches here: a horizontal swipe opens the menu (unless that
	 * direction is disabled) or closes it; everything else goes on to the views.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Unlike ResideMenu, which scales the page along with the finger during a horizontal drag,
		// this stub changes nothing until the finger lifts, then opens or closes at once.
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastActionDownX = ev.getX();
			lastActionDownY = ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			float xOffset = ev.getX() - lastActionDownX;
			float yOffset = ev.getY() - lastActionDownY;
			if (Math.abs(xOffset) < swipeDistance || Math.abs(xOffset) < Math.abs(yOffset)) {
				break;
			}
			int direction = xOffset > 0 ? DIRECTION_LEFT : DIRECTION_RIGHT;
			if (isOpened) {
				closeMenu();
			} else if (!disabledSwipeDirection.contains(direction)) {
				openMenu(direction);
			} else {
				break;
			}
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.dispatchTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	public interface OnMenuListener {
		void openMenu();

		void closeMenu();
	}
}
