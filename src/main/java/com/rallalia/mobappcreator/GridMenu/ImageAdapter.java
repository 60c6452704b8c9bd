/*
 * Supplies the pages of an endlessly looping image carousel, where each page's indicator is an
 * index into the images list. instantiateItem inflates a page layout, builds the image URL from
 * config values and the display width, loads it asynchronously, sets the scale type from the home
 * gallery settings, and can attach a click that passes the current index to the hosting screen.
 * getNextIndicator and getPreviousIndicator wrap around both ends of the list, so paging has no
 * end. Indicators are saved and restored as decimal strings.
 */
package com.rallalia.mobappcreator.GridMenu;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.ListMenu.ListMenu;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_56674_83124.R;
import com.thehayro.view.InfinitePagerAdapter;

import java.util.ArrayList;

public class ImageAdapter extends InfinitePagerAdapter<Integer>{

    /**
     * Image path suffixes, one per page; an indicator is an index into this list, and its size
     * sets where paging wraps.
     */
    ArrayList<String> images;
    ArrayList<String> links;
    private Context mContext;
    private MainConfig appState;
    private JSONConfig config;
    
    
    public ImageAdapter(Integer initValue, ArrayList<String> images, ArrayList<String> links, Context c) {
        super(initValue);
        
        this.images = images;
        this.links = links;
        
        appState = Utils.getAppConfig(c);
        mContext=c;
        // The config supplies the image server base, the user and app IDs and the home gallery
        // options read by every page.
        config = appState.getWs().getConfig();
        
    }
    
    /* (non-Javadoc)
    * @see com.thehayro.view.InfinitePagerAdapter#instantiateItem(java.lang.Object)
    */
    
    @Override
    public ViewGroup instantiateItem(Integer indicator) {
        
        
        LinearLayout mLayout = (LinearLayout)((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.gridmenu_pager_layout, null);
        
        
        // Each image entry is appended right after the app ID with no separator, so the entry must
        // carry its own leading slash; with display width 720 and entry "/a.jpg" the URL is base +
        // "w720/" + userID + "/" + appID + "/a.jpg".
        String imgURL = config.getImageRender() + "w" + appState.getDisplayWidth() + "/" + config.getUserID() + "/" + config.getAppID() + images.get(indicator); 
        
        final ImageView iv = (ImageView) mLayout.findViewById(R.id.image_container);

        // The pixel drawable is shown until the download completes.
        UrlImageViewHelper.setUrlDrawable(iv, imgURL, R.drawable.pixel, new UrlImageViewCallback() {
            @Override
            public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                // When the image came from the network rather than the cache, the same URL is
                // requested a second time and the scale type is set in that second callback; a
                // cache hit sets the scale type straight away.
                if (!loadedFromCache) {
                    //not from cache yet: load the url again, then apply the scale
                    UrlImageViewHelper.setUrlDrawable(iv, url, R.drawable.pixel, new UrlImageViewCallback() {
                        @Override
                        public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                            //image position and scale
                            if (config.getHomeGallery().getAndroidImagePosition().equals("fit_xy")) { 
                                 imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            }
                            else if (config.getHomeGallery().getAndroidImagePosition().equals("center_crop")) {
                                 imageView.setScaleType(ImageView.ScaleType.CENTER_CROP); 
                            } else {
                                 // Any position value other than "fit_xy" or "center_crop" falls
                                 // back to CENTER.
                                 imageView.setScaleType(ImageView.ScaleType.CENTER);   
                            }
                        }
                    });
                } else {
                    //image position and scale (if loaded from cache)
                    if (config.getHomeGallery().getAndroidImagePosition().equals("fit_xy")) { 
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                    else if (config.getHomeGallery().getAndroidImagePosition().equals("center_crop")) {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP); 
                    } else {
                        imageView.setScaleType(ImageView.ScaleType.CENTER);   
                    }
                }  
            }
        });

        
        

        //Add a listener to call to the links in case the interactive is enabled
        if(!config.getHomeGallery().getDisableUserInteractive().equals("1")) {
                // Clicks are wired unless disableUserInteractive is exactly "1"; any other value,
                // including empty, keeps the carousel clickable.
                mLayout.setOnClickListener(new View.OnClickListener() {
            
                    @Override
                    public void onClick(View v) {
                        // The pager's current indicator is read at click time, not the indicator
                        // this page was built with.
                        int index = getCurrentIndicator();
                        if (mContext instanceof ListMenu) {
                            ((ListMenu)mContext).performUrlAction(index);
                            return;
                        }
                        // Any host that is not a ListMenu is cast to GridMenuActivity, so another
                        // kind of Context throws ClassCastException here.
                        GridMenuActivity a = (GridMenuActivity)mContext;
                        a.performUrlAction(index);
                    }
                });
        }  
        
        mLayout.setTag(indicator);
        
        return mLayout;
    }
    

    /* (non-Javadoc)
     * @see com.thehayro.view.InfinitePagerAdapter#getNextIndicator()
     */
    
     @Override
     public Integer getNextIndicator() {
          // Wraps forward: with 4 images, current 3 gives 0 and current 1 gives 2.
          return this.getCurrentIndicator() >= images.size() - 1 ? 0 : this.getCurrentIndicator() + 1;
     }
    
    /* (non-Javadoc)
     * @see com.thehayro.view.InfinitePagerAdapter#getPreviousIndicator()
     */
    
     @Override
     public Integer getPreviousIndicator() {
          // Wraps backward: with 4 images, current 0 gives 3.
          return this.getCurrentIndicator() == 0 ? images.size() - 1 : this.getCurrentIndicator() - 1;
     }
    
    /* (non-Javadoc)
     * @see com.thehayro.view.InfinitePagerAdapter#getStringRepresentation(java.lang.Object)
     */
    
     @Override
     public String getStringRepresentation(Integer currentIndicator) {
          return String.valueOf(currentIndicator);
     }
    
    /* (non-Javadoc)
     * @see com.thehayro.view.InfinitePagerAdapter#convertToIndicator(java.lang.String)
     */
    
     @Override
     public Integer convertToIndicator(String representation) {
          // This must reverse getStringRepresentation; a non-numeric string throws
          // NumberFormatException.
          return Integer.valueOf(representation);
     }

    
}
