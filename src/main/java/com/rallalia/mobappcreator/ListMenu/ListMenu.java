/*
 * Builds a list-style home menu screen from the shared app configuration. It shows a background, a
 * vertical list of sections, an optional footer strip, an optional linked header image, and an
 * optional home gallery shown either as a swipeable pager or as an auto-flipping slideshow.
 * onCreate reads its settings from the MainConfig held by the application and wires the views;
 * tapping a row either starts the floating radio player or opens the section through
 * ModuleLauncher. The slideshow and the pager share the isPager flag, actualPage and the paired
 * images/links lists, so touching the slideshow hands control to the pager until dragging stops.
 * onResume and onPause work as a pair to replay the row animation, refresh the configuration after
 * the app returns from the background, and hide or restore the floating player.
 */
package com.rallalia.mobappcreator.ListMenu;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.rallalia.mobappcreator.Adapters.FlipAnimationAdapter;
import com.rallalia.mobappcreator.Adapters.MenuRowAdapter;
import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.ContentLauncher;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.GridMenu.ImageAdapter;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.WebBrowserView;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingLeftInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_56674_83124.R;
import com.rampo.updatechecker.UpdateChecker;
import com.thehayro.view.InfinitePagerAdapter;
import com.thehayro.view.InfiniteViewPager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListMenu extends ListActivity {
    
    /**
     * Header picture from the menu_header_img view; it is assigned only when a header image is
     * configured, and both the load callbacks and the click listener reach it through this field.
     */
    public ImageView headerImage;
    /**
     * Auto-flipping slideshow of the home gallery; it holds one ImageView per entry of images, in
     * the same order, so its child index matches the pager indicator.
     */
    private ViewFlipper mSlide;
    private InfinitePagerAdapter mImageAdapter;
    /**
     * Swipeable gallery; for non-slideshow styles it is the only gallery view shown, and for the
     * slideshow style it is visible only while the user drags.
     */
    private InfiniteViewPager mImagePager;
    
	private Drawable menuBackgroundDraw;
	private Drawable footerDraw;
	/**
	 * Footer image width after converting its intrinsic width to this screen with
	 * Utils.getRelativeWidth; used as the width of the scaled footer bitmap.
	 */
	private int footerImageWidth;
	
	private HorizontalScrollView footer;
			
	private JSONConfig config;
	private MainConfig appState;
	/**
	 * Animation resource ids for slideshow transitions, chosen from the gallery's transition type;
	 * they are kept in fields because the pager callbacks remove them and then install them again.
	 */
	private int inAnimation;
	private int outAnimation;
	/**
	 * actualPage is the pager's last selected indicator; isPager is true while touches are routed
	 * to the pager instead of the slideshow.
	 */
	private int actualPage;
	private boolean isPager;
	
	/**
	 * Gallery image names and their link URLs, paired by index; performUrlAction looks up a link
	 * by that same index.
	 */
	private ArrayList<String> images;
	private ArrayList<String> links;
	
	private FlyMediaPlayerView flmp;
	/**
	 * Whether the floating player was visible when the screen paused, so that onResume can show it
	 * again.
	 */
	private boolean flmpShown;
	
	/**
	 * At most one of these wrappers is created, the one matching the MenuRowAnimated setting, and
	 * onResume resets that same one.
	 */
	private SwingLeftInAnimationAdapter swingLeftInAnimationAdapter;
	private SwingRightInAnimationAdapter swingRightInAnimationAdapter;
	private AlphaInAnimationAdapter fadeInAnimationAdapter;
	private FlipAnimationAdapter flipAnimationAdapter;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The no-title feature has to be requested before setContentView further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        appState = Utils.getAppConfig(this);
        config = appState.getWs().getConfig();
        
        menuBackgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, -1);
        
        // Configured colors are stored without the leading '#', so one is prepended; for example
        // "336699" becomes "#336699".
        Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#"+config.getBackgroundColor()));
        this.getWindow().setBackgroundDrawable(bgDrawColor);
        
        // Each row is a two-element array {section name, icon}; the first getMenuSectionsSize()
        // sections are listed in order, so a row position is also an index into getSections().
        ArrayList<String[]> sections = new ArrayList<String[]>();
        String[] x;
        
        for (int i=0;i<appState.getWs().getMenuSectionsSize();i+=1) {
        	x = new String[2];
        	x[0] = appState.getWs().getSections().get(i).getName();
        	x[1] = appState.getWs().getSections().get(i).getIcon();
            sections.add(x);
        }
        
        setContentView(R.layout.list_menu_view);
        
        ImageView bg_img = (ImageView)findViewById(R.id.bg_img);
        bg_img.setImageDrawable(menuBackgroundDraw);
        bg_img.setVisibility(View.VISIBLE);
        
        // Runs after setContentView because it looks up fly_player_view; it shows a player only
        // when a radio section was started earlier.
        showFlyPlayer();
        
        int relativeYPos = Utils.getRelativeYPosition(appState, config.getMenuPositionY());
        
        LinearLayout ll = (LinearLayout)findViewById(R.id.menu_space);              
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT,
        		LinearLayout.LayoutParams.WRAP_CONTENT);    
        // Offsets the menu block by the configured X/Y position, converted to this screen's size.
        parms.setMargins(Utils.getRelativeXPosition(appState, config.getMenuPositionX()), relativeYPos, 0, 0);
        ll.setLayoutParams(parms);
        
        // Removes the divider lines between rows.
        getListView().setDivider(null);
        
        // Base row adapter; MenuRowAdapter is wrapped according to MenuRowAnimated: "1" swings in
        // from the left, "2" fades in, "3" swings in from the right, "4" flips, and any other
        // value installs it unwrapped.
        BaseAdapter mAdapter = new MenuRowAdapter(this,sections, -1);

        if (config.getMenuRowAnimated().equals("1")) {
        	swingLeftInAnimationAdapter = new SwingLeftInAnimationAdapter(mAdapter,300,700);
        	// The wrapper is given the list view it animates before it is installed as that list's
        	// adapter.
        	swingLeftInAnimationAdapter.setAbsListView(this.getListView());
        	getListView().setAdapter(swingLeftInAnimationAdapter);

        } else if (config.getMenuRowAnimated().equals("2")) {
        	
        	fadeInAnimationAdapter = new AlphaInAnimationAdapter(mAdapter);
        	fadeInAnimationAdapter.setAbsListView(this.getListView());
        	getListView().setAdapter(fadeInAnimationAdapter);
        	
        } else if (config.getMenuRowAnimated().equals("3")) {
        	
        	swingRightInAnimationAdapter = new SwingRightInAnimationAdapter(mAdapter,300,700);
        	swingRightInAnimationAdapter.setAbsListView(this.getListView());
        	getListView().setAdapter(swingRightInAnimationAdapter);

        } else if (config.getMenuRowAnimated().equals("4")) {
        	
        	flipAnimationAdapter = new FlipAnimationAdapter(mAdapter);
        	flipAnimationAdapter.setAbsListView(this.getListView());
        	getListView().setAdapter(flipAnimationAdapter);
        	
        } else {
            getListView().setAdapter(mAdapter);
        }
        
        
        getListView().setScrollingCacheEnabled(false);        
        
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
            	
            	// A "RadioVC" section plays in the floating player on this screen instead of
            	// opening a new one; its position is stored in appState so showFlyPlayer can bring
            	// the player back later.
            	if (appState.getWs().getSections().get(position).getType().equals("RadioVC")) {
            		appState.setMpSection(position);
            		startFlyPlayer(0);
            	} else {            		
                    Bundle bundle = new Bundle();
                    // ModuleLauncher receives the row position under section_pos, which works
                    // because rows and getSections() share indices.
                    bundle.putInt("section_pos", position);
                    Intent i = new Intent(v.getContext(), ModuleLauncher.class);
                    i.putExtras(bundle);
                    startActivity(i);
            	}
            }
          });

        
        // Height left below the menu's top offset; the list has to fit into it.
        int validDisplaySpace = appState.getDisplayHeight() - relativeYPos;

        ViewGroup.LayoutParams params =  getListView().getLayoutParams();
        
        // Each row counts two extra units beyond its configured size; for example, row height 50
        // with 4 sections asks getRelativeHeight for (50+2)*4 = 208 units.
        int menuWidth = Utils.getRelativeWidth(appState, Integer.parseInt(config.getMenuRowWidth())+2, 1);
        int menuHeight = Utils.getRelativeHeight(appState, (Integer.parseInt(config.getMenuRowHeight())+2)*sections.size(), 1);
        
        // If the whole list fits, it gets its full height; otherwise it is capped at the free
        // space minus 25 relative units and scrolls.
        if (menuHeight < validDisplaySpace)
        	params.height = menuHeight;
        else
        	params.height = (validDisplaySpace - Utils.getRelativeHeight(appState, 25, 1));

        params.width = menuWidth;
        
        getListView().setLayoutParams(params);
        getListView().requestLayout();
        
        getListView().setVerticalScrollBarEnabled(false);
        getListView().setHorizontalScrollBarEnabled(false);

        footer = (HorizontalScrollView)findViewById(R.id.footer_canvas);
        
        ImageView footerImage = (ImageView)findViewById(R.id.footer_img);
        
		//load footerImage
		if (config.getMenuFooterImage() != null && !config.getMenuFooterImage().equals("")) {
			
			// Builds the image URL and has Utils load it from a local file; the cast below
			// requires the result to be a BitmapDrawable.
			footerDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, config.getMenuFooterImage(), 1, -1, 5000));
	        
	        footerImageWidth = Utils.getRelativeWidth(appState, footerDraw.getIntrinsicWidth());

	        Bitmap bitmap = ((BitmapDrawable) footerDraw).getBitmap();
	        
	        // Scales the bitmap to this screen, passing both the intrinsic width and the intrinsic
	        // height through the relative-size conversion.
	        if (bitmap != null)
	        	bitmap = Bitmap.createScaledBitmap(bitmap, footerImageWidth, Utils.getRelativeHeight(appState, footerDraw.getIntrinsicHeight()), true);

	        // When the scaled image is taller than the display, only its bottom part is kept: a
	        // 1200-pixel-high image on an 800-pixel display is cropped from y = 400 with height
	        // 800.
	        if (bitmap != null && Utils.getRelativeHeight(appState, footerDraw.getIntrinsicHeight()) > appState.getDisplayHeight()) {
		        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, bitmap.getHeight()-appState.getDisplayHeight(), bitmap.getWidth(), appState.getDisplayHeight());

		        if (croppedBitmap != null)
		        	footerImage.setImageBitmap(croppedBitmap);
	        } else if (bitmap != null) {
	        	footerImage.setImageBitmap(bitmap);
	        }
	        
	        // Touches on the footer are forwarded to the gallery so it can be swiped from the
	        // footer area; see OnTouchFooter.
	        footer.setOnTouchListener(new OnTouchFooter());
	        
		}
		
		if (config.getMenuHeaderImage() != null && !config.getMenuHeaderImage().equals("")) {
			
			// The header is loaded first into an off-screen ImageView only to learn the served
			// bitmap's width; the visible headerImage is loaded afterwards with a width chosen
			// from that result.
			final ImageView tempImage = new ImageView(this);
			headerImage = (ImageView)findViewById(R.id.menu_header_img);
			
			UrlImageViewHelper.setUrlDrawable(tempImage,
					Utils.makeImageURL(appState, config.getMenuHeaderImage(), 1, -1, 5000), R.drawable.pixel,
					new UrlImageViewCallback() {
						@Override
						public void onLoaded(ImageView imageView,
								Bitmap loadedBitmap, String url,
								boolean loadedFromCache) {
							
							if (loadedBitmap != null) {
								
								int finalWidth = loadedBitmap.getWidth();
								
								// There are three cases. An image exactly 640 pixels wide that
								// this screen would enlarge is requested again at the enlarged
								// width and then scaled. Any other image that would be enlarged is
								// requested again with the probe's size argument and then scaled.
								// Otherwise the image is requested at its converted width and
								// shown as served.
								if (finalWidth == 640 && Utils.getRelativeWidth(appState, finalWidth) > finalWidth) {
									UrlImageViewHelper.setUrlDrawable(ListMenu.this.headerImage, Utils.makeImageURL(appState, ListMenu.this.config.getMenuHeaderImage(), 1, -1, Utils.getRelativeWidth(appState, finalWidth)),
											R.drawable.pixel,
											new UrlImageViewCallback() {
												@Override
												public void onLoaded(
														ImageView imageView, Bitmap loadedBitmap, String url,
														boolean loadedFromCache) {
													
													if (loadedBitmap != null) {
														int finalHeight = loadedBitmap.getHeight();
														int finalWidth = loadedBitmap.getWidth();
														
														// Scales to the converted width while keeping the
														// aspect ratio: a 640x200 bitmap with converted
														// width 960 gives a factor of 1.5 and a height of
														// 300.
														float scaleFactor = (float)Utils.getRelativeWidth(appState, finalWidth) / finalWidth;
														int newHeight = (int)(finalHeight * scaleFactor);
														
														Bitmap bitmap = Bitmap.createScaledBitmap(loadedBitmap, Utils.getRelativeWidth(appState, finalWidth), newHeight, true);
												        
												        if (bitmap != null)
												        	ListMenu.this.headerImage.setImageBitmap(bitmap); 
													}
													
												}
										});
									
								} else if (Utils.getRelativeWidth(appState, finalWidth) > finalWidth) {
									UrlImageViewHelper.setUrlDrawable(ListMenu.this.headerImage, Utils.makeImageURL(appState, ListMenu.this.config.getMenuHeaderImage(), 1, -1, 5000),
											R.drawable.pixel,
											new UrlImageViewCallback() {
												@Override
												public void onLoaded(
														ImageView imageView, Bitmap loadedBitmap, String url,
														boolean loadedFromCache) {
													
													if (loadedBitmap != null) {
														int finalHeight = loadedBitmap.getHeight();
														int finalWidth = loadedBitmap.getWidth();
														
														// Same aspect-preserving scale as the first case: a
														// 300x100 bitmap converted to 450 wide becomes
														// 450x150.
														float scaleFactor = (float)Utils.getRelativeWidth(appState, finalWidth) / finalWidth;
														int newHeight = (int)(finalHeight * scaleFactor);
														
														Bitmap bitmap = Bitmap.createScaledBitmap(loadedBitmap, Utils.getRelativeWidth(appState, finalWidth), newHeight, true);
												        
												        if (bitmap != null)
												        	ListMenu.this.headerImage.setImageBitmap(bitmap); 
													}
													
												}
										});
								} else {
									UrlImageViewHelper.setUrlDrawable(ListMenu.this.headerImage, Utils.makeImageURL(appState, ListMenu.this.config.getMenuHeaderImage(), 1, -1, Utils.getRelativeWidth(appState, finalWidth)),
											R.drawable.pixel);
								}
								
						        // Positions the header by its configured X/Y offsets once the
						        // probe has loaded; a null probe bitmap leaves the header's layout
						        // untouched.
						        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
						        		LinearLayout.LayoutParams.WRAP_CONTENT,
						        		LinearLayout.LayoutParams.WRAP_CONTENT);    
						        parms.setMargins(Utils.getRelativeXPosition(appState, config.getMenuHeaderImagePositionX()), Utils.getRelativeYPosition(appState, config.getMenuHeaderImagePositionY()), 0, 0);
						        
						        headerImage.setLayoutParams(parms);
							}
							
						}
			});
			
			// The click listener is attached right away, whether or not the image has finished
			// loading.
			if (config.getMenuHeaderLink() != null && !config.getMenuHeaderLink().equals("")) {
				headerImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						
						if (ListMenu.this.config.getMenuHeaderLink().startsWith("youtube:")) {
							
							String[] separated = ListMenu.this.config.getMenuHeaderLink().split(":");
							
		                	final String url = "ytv://" + separated[1];
		                    Intent lVideoIntent = new Intent(null, Uri.parse(url), ListMenu.this, OpenYouTubePlayerActivity.class);
		                    startActivity(lVideoIntent);
							
						} else {
							
							// Any other link opens in the in-app browser under the html_url key.
							Intent i = new Intent(ListMenu.this, WebBrowserView.class);
							Bundle bundle = new Bundle();
							bundle.putString("html_url", ListMenu.this.config.getMenuHeaderLink());
							i.putExtras(bundle);
							startActivity(i);
							
						}
					}
				});
			}
			
		}
		
		//if the home gallery has images, load them and the image adapter
		if (config.getHomeGallery() != null) {

			// The gallery is built when either the regular image list is non-empty or, on a big
			// screen, the big-screen list is non-empty.
			if ((config.getHomeGallery().getImages() != null && config.getHomeGallery().getImages().size() > 0) || (appState.getIsBigScreen() && config.getHomeGallery().getImagesiPhone5() != null && config.getHomeGallery().getImagesiPhone5().size() > 0)) {

				// Starts in slideshow mode on page 0.
				isPager = false;
				actualPage = 0;
				
	        	mImagePager = (InfiniteViewPager)findViewById(R.id.infinite_viewpager);
				mSlide = (ViewFlipper)findViewById(R.id.slide);
				
				if (config.getHomeGallery().getImages() != null && config.getHomeGallery().getImages().size() > 0) {
					images = config.getHomeGallery().getImages();
					links = config.getHomeGallery().getLinks();
				}
				
				// On a big screen, the big-screen images and their links replace the regular ones
				// when present.
				if (appState.getIsBigScreen() && config.getHomeGallery().getImagesiPhone5() != null && config.getHomeGallery().getImagesiPhone5().size() > 0) {
					images = config.getHomeGallery().getImagesiPhone5();
					links = config.getHomeGallery().getLinksiPhone5();
				}
				
				// Hidden by default; only the slideshow style below makes it visible again, so
				// other styles show just the pager.
				mSlide.setVisibility(View.GONE);
				
				mImageAdapter = new ImageAdapter(0,images,links,this);
				
				mImagePager.setAdapter(mImageAdapter);
				
				// With interaction disabled, the pager consumes every touch, so it cannot be
				// swiped.
				if (config.getHomeGallery().getDisableUserInteractive().equals("1")) {
					mImagePager.setOnTouchListener(new OnTouch());
				}

				
				if (config.getHomeGallery().getStyle().equals("slideshow")) {
					mSlide.setVisibility(View.VISIBLE);
					mImagePager.setVisibility(View.GONE);
					// These callbacks keep the slideshow in step with the pager while the user
					// drags it.
					mImagePager.setOnInfinitePageChangeListener(new InfiniteViewPager.OnInfinitePageChangeListener() {
	
						@Override
						public void onPageScrolled(Object indicator,
								float positionOffset, int positionOffsetPixels) {
						}
	
						@Override
						public void onPageSelected(Object indicator) {
							// The indicator is an Integer page index, which also serves as the
							// slideshow's child index.
							actualPage = (Integer) indicator;
	
							// Animations are removed so the slideshow jumps straight to the
							// selected image, then installed again for the automatic flips.
							mSlide.setOutAnimation(null);
							mSlide.setInAnimation(null);
							
							mSlide.setDisplayedChild(actualPage);
							
							mSlide.setInAnimation(ListMenu.this, inAnimation);
							mSlide.setOutAnimation(ListMenu.this, outAnimation);
								
						}
						
						@Override
						public void onPageScrollStateChanged(int state) {
	
							// pager is idle again: return to the slideshow
							if(state == InfiniteViewPager.SCROLL_STATE_IDLE){
								
								// When dragging stops, the slideshow takes over again from the
								// page now shown. Flipping resumes if there is more than one
								// image, and the next touch switches back to the pager.
								mSlide.setVisibility(View.VISIBLE);

								mSlide.setOutAnimation(null);
								mSlide.setInAnimation(null);
								
								if (ListMenu.this.images.size() > 1) {
									mSlide.startFlipping();
								}
								
								mSlide.setInAnimation(ListMenu.this, inAnimation);
								mSlide.setOutAnimation(ListMenu.this, outAnimation);
								
								mImagePager.setVisibility(View.GONE);
								
								isPager = false;
							}
							
						}
	
					});
				
	
					if (!config.getHomeGallery().getDisableUserInteractive().equals("1")) {
						// The first touch of a drag switches to pager mode: flipping stops, the
						// pager jumps to the image the slideshow shows, and the slideshow becomes
						// invisible. Every event, including that first one, is then passed to the
						// pager.
						mSlide.setOnTouchListener(new View.OnTouchListener() {
										@Override
										public boolean onTouch(View v, MotionEvent event) {
											if (!isPager) {
												isPager = true;
	
												if (images.size() > 1) {
													mSlide.stopFlipping();
												}
												
												mImagePager.setCurrentIndicator(mSlide.getDisplayedChild());
												mImagePager.setVisibility(View.VISIBLE);
												mSlide.setVisibility(View.INVISIBLE);
												
											}
								
											mImagePager.dispatchTouchEvent(event);
								
											// Consuming the event keeps the slideshow from
											// handling the gesture itself.
											return true;
										}
									});
					}
					
					for (final String imgName: images) {
						
						// Slideshow URLs ask the image renderer for the display's width; with a
						// width of 720 the path is w720/ followed by the user id, a slash, the app
						// id and the image name.
						String imgURL = config.getImageRender()+"w"+appState.getDisplayWidth()+"/"+config.getUserID()+"/"+config.getAppID()+imgName;
						
						ImageView iv = new ImageView(this);
						
						// Views are added in the order of images, keeping child indices equal to
						// pager pages.
						mSlide.addView(iv);
						
						UrlImageViewHelper.setUrlDrawable(iv, imgURL, R.drawable.pixel,
								new UrlImageViewCallback() {
									@Override
									public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url,
											boolean loadedFromCache) {
										
										// The scale type is applied after loading: "fit_xy"
										// stretches, "center_crop" fills and crops, and any other
										// value centers the image unscaled.
										if (config.getHomeGallery().getAndroidImagePosition().equals("fit_xy")) {
											imageView.setScaleType(ImageView.ScaleType.FIT_XY);
										} else if (config.getHomeGallery().getAndroidImagePosition().equals("center_crop")) {
											imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
										} else {
											imageView.setScaleType(ImageView.ScaleType.CENTER);
										}

									}
						});
						
					}
	
					// Fade in/out is the default transition, with 2000 ms allowed for it; the four
					// move-in types use push animations with 500 ms.
					inAnimation = R.anim.fadein;
					outAnimation = R.anim.fadeout;
					
					int animationTime = 2000;
					String transitionType = config.getHomeGallery().getTransitionType();
	
					if (transitionType.equals("moveInFromTop")) {
						inAnimation = R.anim.push_down_in;
						outAnimation = R.anim.push_down_out;
						animationTime = 500;
					} else if (transitionType.equals("moveInFromBottom")) {
	
						inAnimation = R.anim.push_up_in;
						outAnimation = R.anim.push_up_out;
						animationTime = 500;
					} else if (transitionType.equals("moveInFromRight")) {
						inAnimation = R.anim.push_left_in;
						outAnimation = R.anim.push_left_out;
						animationTime = 500;
					} else if (transitionType.equals("moveInFromLeft")) {
						inAnimation = R.anim.push_right_in;
						outAnimation = R.anim.push_right_out;
						animationTime = 500;
					}
					
					
					mSlide.setInAnimation(this, inAnimation);
					mSlide.setOutAnimation(this, outAnimation);
					
					// The flip interval adds the transition time to the configured pause in
					// seconds: "3" with a move-in transition gives 3*1000+500 = 3500 ms, and with
					// the fade it gives 5000 ms.
					mSlide.setFlipInterval( Integer.parseInt(config.getHomeGallery().getTransitionTime()) * 1000 + animationTime);
	
					// A single image is never flipped.
					if (images.size() > 1) {
						mSlide.startFlipping();
					}
								
				}
					
			}
			
		}
		
		// Update checks run only in a final build and only when the configuration enables the
		// checker.
		if (MainConfig.FINAL_APP && appState.getWs().getConfig().getUpdateCheckerEnabled().equals("1")) {
			//Update Checker
			new UpdateChecker(this);
			
			UpdateChecker.setSuccessfulChecksRequired(7);
			UpdateChecker.start();
		}
		
    }
    
	/**
	 * Forwards footer touches to the gallery view of the configured style, unless interaction is
	 * disabled or no gallery is configured. The null checks are needed because both views are
	 * looked up only when the gallery has images. It always consumes the event.
	 */
	private class OnTouchFooter implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			if (config.getHomeGallery() != null && !config.getHomeGallery().getDisableUserInteractive().equals("1")) {
				
				if (config.getHomeGallery().getStyle().equals("slideshow")) {
					if (mSlide != null)
						mSlide.dispatchTouchEvent(event);
					
				} else {
					if (mImagePager != null)
						mImagePager.dispatchTouchEvent(event);
				}
				
			}

			return true;
		}
	}
	
	/**
	 * Consumes every touch without acting on it; it is set on the pager when the gallery disables
	 * user interaction.
	 */
	private class OnTouch implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			return true;
		}
	}
    
	/**
	 * Builds the plain styled row adapter for a list of {name, icon} arrays.
	 */
	protected ArrayAdapter<String[]> createListAdapter(ArrayList<String[]> sections) {
        return new MyListAdapter(this, sections);
    }
	
	/**
	 * Row adapter that styles each row from the menu settings; the values are computed once in the
	 * constructor and reused by getView.
	 */
	private static class MyListAdapter extends ArrayAdapter<String[]> {

        private Context mContext;
        private MainConfig appState;
        private JSONConfig config;
        private int opacity;
        private String oddBackColor;
        private String evenBackColor;
        private int fontSize;
        private int rowWidth;
        private int rowHeight;
        private String fontFace;
        private Typeface tf;
        private String fontColor;
        private int borderOpacity;
        private String borderColor;
        
        public MyListAdapter(Context context, ArrayList<String[]> items) {
            super(items);
            this.mContext = context;
            
            appState = ((MainConfig)mContext.getApplicationContext());
            config = appState.getWs().getConfig();
            
            // An opacity from 0.0 to 1.0 becomes an alpha byte, written as two hex digits in front
            // of the color. For 0.5 the value is 127, 127 | 0x100 is "17f", and the substring
            // drops the "1" to leave "7f", so "FFFFFF" becomes "#7fFFFFFF". OR-ing with 0x100
            // keeps the leading zero, so 0.0 gives "00".
            opacity = (int)(Float.valueOf(config.getMenuRowOpacity()) * 255);
            oddBackColor = "#" + Integer.toHexString(opacity | 0x100).substring(1) + config.getMenuRowOddColor();
            evenBackColor = "#" + Integer.toHexString(opacity | 0x100).substring(1) + config.getMenuRowEvenColor();
            
            // The font size is truncated to whole units: "14.8" gives 14.
            fontSize = (int)(Float.valueOf(config.getMenuFontSize()) * 1);
            
            rowWidth = Utils.getRelativeWidth(appState, Integer.parseInt(config.getMenuRowWidth()), 1);
            
            rowHeight = Utils.getRelativeHeight(appState, Integer.parseInt(config.getMenuRowHeight()), 1);
            
            fontFace = config.getMenuFont();
            
            borderOpacity = (int)(Float.valueOf(config.getMenuRowBorderOpacity()) * 255);
            borderColor = "#" + Integer.toHexString(borderOpacity | 0x100).substring(1) + config.getMenuRowBorderColor();
            
         	
    		try {
				
    			// Falls back to Verdana when the configured font has no .ttf file in assets/fonts;
    			// if the folder cannot be listed, the configured name is kept.
    			List<String> fontFiles = Arrays.asList(mContext.getAssets().list("fonts"));
    			
    			if (!fontFiles.contains(fontFace+".ttf"))
    				fontFace = "Verdana";
    			
			} catch (IOException e) {
				e.printStackTrace();
			}
    		
            tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/"+fontFace+".ttf");
            
            fontColor = "#" + config.getMenuFontColor();
            
        }

       @Override
       public long getItemId(int position) {
           // Ids come from the row array's hash code; arrays do not override hashCode, so this is
           // the array's identity hash.
           return getItem(position).hashCode();
       }

       @Override
       public View getView(int position, View convertView, ViewGroup parent) {
    	   	// Reuses a recycled row when the list offers one and inflates a new row otherwise.
    	   	View rowView = convertView;
	    	RelativeLayout rowContainer;
            if (rowView == null) {
                
            	LayoutInflater inflater = LayoutInflater.from(mContext);
                
            	rowView = inflater.inflate(R.layout.list_menu_row, parent, false);
            }
            
    	    TextView tv = (TextView) rowView.findViewById(R.id.label);
    	    ImageView imageView = (ImageView) rowView.findViewById(R.id.logo);
    	    
    	    // Even positions get the odd color because position 0 is the first row.
    	    if (position % 2 == 0) {
    	    	rowView.setBackgroundColor(Color.parseColor(oddBackColor));
    	    } else {
    	    	rowView.setBackgroundColor(Color.parseColor(evenBackColor));
    	    }
    	    
            LinearLayout border = (LinearLayout) rowView.findViewById(R.id.border);
            
        	// The row's border drawable gets a one-pixel stroke in the border color, including its
        	// opacity.
        	GradientDrawable bgShape = (GradientDrawable)border.getBackground();
        	bgShape.setStroke(1, Color.parseColor(borderColor));
    	    
    	    rowContainer = (RelativeLayout)rowView.findViewById(R.id.row_container);
            
	        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
	        		rowWidth,
	        		rowHeight);
	        rowContainer.setLayoutParams(parms);    
            
            tv.setText(getItem(position)[0]);
            
            //set the font size
            tv.setTextSize(fontSize);
            tv.setTypeface(tf);
            //set the font color
            tv.setTextColor(Color.parseColor(fontColor));
            
            // A value of "0" hides the label.
            if (config.getShowMenuLabel().equals("0")) {
                tv.setVisibility(View.GONE);
            }
            
            // "0" aligns labels left, "1" centers them, and any other value aligns them right; all
            // of them stay vertically centered.
            if (config.getMenuLabelsAlign().equals("0")) {
                tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            } else if (config.getMenuLabelsAlign().equals("1")) {
                tv.setGravity(Gravity.CENTER);
            } else {
                tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            }
            
            if (config.getShowMenuIcon().equals("1")) {
            	// The icon is loaded from a local file for the URL built from the row's icon name
            	// and position.
            	imageView.setImageDrawable(Utils.loadDrawableFromFile(mContext, appState, Utils.makeImageURL(appState, getItem(position)[1], 0, position)));
            } else {
                imageView.setVisibility(View.GONE);
            }

            return rowView;
        }

    }
	
    public void performUrlAction(final int index) {
    	
    	if (links != null) {
    		String url = links.get(index);
    		
    		if (!url.equals("") && url.toLowerCase().startsWith("mobileapp://")) {
    			
    			Uri uri = Uri.parse(url);
    			
    			// Host names are compared exactly, unlike the case-insensitive scheme check above,
    			// and any other host does nothing.
    			if (uri.getHost().equals("opensection")) {
    				
    				String sectionID = uri.getQueryParameter("sectionID");
    				
    				Intent intent = new Intent(this, ModuleLauncher.class);
                    // The section id is turned into a list position, the same key the menu rows
                    // use.
                    intent.putExtra("section_pos", appState.getSectionPos(sectionID));
                    startActivity(intent);
    				
    			} else if (uri.getHost().equals("opencontent")) {
    				
    				String contentID = uri.getQueryParameter("contentID");
    				
    				Intent intent = new Intent(this, ContentLauncher.class);
                    intent.putExtra("contentID", contentID);
                    startActivity(intent);
    				
    			} else if (uri.getHost().equals("navigate.push")) {
    				
    				String page = uri.getQueryParameter("page");
    				
                    Intent i = new Intent(this, WebBrowserView.class);
                    
                    Bundle bundle = new Bundle();
                    bundle.putString("html_url", page);
                    i.putExtras(bundle);
                    
                    startActivity(i);
    				
    			}
    			
    		}
    	}

    }
    
    /**
     * Looks up the player view on first use, then sets it up to force playback of the given song
     * index; togglePlayer is called last, after that setup.
     */
    public void startFlyPlayer(int curSong) {
    	if (flmp == null) {
    		flmp = (FlyMediaPlayerView)findViewById(R.id.fly_player_view);
    	}
    	
    	flmp.initPlayer();
    	flmp.setForcePlay(true);
    	flmp.setCurrentSongIndex(curSong);
    	flmp.togglePlayer();
    }
    
    /**
     * Shows the player in minified form only when a radio section was started before and the view
     * has not been set up yet on this screen.
     */
    public void showFlyPlayer() {
    	if (appState.getMpSection() != -1) {
    		if (flmp == null) {
    			flmp = (FlyMediaPlayerView)findViewById(R.id.fly_player_view);
    			flmp.initPlayer();
    			flmp.showMinifiedPlayer();
    		}
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
        // Resets the row animation wrapper chosen in onCreate so the rows animate in again each
        // time the screen returns.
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
    	
    	// Reloads the configuration in the background when the app has come back from the
    	// background.
    	if (appState.wasInBackground) {
        	new AsyncConfRetrieve(this).execute();
    	}
    	
    	// Pairs with startActivityTransitionTimer in onPause.
    	appState.stopActivityTransitionTimer();
    	
    	// A player that was visible before onPause is shown again without starting playback; if no
    	// player exists yet, showFlyPlayer may create one.
    	if (flmp == null) {
    		showFlyPlayer();
    	} else if (flmpShown) {
    		flmp.setAutoPlay(false);
    		flmp.showPlayer();
    	}
    }
    
    @Override
    public void onPause() {
       super.onPause();
       // Started here and stopped in the next onResume.
       appState.startActivityTransitionTimer();
       
       if (flmp != null) {
    	   // Visibility is recorded before the player is hidden, so onResume knows whether to show
    	   // it again.
    	   flmpShown = flmp.isShown();
    	   flmp.hidePlayer();
       }
    }
    
}
