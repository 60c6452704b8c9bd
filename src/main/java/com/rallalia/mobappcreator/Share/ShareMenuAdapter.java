/*
 * Builds the rows of the share menu, one for each entry in the data list. Each row shows a "search
 * friends in" label followed by the entry's name, plus its logo, in the app's menu font.
 */
package com.rallalia.mobappcreator.Share;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallalia.mobappcreator.MainConfig;
import com.makeramen.RoundedImageView;
import com.mobappcreator.app_56674_83124.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ShareMenuAdapter extends BaseAdapter {

	Context mContext;
	LayoutInflater li;

	/**
	 * Each entry holds a name at index 0 and, at index 1, a drawable resource id written in
	 * decimal.
	 */
	private ArrayList<String[]> data;
	private String fontFace;
	MainConfig appState;

	public ShareMenuAdapter(Context c, MainConfig appState, ArrayList<String[]> data) {
		super();
		mContext = c;
		this.data = data;
		li = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		fontFace = appState.getWs().getConfig().getMenuFont();
		AssetManager assets = mContext.getAssets();
		// If the fonts folder cannot be listed, the configured font is kept unchecked.
		try {
			// fall back to Verdana when the configured font is not bundled
			if (!Arrays.asList(assets.list("fonts")).contains(fontFace + ".ttf"))
				fontFace = "Verdana";
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public int getCount() {
		return data.size();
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
		// A new row is inflated on every call and convertView is not reused.
		View v = li.inflate(R.layout.share_module_row, null);
		
		v.setBackgroundColor(Color.WHITE);

		TextView tv = (TextView) v.findViewById(R.id.label);
        tv.setText(mContext.getResources().getString(R.string.search_friends_in) + " " + data.get(position)[0]);
        tv.setTextColor(Color.parseColor("#000000"));
        tv.setTextSize(14f);
        // The font check in the constructor means this looks for either the configured font or
        // Verdana.
        tv.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fonts/" + fontFace + ".ttf"));
        
        TextView descTextView = (TextView) v.findViewById(R.id.description);
        // The description and checkbox from the shared row layout are hidden here.
        descTextView.setVisibility(View.GONE);
        ImageView ivCheckBox = (ImageView) v.findViewById(R.id.checkBox);
        ivCheckBox.setVisibility(View.GONE);
        
    	RoundedImageView iv = (RoundedImageView) v.findViewById(R.id.logo);
    	iv.setPadding(10, 10, 10, 10);
    	// Parses index 1 back into a resource id, so a value like "2130837504" becomes that
    	// drawable.
    	iv.setImageResource(Integer.parseInt(data.get(position)[1]));

		return v;
	}

}
