/*
 * Builds a navigation drawer from the app's JSON configuration. The constructor reads the menu
 * styling (row size, position, font and border color) and scales design pixels to the device.
 * setupMenu must run next: it creates the row list and wraps its adapter in the configured row
 * animation. It also sets the list's margins after layout, adds header and footer images and may
 * start an update check. While the drawer opens, the toggle replays the row animation and slides
 * the main view along with it; row clicks go to the callback set by setMenuClickCallback.
 */
package com.rallalia.mobappcreator.SideMenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallalia.mobappcreator.Adapters.FlipAnimationAdapter;
import com.rallalia.mobappcreator.Adapters.MenuRowAdapter;
import com.rallalia.mobappcreator.HelperClasses.BitmapDrawableTile;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ResideMenu.IResideMenuCallback;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.WebBrowserView;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingLeftInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_56674_83124.R;
import com.rampo.updatechecker.UpdateChecker;

import java.util.ArrayList;

/**
 * Holds the configuration values, views and adapters that the constructor, setupMenu and the
 * listeners created inside setupMenu all share.
 */
public class InitSideMenu {
	
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private Context mContext;
	private MainConfig appState;
	private JSONConfig config;
	/**
	 * Index of the section now on screen; clicking the row whose id equals it fires no callback,
	 * and it is passed on to MenuRowAdapter.
	 */
	private int section_pos;
	private ActionBarDrawerToggle toggle;
	/**
	 * Last slideOffset seen by the toggle; 0 means the drawer was fully closed, which is how the
	 * start of an opening is detected.
	 */
	private float prevDrawerState;
	private ArrayList<SideNavigationItem> menuItems;
	private String fontFace;
	private int rowHeight; 
	private int rowWidth;
	private int relativeYPos;
	private int relativeXPos;
	private int fontSize;
	private int fontColor;
	private int borderOpacity;
	private int borderColor;
	private IResideMenuCallback callback;
	/**
	 * Repeating tile background, applied to each row by SideNavigationAdapter.
	 */
	private BitmapDrawable bmpd;
	private Drawable menuBackgroundDraw;
	private SwingLeftInAnimationAdapter swingLeftInAnimationAdapter;
	private SwingRightInAnimationAdapter swingRightInAnimationAdapter;
	private AlphaInAnimationAdapter fadeInAnimationAdapter;
	private FlipAnimationAdapter flipAnimationAdapter;
	private ImageView headerImage;
	/**
	 * Start X of the next TranslateAnimation on devices before Honeycomb, because that animation
	 * needs both a from and a to position.
	 */
	private float lastTranslate = 0;
	private RelativeLayout mainView;
	
	/**
	 * Grab all of the configuration options for the side menu
	 * and assign them to variables to be used throughout this class.
	 * @param c - Context of calling window
	 */
	public InitSideMenu(Context c, DrawerLayout drawerLayout, ListView listView, int pos) {
		mContext = c;
		section_pos = pos;
		appState = Utils.getAppConfig(c);
		mDrawerLayout = drawerLayout;
		mDrawerList = listView;
		config = appState.getWs().getConfig();
		menuBackgroundDraw = Utils.loadBackgroundFromFile(c, appState, -1);
		prevDrawerState = 0;
		fontFace = config.getMenuFont();
		// Config values are strings, so a non-numeric value makes Integer.parseInt throw here;
		// sizes and positions are converted from design pixels to device pixels, while fontSize is
		// used unscaled.
		rowHeight = Utils.getRelativeHeight(appState, Integer.parseInt(config.getMenuRowHeight()), 1);
		rowWidth = Utils.getRelativeWidth(appState, Integer.parseInt(config.getMenuRowWidth()), 1);
		relativeYPos = Utils.getRelativeHeight(appState, Integer.parseInt(config.getMenuPositionY()), 1);
		relativeXPos = Utils.getRelativeWidth(appState, Integer.parseInt(config.getMenuPositionX()), 1);
		fontSize = Integer.parseInt(config.getMenuFontSize());
		fontColor = Color.parseColor("#"+config.getMenuFontColor());
		// Opacity is a 0 to 1 fraction turned into a 0 to 255 alpha; for example "0.5" gives
		// 127.5, which the cast truncates to 127.
		borderOpacity = (int)(Float.valueOf(config.getMenuRowBorderOpacity())*255);
		// OR-ing with 0x100 forces three hex digits so that substring(1) keeps a two-digit alpha
		// with its leading zero: 127 gives "17f", then "7f", so the color becomes "#7f" plus the
		// configured RRGGBB, an ARGB value.
		borderColor = Color.parseColor("#"+Integer.toHexString(borderOpacity | 0x100).substring(1)+config.getMenuRowBorderColor());

		bmpd = new BitmapDrawableTile(mContext.getResources(), R.drawable.background_tile);
		bmpd.setTileModeX(Shader.TileMode.REPEAT);
		bmpd.setTileModeY(Shader.TileMode.REPEAT);
	}
	
	/**
	 * Initialize the side menu layout from the menu settings
	 * of the initial configuration and the menu item output + sort order.
	 * @param menu - Menu output and sort order
	 */
	public void setupMenu(ArrayList<String []> menu) {
		// The item list is rebuilt on each call, so items from an earlier call are dropped.
		menuItems = new ArrayList<SideNavigationItem>();
		mDrawerList.setDivider(null);
		mDrawerList.setVerticalScrollBarEnabled(false);
		mDrawerList.setHorizontalScrollBarEnabled(false);

        // setBackground exists only from API 16; older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	mDrawerLayout.setBackground(menuBackgroundDraw);
		} else {
			mDrawerLayout.setBackgroundDrawable(menuBackgroundDraw);
		}
		// A transparent scrim keeps the content from being dimmed; the main view is slid aside
		// instead.
		mDrawerLayout.setScrimColor(Color.TRANSPARENT);
		toggle = new ActionBarDrawerToggle((Activity)mContext, mDrawerLayout, 
				R.drawable.sidemenu_icon, R.string.close) {
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// This is true only on the first slide event after the drawer was fully closed and
				// starts to open. Resetting the adapter makes the rows animate in again. The codes
				// match those used in setupMenu, so each branch resets the adapter that was
				// created there.
				if (prevDrawerState == 0 && slideOffset > prevDrawerState) {
					if (config.getMenuRowAnimated().equals("1")) {
						swingLeftInAnimationAdapter.reset();
						swingLeftInAnimationAdapter.notifyDataSetChanged(true);
					} else if (config.getMenuRowAnimated().equals("2")) {
						fadeInAnimationAdapter.reset();
						fadeInAnimationAdapter.notifyDataSetChanged(true);
					} else if (config.getMenuRowAnimated().equals("3")) {
						swingRightInAnimationAdapter.reset();
						swingRightInAnimationAdapter.notifyDataSetChanged(true);
					} else if (config.getMenuRowAnimated().equals("4")) {
						flipAnimationAdapter.reset();
						flipAnimationAdapter.notifyDataSetChanged(true);
					}
				}
				
				// Once this is nonzero, later slide events in the same opening don't restart the
				// animation.
				prevDrawerState = slideOffset;
				
				mainView = (RelativeLayout) mDrawerLayout.findViewById(R.id.main_view);
				// The main view moves by the list width plus its left offset, scaled by the slide;
				// for example width 300, offset 20 and slideOffset 0.5 give 160 px.
				float moveFactor = ((mDrawerList.getWidth()+relativeXPos) * slideOffset);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mainView.setTranslationX(moveFactor);
				} else {
				    // A zero-length animation that keeps its end state stands in for
				    // setTranslationX; it starts from lastTranslate so each step continues from
				    // the previous position.
				    TranslateAnimation anim = new TranslateAnimation(lastTranslate, moveFactor, 0.0f, 0.0f);
				    anim.setDuration(0);
				    anim.setFillAfter(true);
				    mainView.startAnimation(anim);

				    lastTranslate = moveFactor;
				}
	            // The superclass call keeps the toggle's action bar icon in step with the drawer.
	            super.onDrawerSlide(drawerView, slideOffset);
			}
		};
		mDrawerLayout.setDrawerListener(toggle);
		
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				mDrawerLayout.closeDrawers();
				//Only run the callback if we are not clicking on the current section
				if (menuItems.get(position).getId() != section_pos) {
					if (callback != null) callback.onSideNavigationItemClick(menuItems.get(position).getId());
				}
			}
		});
		
		// Each menu entry holds the text at [0] and an icon URL at [1], which may be null; an item
		// without an icon keeps its default.
		for (int i = 0; i < menu.size(); i++){
			String textId = menu.get(i)[0];
			String iconURL = menu.get(i)[1];

			SideNavigationItem item = new SideNavigationItem();
			item.setId(i);
			item.setText(textId);
			if (iconURL != null) item.setIcon(iconURL);
			menuItems.add(item);
		}

		// menuItems is never null here; an empty menu leaves the list without an adapter.
		if (menuItems != null && menuItems.size() > 0) {
			MenuRowAdapter mAdapter = new MenuRowAdapter(mContext, menu, section_pos);
			
			// Codes "1" to "4" pick swing-left, fade, swing-right or flip animation; any other
			// value uses the plain adapter. Each wrapper needs setAbsListView before it can
			// animate the list's rows.
			if (config.getMenuRowAnimated().equals("1")) {
				swingLeftInAnimationAdapter = new SwingLeftInAnimationAdapter(mAdapter, 100, 300);
		        swingLeftInAnimationAdapter.setAbsListView(mDrawerList);
		        mDrawerList.setAdapter(swingLeftInAnimationAdapter);
			} else if (config.getMenuRowAnimated().equals("2")) {
				fadeInAnimationAdapter = new AlphaInAnimationAdapter(mAdapter);
		        fadeInAnimationAdapter.setAbsListView(mDrawerList);
		        mDrawerList.setAdapter(fadeInAnimationAdapter);
			} else if (config.getMenuRowAnimated().equals("3")) {
				swingRightInAnimationAdapter = new SwingRightInAnimationAdapter(mAdapter, 100, 300);
		        swingRightInAnimationAdapter.setAbsListView(mDrawerList);
		        mDrawerList.setAdapter(swingRightInAnimationAdapter);
			} else if (config.getMenuRowAnimated().equals("4")) {
				flipAnimationAdapter = new FlipAnimationAdapter(mAdapter);
		        flipAnimationAdapter.setAbsListView(mDrawerList);
		        mDrawerList.setAdapter(flipAnimationAdapter);
			} else {
				mDrawerList.setAdapter(mAdapter);
			}
		}
		
		// Posting defers the margin change until the list has been laid out and has its
		// DrawerLayout.LayoutParams.
		mDrawerList.post(new Runnable() {
			public void run() {
				DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams)mDrawerList.getLayoutParams();
				params.width = rowWidth;
				//Center the menu vertically when there is room, otherwise use the configured Y position
				//The status bar height and a 48px header are subtracted from the available space
	        	int top_margin = (appState.getDisplayHeight() - Utils.getStatusBarHeight(mContext) - Utils.getRelativeHeight(appState, 48, 1) - ((rowHeight * menuItems.size()) + relativeYPos)) / 2;
	        	// For example, with a display height of 1280, a status bar of 50, a scaled header
	        	// of 48, 10 rows of 80 and a Y position of 100, the margin is (1280-50-48-900)/2 =
	        	// 141, so the list is centered; zero or less falls back to relativeYPos.
	        	if (top_margin > 0) {
	        		params.setMargins(relativeXPos, top_margin, 0, 0);
	        	} else {
	        		params.setMargins(relativeXPos, relativeYPos, 0, 0);
	        	}
				mDrawerList.setLayoutParams(params);
			}
		});

		// headerImage is created before loading so the click listener below can attach to it at
		// once. The temporary image is loaded only to learn the width, and the container holding
		// headerImage is added to the drawer only after that first load returns a bitmap.
		if (config.getMenuHeaderImage() != null && !config.getMenuHeaderImage().equals("")) {
			final ImageView tempImage = new ImageView(mContext);
            headerImage = new ImageView(mContext);

			//Load the header image to find out its width
			UrlImageViewHelper.setUrlDrawable(tempImage, Utils.makeImageURL(appState, config.getMenuHeaderImage(), 1, -1, 5000), R.drawable.pixel, new UrlImageViewCallback() {
				public void onLoaded(final ImageView imageView, final Bitmap loadedBitmap, final String url, final boolean loadedFromCache) {
					if (loadedBitmap != null){
						int finalWidth = loadedBitmap.getWidth();

						//A 640px wide image is requested again at the relative width and scaled up
						if (finalWidth == 640 && Utils.getRelativeWidth(appState, finalWidth) > finalWidth) {
							 UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, config.getMenuHeaderImage(), 1, -1, Utils.getRelativeWidth(appState, finalWidth)), R.drawable.pixel, new UrlImageViewCallback() {
								public void onLoaded(final ImageView imageView, final Bitmap loadedBitmap, final String url, final boolean loadedFromCache) {
									if (loadedBitmap != null){
										int finalHeight = loadedBitmap.getHeight();
										int finalWidth = loadedBitmap.getWidth(); 
										
										//Scale the image to the relative width, keeping the aspect ratio
										float scaleFactor = (float) Utils.getRelativeWidth(appState, finalWidth) / finalWidth;
										int newHeight = (int) (finalHeight * scaleFactor);
										Bitmap bitmap = Bitmap.createScaledBitmap(loadedBitmap, Utils.getRelativeWidth(appState, finalWidth), newHeight, true);
										if (bitmap != null) {
											headerImage.setImageBitmap(bitmap);
										}
									}
								}
							});
						} else if (Utils.getRelativeWidth(appState, finalWidth) > finalWidth) {
							 UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, config.getMenuHeaderImage(), 1, -1, 5000), R.drawable.pixel, new UrlImageViewCallback() {
								public void onLoaded(final ImageView imageView, final Bitmap loadedBitmap, final String url, final boolean loadedFromCache) {
									if (loadedBitmap != null){
										int finalHeight = loadedBitmap.getHeight();
										int finalWidth = loadedBitmap.getWidth(); 
										
										//Scale the image to the relative width, keeping the aspect ratio
										float scaleFactor = (float) Utils.getRelativeWidth(appState, finalWidth) / finalWidth;
										int newHeight = (int) (finalHeight * scaleFactor);
										Bitmap bitmap = Bitmap.createScaledBitmap(loadedBitmap, Utils.getRelativeWidth(appState, finalWidth), newHeight, true);
										if (bitmap != null) {
											headerImage.setImageBitmap(bitmap);
										}
									}
								}
							});
						} else {
							 // Images that need no enlarging are loaded directly at their scaled
							 // width, without a callback.
							 UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, config.getMenuHeaderImage(), 1, -1, Utils.getRelativeWidth(appState, finalWidth)), R.drawable.pixel);
						}

						// Create a single LinearLayout and add the header image to this layout
						LinearLayout ll = new LinearLayout(mContext);
						// The container is as wide as the list plus its left offset and as tall as
						// the list's configured Y offset, so it fills the space above the rows.
						DrawerLayout.LayoutParams parms = new DrawerLayout.LayoutParams(relativeXPos+rowWidth,relativeYPos);
						parms.setMargins(Utils.getRelativeXPosition(appState, config.getMenuHeaderImagePositionX()), Utils.getRelativeYPosition(appState, config.getMenuHeaderImagePositionY()),0,0);
						ll.setLayoutParams(parms);
						ll.addView(headerImage);
						headerImage.setScaleType(ImageView.ScaleType.FIT_START);
						// Index 0 makes the header the drawer's first child.
						mDrawerLayout.addView(ll, 0);
					}
				}
			});

			if (config.getMenuHeaderLink() != null && !config.getMenuHeaderLink().equals("")) {
				headerImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (config.getMenuHeaderLink().startsWith("youtube:")) {
							String[] separated = config.getMenuHeaderLink().split(":");
							String url = "ytv://"+separated[1];
							Intent lVideoIntent = new Intent(null, Uri.parse(url),mContext,OpenYouTubePlayerActivity.class);
							mContext.startActivity(lVideoIntent);
						} else {
							Intent i = new Intent(mContext, WebBrowserView.class);
							Bundle bundle = new Bundle();
							bundle.putString( "html_url", config.getMenuHeaderLink());
							i.putExtras(bundle);
							mContext.startActivity(i);
						}
					}
				});
			}
		}
		
		if (config.getMenuFooterImage() != null && !config.getMenuFooterImage().equals("")) {
			ImageView footerImage = new ImageView(mContext);
			//Scale the footer image
			Bitmap bitmap = null;
			//Load the footer image
			Drawable footerDraw = Utils.loadDrawableFromFile(mContext, appState, Utils.makeImageURL(appState, config.getMenuFooterImage(), 1, -1, 5000));
			int footerImageWidth = Utils.getRelativeWidth(appState, footerDraw.getIntrinsicWidth());
			bitmap = ((BitmapDrawable)footerDraw).getBitmap();
			if (bitmap != null) {
				bitmap = Bitmap.createScaledBitmap(bitmap, footerImageWidth, Utils.getRelativeHeight(appState, footerDraw.getIntrinsicHeight()), true);
			}
			//Check to make sure we have a scaled height that has been properly calculated
			//and then we crop from the bottom to the display height
			//Then we set the cropped bitmap to the iv footer
			if (bitmap != null && Utils.getRelativeHeight(appState, footerDraw.getIntrinsicHeight()) > appState.getDisplayHeight()) {
				Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight()-appState.getDisplayHeight()), bitmap.getWidth(), appState.getDisplayHeight());
				if (croppedBitmap != null) {
					footerImage.setImageBitmap(croppedBitmap);
				}
			} else if (bitmap != null) {
				footerImage.setImageBitmap(bitmap);
			}
			RelativeLayout rl = new RelativeLayout(mContext);
			RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			//Position is not set of the image based on percentage of the initial design, because
			//it is anchored to the bottom of the layout always on all devices.
			parms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			footerImage.setLayoutParams(parms);
			rl.addView(footerImage);
			// Added at index 0, like the header, as the first child of the drawer.
			mDrawerLayout.addView(rl, 0);
		}

		// The update check runs only in final builds with the flag set to "1", and it requires 7
		// successful checks.
		if (MainConfig.FINAL_APP && config.getUpdateCheckerEnabled().equals("1")) {
			new UpdateChecker((Activity)mContext);
	
			UpdateChecker.setSuccessfulChecksRequired(7);
			UpdateChecker.start();
		}
	}

	/**
	 * This callback will trigger when the user clicks on an Item in the Navigation Bar
	 * @param callback - Callback from Parent Activity
	 */
	public void setMenuClickCallback(IResideMenuCallback callback) {
		// The callback is read at click time and checked for null, so it may be set before or
		// after setupMenu.
		this.callback = callback;
	}
	
	/**
	 * Action Bar Drawer Toggle
	 */
	public ActionBarDrawerToggle getActionBarDrawerToggle() {
		// Null until setupMenu has created the toggle.
		return toggle;
	}

	/**
	 * List adapter over menuItems that builds rows from the side_navigation_item layout and styles
	 * them with the constructor's font, color, height and tile values; getItem returns null and
	 * getItemId returns 0 for every position.
	 */
	private class SideNavigationAdapter extends BaseAdapter {

		private LayoutInflater inflater = LayoutInflater.from(mContext);

		public SideNavigationAdapter() {}

		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// Recycled rows reuse the ViewHolder stored in their tag, so findViewById runs only
			// when a row is first inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.side_navigation_item, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.side_navigation_item_text);
				holder.icon = (ImageView) convertView.findViewById(R.id.side_navigation_item_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			convertView.setBackgroundDrawable(bmpd);
			// The typeface is read from assets/fonts/<fontFace>.ttf on each getView call.
			Typeface tf = Typeface.createFromAsset(mContext.getAssets(),"fonts/"+fontFace+".ttf");
			
			SideNavigationItem item = menuItems.get(position);
			holder.text.setText(item.getText());
			holder.text.setTextSize(fontSize);
			holder.text.setTextColor(fontColor);
			holder.text.setTypeface(tf);
			holder.text.setHeight(rowHeight);
			// The icon is shown only when the item has one that differs from
			// SideNavigationItem.DEFAULT_ICON_VALUE; otherwise it is hidden with GONE so it takes
			// no space.
			if (item.getIcon() != null && !item.getIcon().equals(SideNavigationItem.DEFAULT_ICON_VALUE)) {
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageDrawable(Utils.loadDrawableFromFile(mContext, appState, item.getIcon()));
			} else {
				holder.icon.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		class ViewHolder {
			TextView text;
			ImageView icon;
		}
		
	}
	
}
