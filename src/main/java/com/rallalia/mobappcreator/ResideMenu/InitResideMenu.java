/*
 * Builds and configures a ResideMenu side menu from the shared app configuration and reports row
 * taps to a registered callback. The constructor loads the menu background and converts the
 * configured row height, position and width into screen-relative pixels. setupMenu must then be
 * called with the row data to attach the adapter, size and place the list, and add optional header
 * and footer images to the menu frame. Taps on a row other than the current section reach the
 * IResideMenuCallback given to setMenuClickCallback. In final builds, setupMenu can also start the
 * store update check.
 */
package com.rallalia.mobappcreator.ResideMenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rallalia.mobappcreator.Adapters.MenuRowAdapter;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.WebBrowserView;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_56674_83124.R;
import com.rampo.updatechecker.UpdateChecker;
import com.special.ResideMenu.ResideMenu;

import java.util.ArrayList;

/*
*		Builds the ResideMenu side menu from the app configuration.
*/

public class InitResideMenu {   	

    private Context mContext;
    private ImageView headerImage;
    private ResideMenu resideMenu;
    private MainConfig appState;
    private int relativeYPos, relativeXPos, menuWidth, rowHeight;
    private JSONConfig config;
    private IResideMenuCallback callback;
    /**
     * Row index of the current section; it goes to the adapter, and a tap on it only closes the
     * menu.
     */
    private int section_pos;
    
	@SuppressWarnings("deprecation")
	public InitResideMenu(Context c, int pos) {
    	mContext = c;
    	section_pos = pos;
    	appState = Utils.getAppConfig(c);
    	config = appState.getWs().getConfig();

        Drawable menuBackgroundDraw = Utils.loadBackgroundFromFile(c, appState, -1);

        // Config values are numeric strings; Integer.parseInt throws NumberFormatException on any
        // non-numeric value.
        rowHeight = Utils.getRelativeHeight(appState, Integer.parseInt(config.getMenuRowHeight()), 1);
    	relativeYPos = Utils.getRelativeHeight(appState, Integer.parseInt(config.getMenuPositionY()), 1);
    	relativeXPos = Utils.getRelativeWidth(appState, Integer.parseInt(config.getMenuPositionX()), 1);

    	resideMenu = new ResideMenu(c);
        resideMenu.setScaleValue(0.5f);
        resideMenu.setSwipeDirectionDisable(ResideMenu.DIRECTION_RIGHT);
        resideMenu.setBackgroundByDrawable(menuBackgroundDraw);
        resideMenu.setMenuListener(menuListener);

    	menuWidth = Utils.getRelativeWidth(appState, Integer.parseInt(config.getMenuRowWidth()), 1);

    }
    
    public void setupMenu(ArrayList<String[]> menu) {
    	// Sets the Listener and the info adapter to push info to the Reside menu.
    	resideMenu.setMenuAdapter(new MenuRowAdapter(mContext, menu, section_pos));	// Puts values into the menu
        resideMenu.setMenuWidth(menuWidth);			// Sets Menu Width
        resideMenu.setXPos(relativeXPos);			// Starting X Point in Menu
        resideMenu.setYPos(relativeYPos);			// Starting Y Point in Menu

        if (Utils.hasNavBar(mContext)) { 	// Checks if device has virtual Navigation Bar
        	// On devices with a virtual navigation bar, the list is limited to the display height
        	// below the Y position and the status bar.
        	int menuHeight = appState.getDisplayHeight() - relativeYPos - Utils.getStatusBarHeight(mContext);
            resideMenu.setMenuHeight(menuHeight);
        }
		// Space left between the Y point and the rows when they are centered vertically below it
		int top_margin = (appState.getDisplayHeight() - Utils.getStatusBarHeight(mContext) - (rowHeight * menu.size() + relativeYPos))/2;
		// Example: display 1280, status bar 50, five rows of 100 and Y 200 give
		// (1280-50-(500+200))/2 = 265, so the list starts at 465; a zero or negative margin keeps
		// the configured Y.
		if (top_margin > 0) {
			resideMenu.setYPos(relativeYPos + top_margin);
		}
	
        resideMenu.getMenuList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                resideMenu.clearIgnoredViewList();
                resideMenu.closeMenu();
                // Tapping the current section only closes the menu, and no callback fires while
                // none is registered.
                if (position != section_pos && callback != null) {
                    callback.onSideNavigationItemClick(position);
                }
            }

        });	 
        
		// Gets and sets the header image from web and the location relative to the size of the screen
        if(config.getMenuHeaderImage() != null && !config.getMenuHeaderImage().equals("")) {
        	// tempImage only receives a first download used to read the image width; headerImage
        	// receives the bitmap that is shown.
        	ImageView tempImage = new ImageView(mContext);
			headerImage = new ImageView(mContext);
        
	        UrlImageViewHelper.setUrlDrawable(tempImage, Utils.makeImageURL(appState, config.getMenuHeaderImage(), 1, -1, 5000), R.drawable.pixel, new UrlImageViewCallback() {
				@Override
				public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
	            	if(loadedBitmap != null) {
						int finalWidth = loadedBitmap.getWidth();
	            		
	            		// A first download exactly 640 wide that would grow on this screen is
	            		// fetched again with the relative width in the image URL, then scaled.
	            		if(finalWidth == 640 && Utils.getRelativeWidth(appState, finalWidth) > finalWidth) {
							UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, config.getMenuHeaderImage(), 1, -1, Utils.getRelativeWidth(appState, finalWidth)), R.drawable.pixel, new UrlImageViewCallback() {
								@Override
								public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
					            	if(loadedBitmap != null) {
						            	int finalHeight = loadedBitmap.getHeight();
										int finalWidth = loadedBitmap.getWidth();
					        			// Scales proportionally to the relative width; e.g. a
					        			// 640x200 bitmap with relative width 960 gives factor 1.5
					        			// and height 300.
					        			float scaleFactor = (float)Utils.getRelativeWidth(appState, finalWidth) / finalWidth;
					        			int newHeight = (int)(finalHeight*scaleFactor);
					        			Bitmap bitmap = Bitmap.createScaledBitmap(loadedBitmap, Utils.getRelativeWidth(appState, finalWidth), newHeight, true);

						            	if(bitmap != null) {					                 
						            		headerImage.setImageBitmap(bitmap);
						                }
					            	}
								}
							});
	            		} else if(Utils.getRelativeWidth(appState, finalWidth) > finalWidth) {
							UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, config.getMenuHeaderImage(), 1, -1, 5000), R.drawable.pixel, new UrlImageViewCallback() {
								@Override
								public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
					            	if(loadedBitmap != null) {
						            	int finalHeight = loadedBitmap.getHeight();
										int finalWidth = loadedBitmap.getWidth();
					        			float scaleFactor = (float)Utils.getRelativeWidth(appState, finalWidth) / finalWidth;
					        			int newHeight = (int)(finalHeight*scaleFactor);
					        			Bitmap bitmap = Bitmap.createScaledBitmap(loadedBitmap, Utils.getRelativeWidth(appState, finalWidth), newHeight, true);

						            	if(bitmap != null) {					                 
						                	headerImage.setImageBitmap(bitmap);
						                }
					            	}
								}
							});	            			
	            		} else {
							// Images that would not grow load straight into headerImage at the
							// relative width, without rescaling.
							UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, config.getMenuHeaderImage(), 1, -1, Utils.getRelativeWidth(appState, finalWidth)), R.drawable.pixel);
	            		}
						// Wraps the header image in a layout positioned inside the menu frame
						LinearLayout ll = new LinearLayout(mContext);
						// The wrapper is as wide as the menu X offset plus the menu width and as
						// tall as the menu Y offset, then shifted by the configured header
						// position.
						FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(relativeXPos + menuWidth, relativeYPos);
						parms.setMargins(Utils.getRelativeXPosition(appState, config.getMenuHeaderImagePositionX()), Utils.getRelativeYPosition(appState, config.getMenuHeaderImagePositionY()), 0, 0);			
					    ll.setLayoutParams(parms);

					    ll.addView(headerImage);

						headerImage.setScaleType(ImageView.ScaleType.FIT_START);
					    // The wrapper is added only after the first download succeeds, at child
					    // index 2 of the menu frame; the footer goes in at index 1.
					    resideMenu.getMenuFrame().addView(ll, 2);
	            	}
				}
	        });

    		// The click listener is attached at once, before the image has loaded or been added to
    		// the frame.
    		if(config.getMenuHeaderLink() != null && !config.getMenuHeaderLink().equals("")) {
	    		// Sets a listener so when the user clicks the image, goes to the website or YouTube video
	    		headerImage.setOnClickListener(new View.OnClickListener() {
	    			public void onClick(View v) {
	    			
	    				if(config.getMenuHeaderLink().startsWith("youtube:")) {
	    					String[] separated = config.getMenuHeaderLink().split(":");
	    					
	    					String url = "ytv://" + separated[1];
	    					
	    					Intent lVideoIntent = new Intent(null, Uri.parse(url), mContext, OpenYouTubePlayerActivity.class);
	    					mContext.startActivity(lVideoIntent);
	    					
	    				} else {
	    					Intent i = new Intent(mContext, WebBrowserView.class);
							Bundle bundle = new Bundle();
							bundle.putString("html_url", config.getMenuHeaderLink());
							i.putExtras(bundle);
							mContext.startActivity(i);
	    				}
	    			}
	    		});
    		}
        }
	
		if(config.getMenuFooterImage() != null && !config.getMenuFooterImage().equals("")) {
            // Gets and sets the footer image from web and the location
            ImageView footerImage = new ImageView(mContext);
			// The footer loads synchronously from file, and footerDraw is cast to BitmapDrawable
			// below, so it must be a bitmap drawable.
			Drawable footerDraw = Utils.loadDrawableFromFile(mContext, appState, Utils.makeImageURL(appState, config.getMenuFooterImage(), 1, -1, 5000));
            
            // Gets the Footer bitmap and is resized
            int footerImageWidth = Utils.getRelativeWidth(appState, footerDraw.getIntrinsicWidth());
			Bitmap bitmap = ((BitmapDrawable) footerDraw).getBitmap();
            if(bitmap != null) {
            	// Both width and height are scaled to screen-relative size.
            	bitmap = Bitmap.createScaledBitmap(bitmap, footerImageWidth, Utils.getRelativeHeight(appState, footerDraw.getIntrinsicHeight()), true);
            }
            // When the scaled height exceeds the display, only the bottom display-height rows are
            // kept; e.g. height 1500 on a 1280 display keeps rows 220 to 1499.
            if(bitmap != null && Utils.getRelativeHeight(appState, footerDraw.getIntrinsicHeight()) > appState.getDisplayHeight()) {            	
	            Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() - appState.getDisplayHeight(), bitmap.getWidth(), appState.getDisplayHeight());
	            if(croppedBitmap != null) {
                	footerImage.setImageBitmap(croppedBitmap);
                }	   
            } else if(bitmap != null) {
            	footerImage.setImageBitmap(bitmap);
            }
            
        		// Pins the footer image to the bottom of the menu frame
                RelativeLayout rl = new RelativeLayout(mContext);
                RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                		RelativeLayout.LayoutParams.WRAP_CONTENT);
                parms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				if (Utils.hasNavBar(mContext)) {
					// Lifts the footer above a virtual navigation bar.
					parms.setMargins(0, 0, 0, Utils.getNavBarHeight(mContext));
				}
                footerImage.setLayoutParams(parms);
                rl.addView(footerImage);

         	    resideMenu.getMenuFrame().addView(rl, 1);	
        }
		
	    // The update check runs only in final builds with updateCheckerEnabled "1", and the cast
	    // needs mContext to be an Activity.
	    if (MainConfig.FINAL_APP) {
	    	if(config.getUpdateCheckerEnabled().equals("1")){
	            // Checks the store for a newer version of the app
	  		    new UpdateChecker((Activity) mContext);
	  		    UpdateChecker.setSuccessfulChecksRequired(7);
	  		    UpdateChecker.start();
	    	}
	    }
    }
    
	/**
	 * Open and close events are received but ignored.
	 */
	private ResideMenu.OnMenuListener menuListener = new ResideMenu.OnMenuListener() {
        @Override
        public void openMenu() {
        }

        @Override
        public void closeMenu() {
        }
    };
    
    /**
     * Gives hosts the menu built in the constructor.
     */
    public ResideMenu getResideMenu(){
        return resideMenu;
    }
    
    public void setMenuClickCallback(IResideMenuCallback callback){
        this.callback = callback;
    }
}
