/*
 * Builds the home screen: a paged grid menu whose page size and height come from the configured
 * menu type, with an optional footer image, header image, home image gallery and floating media
 * player. onCreate reads the shared MainConfig and its JSONConfig once and wires up every view.
 * The listeners it installs read fields it sets, such as mCount, footerImageWidth, images, links
 * and the animation ids, when they fire. Menu page scrolls move the footer, and touches on the
 * footer are forwarded to the gallery. launchClick and performUrlAction map the visible gallery
 * image to its link and turn that link into an activity start. onPause and onResume save and
 * restore the player's visibility and drive the app's transition timer.
 */
package com.rallalia.mobappcreator.GridMenu;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.ContentLauncher;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.WebBrowserView;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_56674_83124.R;
import com.rampo.updatechecker.UpdateChecker;
import com.thehayro.view.InfinitePagerAdapter;
import com.thehayro.view.InfiniteViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class GridMenuActivity extends FragmentActivity {
	private MenuFragmentAdapter mAdapter;
	private ViewPager mPager;
	/**
	 * Gallery pager; in slideshow style it stays hidden except while the user is dragging through
	 * images.
	 */
	private InfiniteViewPager mImagePager;
	private InfinitePagerAdapter mImageAdapter;
	private MainConfig appState;
	/**
	 * Auto-flipping gallery for slideshow style; its children are added in the order of images, so
	 * its displayed child index is also a link index.
	 */
	private ViewFlipper mSlide;
	/**
	 * actualPage mirrors the pager's selected image; inAnimation and outAnimation hold anim
	 * resource ids that are put back on mSlide after each unanimated jump.
	 */
	private int actualPage,inAnimation,outAnimation;
	private int items_per_page;
	public ImageView headerImage;
	private ArrayList<String> images;
	private ArrayList<String> links;
	/**
	 * True while touches have handed the slideshow over to mImagePager; reset when the pager goes
	 * idle.
	 */
	private boolean isPager;
	private Drawable menuBackgroundDraw;
	private HorizontalScrollView footer;
	private Drawable footerDraw;
	private FlyMediaPlayerView flmp;
	/**
	 * Whether the player was visible at the last onPause, so onResume can show it again.
	 */
	private boolean flmpShown;
	private JSONConfig config;
	/**
	 * Footer bitmap width after scaling to the screen, used for the parallax factor.
	 */
	private int footerImageWidth;
	/**
	 * Number of menu pages, never below 1.
	 */
	private int mCount;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        appState = Utils.getAppConfig(this);
		config = appState.getWs().getConfig();
        //set background
        menuBackgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(),appState, -1);
		// The config colour is a hex string without '#', so the prefix is added before parsing.
		Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#" + config.getBackgroundColor()));
		getWindow().setBackgroundDrawable(bgDrawColor);
        setContentView(R.layout.gridmenu);    
        ImageView bg_img = (ImageView) this.findViewById(R.id.bg_img);
    	bg_img.setImageDrawable(menuBackgroundDraw);
    	bg_img.setVisibility(View.VISIBLE);
    	
        String menuType = config.getMenuType();
        int rows = 1;
        // Menu type codes matched by none of the branches keep the defaults of 3 items and 1 row.
        items_per_page = 3;

        // Each menu type code fixes how many sections fit on one grid page; several codes share a
        // capacity.
        if ( menuType.equals("2") || menuType.equals("10") ) { // values are menu style ids
            items_per_page = 6;
        } else if (menuType.equals("3")) {
            items_per_page = 9;
        } else if ( menuType.equals("5") || menuType.equals("14") ) {
        	items_per_page = 12;
        } else if ( menuType.equals("8") || menuType.equals("21") ) {
        	items_per_page = 2;
        } else if ( menuType.equals("9") || menuType.equals("12") || menuType.equals("23")) {
        	items_per_page = 4;
        } else if ( menuType.equals("11") || menuType.equals("13") ) {
        	items_per_page = 8;
        } else if (menuType.equals("15")) {
        	items_per_page = 16;	
        } else if (menuType.equals("16")) {
        	items_per_page = 5;	
        } else if (menuType.equals("17")) {
        	items_per_page = 10;	
        } else if (menuType.equals("18")) {
        	items_per_page = 15;	
        } else if (menuType.equals("19")) {
        	items_per_page = 20;	
        } else if (menuType.equals("20")) {
        	items_per_page = 1;	
        }

        // Row count is decided separately from capacity and only sets the grid height; code 22,
        // for example, gets 3 rows but keeps the default 3 items.
        if ( menuType.equals("2") || menuType.equals("9") || menuType.equals("13") || menuType.equals("17") || menuType.equals("21")) {
            rows = 2;
        } else if ( menuType.equals("3") || menuType.equals("10") || menuType.equals("14") || menuType.equals("18")  || menuType.equals("22")) {
            rows = 3;
        } else if ( menuType.equals("5") || menuType.equals("11") || menuType.equals("15") || menuType.equals("19") || menuType.equals("23")) {
        	rows = 4;
        }

        int sections_size = appState.getWs().getMenuSectionsSize();
        // Page count is the ceiling of sections over capacity: 14 sections at 6 per page give 2
        // full pages, and the remainder of 2 adds a third.
        mCount = sections_size / items_per_page;
        
        int rem = sections_size % items_per_page;
        if(rem > 0)
        	mCount++;
        
        // With no sections the adapter is still given one page.
        if(mCount == 0)
        	mCount = 1;
        
        mAdapter = new MenuFragmentAdapter(this.getSupportFragmentManager(), sections_size,items_per_page, mCount);
        
        LinearLayout lPager = (LinearLayout) findViewById(R.id.gridpager_container);
        // Height is 105 units per row plus 20, passed through getRelativeHeight; 3 rows give 335
        // before scaling.
        int grid_height = Utils.getRelativeHeight(appState,105 * rows + 20, 1);
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, grid_height);
        lPager.setLayoutParams(parms);
        
        mPager = (ViewPager)findViewById(R.id.gridpager);
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        footer = (HorizontalScrollView) findViewById(R.id.footer_canvas);
        ImageView footerImage = (ImageView) findViewById(R.id.footer_img);
        mPager.setAdapter(mAdapter);
        //if the page count is >1 then set the viewpager
        
        if( mCount > 1 )
        {
        	indicator.setViewPager(mPager);
            indicator.setSnap(true);
            // Opacity is a 0..1 fraction turned into a two-digit alpha byte: OR-ing 0x100 forces
            // three hex digits and substring(1) drops the leading 1. So 0.5 gives 127, then 0x17f,
            // then '7f', and 1.0 gives 'ff'. That alpha is prefixed to the normal and selected
            // colours.
            if(config.getMenuPageControl() != null)
            {
	          //convert opacity to correct value
	            	indicator.setStrokeColor(Color.parseColor("#" + Integer.toHexString(   ((int) (Float.parseFloat(config.getMenuPageControl().getOpacity()) * 255) ) | 0x100 ).substring(1) + config.getMenuPageControl().getNormal()) );
	            	// Fill colour uses the same alpha with the selected colour.
	            	indicator.setFillColor(Color.parseColor("#" + Integer.toHexString(   ((int) (Float.parseFloat(config.getMenuPageControl().getOpacity()) * 255) ) | 0x100).substring(1) + config.getMenuPageControl().getSelected()) );
            }
        }

        // The footer image is loaded synchronously, and its width is converted to a
        // screen-relative width before the bitmap is rescaled.
        if(  config.getMenuFooterImage() != null  && !(config.getMenuFooterImage().equals("")) )
        {
            footerDraw = Utils.loadDrawableFromFile(getApplicationContext(),appState, Utils.makeImageURL(appState, config.getMenuFooterImage(), 1, -1, 5000));
            footerImageWidth = Utils.getRelativeWidth(appState,footerDraw.getIntrinsicWidth());
            // The cast requires a bitmap-backed drawable; the bitmap is then resized to the
            // relative width and height.
            Bitmap bitmap = ((BitmapDrawable)footerDraw).getBitmap();
            if(bitmap != null)
            {
       		 bitmap = Bitmap.createScaledBitmap(bitmap, footerImageWidth, Utils.getRelativeHeight(appState,footerDraw.getIntrinsicHeight()), true);
            }
          
            // When the scaled footer is taller than the screen, only its bottom slice of screen
            // height is kept: a 1200-high bitmap on an 800-high display is cropped from y=400.
            if((bitmap != null) && (Utils.getRelativeHeight(appState,footerDraw.getIntrinsicHeight()) > appState.getDisplayHeight()))
            {
          	  Bitmap croppedBitmap = Bitmap.createBitmap(bitmap,0,bitmap.getHeight() - appState.getDisplayHeight(),bitmap.getWidth(),appState.getDisplayHeight());
          	  if(croppedBitmap != null)
          		  footerImage.setImageBitmap(croppedBitmap);
            }
            else if(bitmap != null)
          	  footerImage.setImageBitmap(bitmap);
            
            // Footer touches are forwarded to the gallery, so dragging on the footer drives the
            // gallery.
            footer.setOnTouchListener(new OnTouchFooter());
            // Menu page scrolling drives the footer position; the listener is set on the indicator
            // rather than on mPager.
            indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	          	 @Override
	          	  public void onPageSelected(int position) {
	          	   
	          	  }   
		          	 @Override
		          	  public void onPageScrolled(int pos, float posOffSet, int posOffsetPx) {
		          		 if(!config.getMenuFooterType().equals(""))
		          		 {
			          		 // In scroll mode the footer moves one display width per page plus the
			          		 // current pixel offset, so it tracks the pager exactly.
			          		 if(config.getMenuFooterType().equals("scroll"))
			          		 {
			          			 footer.scrollTo(appState.getDisplayWidth() * pos + posOffsetPx, 0);
			          		 }
			          		 else if(config.getMenuFooterType().equals("parallax"))
			          		 {
		          		          // Parallax spreads the footer's extra width over the page range.
		          		          // With a 960-wide footer, a 480-wide display and 3 pages, the
		          		          // factor is 480/960 = 0.5. Page 1 then scrolls to 240 and page 2
		          		          // to 480, where the footer's right edge meets the screen's.
		          		          float factor = (float)(footerImageWidth - appState.getDisplayWidth())/(appState.getDisplayWidth() * (mCount - 1));
		                          int newPos = (int) ((appState.getDisplayWidth() * pos + posOffsetPx) * factor);
		          		          footer.scrollTo(newPos, 0); 
			          		 }
		          		 }
		          	  }
		          	 @Override
		          	  public void onPageScrollStateChanged(int state) {
		          	 
		          	  }
	    });
	   }
        
        // tempImage is an off-screen ImageView used only to fetch the header once and read its
        // natural width before the real request into headerImage.
        if(config.getMenuHeaderImage() != null  && !(config.getMenuHeaderImage().equals("")) )
        {
		   headerImage = (ImageView) findViewById(R.id.menu_header_img);
		   ImageView tempImage = new ImageView(this);
		   UrlImageViewHelper.setUrlDrawable(tempImage, Utils.makeImageURL(appState, config.getMenuHeaderImage(), 1, -1, 5000), R.drawable.pixel,new UrlImageViewCallback() {
			   @Override
			   public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
				   if(loadedBitmap != null)
				   {
				      int finalWidth = loadedBitmap.getWidth();
				      // A 640-wide image that would grow on this screen is requested again at the
				      // relative width. It is then scaled to that width with its aspect ratio
				      // kept: scaleFactor is the relative width over the actual width, applied to
				      // the height.
				      if(finalWidth == 640 && Utils.getRelativeWidth(appState,finalWidth ) > finalWidth)
				      {
						  UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, config.getMenuHeaderImage(), 1, -1, Utils.getRelativeWidth(appState,finalWidth)), R.drawable.pixel,new UrlImageViewCallback() {
							   @Override
							   public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
								   if(loadedBitmap != null)
								   {
								      int finalHeight = loadedBitmap.getHeight();   
								      int finalWidth = loadedBitmap.getWidth();
								      float scaleFactor = (float) Utils.getRelativeWidth(appState, finalWidth) / finalWidth;
								      int newHeight = (int) (finalHeight * scaleFactor);
								      Bitmap bitmap = Bitmap.createScaledBitmap(loadedBitmap, Utils.getRelativeWidth(appState,finalWidth), newHeight, true);
								      if(bitmap != null)
								    	  headerImage.setImageBitmap(bitmap);
								   }
							   }
						  }); 
				      }
				      else if(Utils.getRelativeWidth(appState,finalWidth ) > finalWidth)
				      {
						  // Other widths that would grow are requested with 5000 as the last
						  // argument, as the footer is, then scaled the same way.
						  UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, config.getMenuHeaderImage(), 1, -1, 5000), R.drawable.pixel,new UrlImageViewCallback() {
							   @Override
							   public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
								   if(loadedBitmap != null)
								   {
								      int finalHeight = loadedBitmap.getHeight();   
								      int finalWidth = loadedBitmap.getWidth();
								      float scaleFactor = (float) Utils.getRelativeWidth(appState, finalWidth) / finalWidth;
								      int newHeight = (int) (finalHeight * scaleFactor);
								      Bitmap bitmap = Bitmap.createScaledBitmap(loadedBitmap, Utils.getRelativeWidth(appState,finalWidth), newHeight, true);
								      if(bitmap != null)
								    	  headerImage.setImageBitmap(bitmap);
								   }
							   }
						  }); 
				      }
				      else
	                UrlImageViewHelper.setUrlDrawable(headerImage, Utils.makeImageURL(appState, config.getMenuHeaderImage(), 1, -1, Utils.getRelativeWidth(appState,finalWidth)), R.drawable.pixel);
	                
	                // This runs only after the probe load returns a bitmap. Whichever branch loads
	                // the header, it gets wrap-content size at the configured X/Y offsets,
	                // converted to screen-relative margins.
	                LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
	                parms.setMargins(Utils.getRelativeXPosition(appState,config.getMenuHeaderImagePositionX()), Utils.getRelativeYPosition(appState,config.getMenuHeaderImagePositionY()), 0, 0);
	                headerImage.setLayoutParams(parms);
				   }
			   }
		   });
		   
		   // Tapping the header opens its link if one is configured; the link is read again on
		   // each click.
		   if(config.getMenuHeaderLink() != null  && !(config.getMenuHeaderLink().equals(""))) 
		   {
			headerImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A 'youtube:' link passes the text between the first and second colon to the
					// YouTube player as a ytv URL. Any other link opens in the in-app browser as
					// html_url.
					if (config.getMenuHeaderLink().startsWith("youtube:")) 
			         { 
	                     String[] separated = config.getMenuHeaderLink().split(":"); 
	                     String url = "ytv://" + separated[1]; 
	                     Intent lVideoIntent = new Intent(null, Uri.parse(url), GridMenuActivity.this, OpenYouTubePlayerActivity.class); 
	                     startActivity(lVideoIntent); 
	                 }
					else
					{
						Intent i = new Intent(GridMenuActivity.this, WebBrowserView.class);
                     	Bundle bundle = new Bundle();
                     	bundle.putString("html_url", config.getMenuHeaderLink()); 
                     	i.putExtras(bundle);
                     	startActivity(i);
					}
				}
				
			});
		   }
        }
           
    // The gallery is set up when either image list has entries; the second list counts only on big
    // screens.
    if (config.getHomeGallery() != null && 
    	((config.getHomeGallery().getImages() != null && config.getHomeGallery().getImages().size() > 0) || ((appState.getIsBigScreen()) && (config.getHomeGallery().getImagesiPhone5() != null && config.getHomeGallery().getImagesiPhone5().size() > 0)))) {
        isPager = false;
        actualPage = 0;

        // Home Screen Images
        mImagePager = (InfiniteViewPager) this.findViewById(R.id.infinite_viewpager);

        mSlide = (ViewFlipper) this.findViewById(R.id.slide);
        // The big-screen lists are read second, so they override the standard ones when both
        // apply. Links always come from the same list as images, so indexes line up.
        if ( config.getHomeGallery().getImages() != null && config.getHomeGallery().getImages().size() > 0 ) {
        	images = config.getHomeGallery().getImages();
        	links = config.getHomeGallery().getLinks();
        }
        
        if ( appState.getIsBigScreen() && config.getHomeGallery().getImagesiPhone5() != null && config.getHomeGallery().getImagesiPhone5().size() > 0 ) {
            images = config.getHomeGallery().getImagesiPhone5();
            links = config.getHomeGallery().getLinksiPhone5();
        }
        
        // The pager is the default view; the flipper is shown only in slideshow style.
        mSlide.setVisibility(View.GONE);
        
        mImageAdapter = new ImageAdapter(0, images,links, this); 
        mImagePager.setAdapter(mImageAdapter);
        // With user interaction disabled, OnTouch consumes every touch so the pager cannot be
        // swiped.
        if(config.getHomeGallery().getDisableUserInteractive().equals("1")) {
        	mImagePager.setOnTouchListener(new OnTouch());
        }
        if (config.getHomeGallery().getStyle().equals("slideshow")) {
            mSlide.setVisibility(View.VISIBLE);
            mImagePager.setVisibility(View.GONE);

            // Keeps the flipper on the same image as the pager. Animations are removed around
            // setDisplayedChild so the jump is instant, then the stored ones are put back.
            mImagePager.setOnInfinitePageChangeListener(new InfiniteViewPager.OnInfinitePageChangeListener() {
                  @Override
                  public void onPageSelected(Object indicator) {
                    actualPage = (Integer) indicator;

                    mSlide.setOutAnimation(null);
                    mSlide.setInAnimation(null);
                    mSlide.setDisplayedChild(actualPage);
                    mSlide.setInAnimation(GridMenuActivity.this, inAnimation);
                    mSlide.setOutAnimation(GridMenuActivity.this, outAnimation);
                  }

                  @Override
                  public void onPageScrolled(Object indicator, float positionOffset, int positionOffsetPixels) {

                  }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // When the pager settles, control returns to the flipper, which resumes
                    // auto-flipping if there is more than one image.
                    if ( state == ViewPager.SCROLL_STATE_IDLE ) {
                        mSlide.setVisibility(View.VISIBLE);
                        mSlide.setOutAnimation(null);
                        mSlide.setInAnimation(null);

                        if ( images.size() > 1 ) {
                            mSlide.startFlipping(); 
                        }
                        mSlide.setInAnimation(GridMenuActivity.this, inAnimation);
                        mSlide.setOutAnimation(GridMenuActivity.this, outAnimation);
                        mImagePager.setVisibility(View.GONE);
                        isPager = false;
                    }
                }
            });
            if(!config.getHomeGallery().getDisableUserInteractive().equals("1")) {
            // The first touch on the slideshow hands control to the pager: it stops the flipper
            // and aligns the pager to the flipper's image. This and later events are forwarded to
            // the pager and consumed until the pager goes idle.
            mSlide.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionevent) {
                  if ( !isPager ) {
                    isPager = true;
                    if ( images.size() > 1 ) {
                        mSlide.stopFlipping();
                    }
                    mImagePager.setCurrentIndicator(mSlide.getDisplayedChild());
                    mImagePager.setVisibility(View.VISIBLE);
                    mSlide.setVisibility(View.INVISIBLE);
                  }
                  mImagePager.dispatchTouchEvent(motionevent);
                  return true;
                }
            });
            }
            for (String imgName: images) {
              // Each slide URL joins the image render base, 'w' plus the display width, the user
              // id, the app id and the image name as given.
              String imgURL = config.getImageRender() + "w" + appState.getDisplayWidth() + "/" + config.getUserID() + "/" + config.getAppID() + imgName;
              ImageView iv = new ImageView(this);
              // Views are added in the order of images, keeping child index equal to image index.
              mSlide.addView(iv);
                UrlImageViewHelper.setUrlDrawable(iv, imgURL,R.drawable.pixel,new UrlImageViewCallback() {
                      @Override
                      public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                    	  // Scale type is chosen only after the load: fit_xy, center_crop, or
                    	  // center for any other value.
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

            // The default transition is a fade counted as 2000 ms, and each move transition counts
            // 500 ms; any other transitionType keeps the fade. The listeners above read these
            // fields when they fire, so assigning them here still reaches them.
            inAnimation = R.anim.fadein;
            outAnimation = R.anim.fadeout;
            int animationTime = 2000;

            String transitionType = config.getHomeGallery().getTransitionType();

            if ( transitionType.equals("moveInFromTop") ) {
              inAnimation = R.anim.push_down_in;
              outAnimation = R.anim.push_down_out;
              animationTime = 500;
            } else if ( transitionType.equals("moveInFromBottom") ) {
              inAnimation = R.anim.push_up_in;
              outAnimation = R.anim.push_up_out;
              animationTime = 500;
            } else if ( transitionType.equals("moveInFromRight") ) {
              inAnimation = R.anim.push_left_in;
              outAnimation = R.anim.push_left_out;
              animationTime = 500;
            } else if ( transitionType.equals("moveInFromLeft") ) {
              inAnimation = R.anim.push_right_in;
              outAnimation = R.anim.push_right_out;
              animationTime = 500;
            }

            mSlide.setInAnimation(this, inAnimation);
            mSlide.setOutAnimation(this, outAnimation);
            // Flip interval is the configured seconds plus the animation time: transitionTime '3'
            // with moveInFromLeft gives 3*1000+500 = 3500 ms.
            mSlide.setFlipInterval((Integer.parseInt(config.getHomeGallery().getTransitionTime()) * 1000) + animationTime);

            // A single image is shown without flipping.
            if ( images.size() > 1 ) {
              mSlide.startFlipping();
            }
        }
    }
    
    showFlyPlayer();
    
    // Only in final builds with the checker enabled is UpdateChecker built with this activity and
    // started, with 7 successful checks required.
    if (MainConfig.FINAL_APP) {
            if (appState.getWs().getConfig().getUpdateCheckerEnabled().equals("1")) {
                new UpdateChecker(this);
                UpdateChecker.setSuccessfulChecksRequired(7);
                UpdateChecker.start();
            }
    }
    }
    /**
     * Starts the floating player at a given song index. It looks the view up on first use, then
     * initializes it, forces playback, sets the index and toggles it, in that order.
     */
    public void startFlyPlayer(int curSong)
    {
    	
        if(flmp == null)
        {
        	flmp = (FlyMediaPlayerView) this.findViewById(R.id.fly_player_view);
        }
        
        flmp.initPlayer();
        flmp.setForcePlay(true);
        flmp.setCurrentSongIndex(curSong);
        flmp.togglePlayer();
    	
    }
    /**
     * Maps the visible gallery image to its index and performs its link. The slideshow reports its
     * displayed child. Otherwise the adapter's next indicator is one ahead, so 1 is subtracted,
     * with 0 wrapping to the last image: with 4 images, 0 gives 3 and 2 gives 1. With neither
     * view, index 0 is used.
     */
    public void launchClick() {
		int item_clicked = 0;
		if ( mSlide != null && config.getHomeGallery().getStyle().equals("slideshow") ) {
			item_clicked = mSlide.getDisplayedChild();
		} else if ( mImageAdapter != null ) {
			int next_indicator = (Integer) mImageAdapter.getNextIndicator();
			if ( next_indicator == 0 ) {
				item_clicked = images.size() - 1;
			} else {
				item_clicked = next_indicator - 1;
			}
		}
    	performUrlAction(item_clicked);
    }
	public void performUrlAction(int index) {
		if ( links != null ) {
		  Intent intent;
		  String url = links.get(index);
		  if ( !(url.equals("")) ) {
			if ( url.toLowerCase().startsWith("mobileapp://") ) {
				Uri uri = Uri.parse(url);
				if ( uri.getHost().equals("opensection") ) {
		          String sectionID = uri.getQueryParameter("sectionID");
		          intent = new Intent(this, ModuleLauncher.class);
		          intent.putExtra("section_pos",appState.getSectionPos(sectionID));
		          startActivity(intent);
		        } else if ( uri.getHost().equals("opencontent") ) {
		          String contentID = uri.getQueryParameter("contentID");
		          intent = new Intent(this, ContentLauncher.class);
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
	}
    
    /**
     * Forwards footer touches to the gallery view the style uses, unless the gallery is absent or
     * interaction is disabled. The touch is always consumed, so the footer's own scrolling does
     * not react to it.
     */
    private class OnTouchFooter implements View.OnTouchListener {
    	  @Override
    	  public boolean onTouch(View view, MotionEvent motionevent) {
    		if (config.getHomeGallery() != null && !config.getHomeGallery().getDisableUserInteractive().equals("1")) {
	    		if (config.getHomeGallery().getStyle().equals("slideshow")) {
	    			if( mSlide != null)
	    				mSlide.dispatchTouchEvent(motionevent);
	    		} else {
	    			if( mImagePager != null )
	    				mImagePager.dispatchTouchEvent(motionevent);
	  	    	}
    		}
    	    return true;
    	  }
    }
    
    /**
     * Consumes every touch without acting, blocking user swipes on the gallery pager.
     */
    private class OnTouch implements View.OnTouchListener {
  	  @Override
  	  public boolean onTouch(View view, MotionEvent motionevent) {
    	  return true;
  	  }
    }
    /**
     * Shows the minified player only when getMpSection() is not -1 and flmp has not been looked up
     * yet; once flmp is set, calls do nothing.
     */
    public void showFlyPlayer()
    {
        if(appState.getMpSection() != -1)
        {
        	if(flmp == null)
        	{
        		flmp = (FlyMediaPlayerView) this.findViewById(R.id.fly_player_view);
        		flmp.initPlayer();
        		flmp.showMinifiedPlayer();
        	}
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // On return from the background, an AsyncConfRetrieve task is started to fetch the
        // configuration again.
        if ( appState.wasInBackground ) {
        	new AsyncConfRetrieve(this).execute();
        }
        // Pairs with startActivityTransitionTimer in onPause.
        appState.stopActivityTransitionTimer();
        
        // Without a player view, showFlyPlayer may create one. Otherwise the player is shown
        // again, with autoplay off, only if it was visible at the last pause.
        if(flmp == null)
        	showFlyPlayer();
        else if(flmpShown) {
        	flmp.setAutoPlay(false);
        	flmp.showPlayer();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        appState.startActivityTransitionTimer();
        
        // Visibility is captured before hidePlayer so onResume knows whether to show it again.
        if(flmp != null) {
        	flmpShown = flmp.isShown();
        	flmp.hidePlayer();
        }
    }
}
