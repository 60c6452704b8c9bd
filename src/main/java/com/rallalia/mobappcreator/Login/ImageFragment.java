/*
 * Fragment that shows one feed Message's media picture across the page. newInstance puts the
 * Message in the fragment's arguments. onCreateView reads it back and returns a LinearLayout
 * holding an ImageView that UrlImageViewHelper loads from getMediaContent, with R.drawable.pixel
 * as the placeholder.
 */
package com.rallalia.mobappcreator.Login;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_56674_83124.R;

import org.developerworks.android.Message;

public class ImageFragment extends Fragment {

	private Message item;

	public static ImageFragment newInstance(Message item) {
		ImageFragment fragment = new ImageFragment();
		// kept in the arguments, which the system gives back to the fragment it recreates
		Bundle args = new Bundle();
		args.putSerializable("item", item);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read back on every view creation, so the fragment must be made through newInstance or
		// getArguments() is null.
		item = (Message) getArguments().getSerializable("item");
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		ImageView iv = new ImageView(getActivity());
		//The intro page is the feed item's picture
		UrlImageViewHelper.setUrlDrawable(iv, item.getMediaContent(), R.drawable.pixel, new UrlImageViewCallback() {
			@Override
			public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
				// The scale type is set only once the bitmap has loaded, so the placeholder keeps
				// the ImageView's default scaling.
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
		});
		layout.addView(iv, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		return layout;
	}
	
}
