/*
 * Fragment that shows one template's preview image filling the page. The template and the image
 * URL prefix travel in the fragment's arguments. onCreateView reads them back and loads the image
 * asynchronously with UrlImageViewHelper.
 */
package com.rallalia.mobappcreator.TemplateMenu;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_56674_83124.R;

public class ImageFragment extends Fragment{

	private TemplateO item;
    private String imageRender;
	private MainConfig appState;

    public static ImageFragment newInstance(TemplateO item, String imageRender) {
        ImageFragment fragment = new ImageFragment();
        // kept in the arguments, which the system gives back when it recreates the fragment
        Bundle args = new Bundle();
        // TemplateO must be Serializable for putSerializable to accept it.
        args.putSerializable("item", item);
        args.putString("imageRender", imageRender);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {   
    	appState = Utils.getAppConfig(getActivity());
    	item = (TemplateO) getArguments().getSerializable("item");
    	imageRender = getArguments().getString("imageRender");
    	LinearLayout layout = new LinearLayout(getActivity());
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    	ImageView iv = new ImageView(getActivity());
    	// The URL is the prefix, "w", the display width, "/", then the image name; prefix P, width
    	// 1080 and image a.png give Pw1080/a.png. The pixel drawable shows until the load
    	// finishes.
    	UrlImageViewHelper.setUrlDrawable(iv, imageRender+"w"+appState.getDisplayWidth()+"/"+item.getImage(), R.drawable.pixel, new UrlImageViewCallback() {
			@Override
			public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
				// The scale type is set only once a bitmap arrives, so the placeholder keeps the
				// default scaling.
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
		});
    	layout.addView(iv,LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
    	return layout;
    }
    
}
