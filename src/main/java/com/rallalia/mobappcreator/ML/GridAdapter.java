/*
 * Builds one product cell per entry of a list of string arrays, where index 0 is the title, 1 the
 * price and 2 an image URL. The constructor reads font face, colour and size from the app's JSON
 * config once. It falls back to Verdana when the configured font is not among the fonts assets,
 * and precomputes margins and heights through Utils.getRelativeHeight. getView then applies these
 * shared values to every cell it inflates.
 */
package com.rallalia.mobappcreator.ML;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_56674_83124.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class GridAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Each array must hold at least three elements, since getView reads indexes 0, 1 and 2.
	 */
	private ArrayList<String[]> titles;
	private int section_pos;
	private Typeface tf;
	private String fontColor;
	private int fontSize;
	private int top_margin;
	private int lr_margin;
	private int textHeight;
	private int textTopMargin;
	private int imageHeight;
	private int priceTopMargin;
	private String fontFace;
	private JSONConfig config;
	private MainConfig appState;
	public GridAdapter(Context c, ArrayList<String[]> titulos, int section_pos) {
		this.mContext = c;
		appState = Utils.getAppConfig(c);
		config = appState.getWs().getConfig();
		this.titles = titulos;
		this.section_pos = section_pos;
		fontFace = config.getTitleFont();
		// If listing the assets throws, the configured font name is kept without being checked.
		try
		{			
			//Verify font exist.  If not, switch to Verdana
			if(!Arrays.asList(mContext.getAssets().list("fonts")).contains(fontFace+".ttf"))
			{
				//Default to Verdana font
				fontFace = "Verdana";
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		tf = Typeface.createFromAsset(mContext.getAssets(),
				"fonts/" + fontFace + ".ttf");
		fontColor = "#"+config.getTitleFontColor();
		// Parses the configured size as a float and truncates it, so "12.7" becomes 12; a
		// non-numeric value throws NumberFormatException.
		fontSize = (int) ((Float.valueOf(config.getTitleFontSize())*1.0f));
		top_margin = (int) Utils.getRelativeHeight(appState,10,1);		
		lr_margin = (int) Utils.getRelativeHeight(appState,5,1);		
		textHeight = (int) Utils.getRelativeHeight(appState,35,1);	
		textTopMargin = (int) Utils.getRelativeHeight(appState,140,1);	
		imageHeight = (int) Utils.getRelativeHeight(appState,130,1);	
		// Places the price below the title's top margin plus its height, pulled up by a scaled 8
		// units; at a scale of one this is 140 + 35 - 8 = 167.
		priceTopMargin = textTopMargin+textHeight - (int) Utils.getRelativeHeight(appState,8,1);	
	}

	@Override
	public int getCount() {
		return titles.size();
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
		View v;
		LayoutInflater li = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is ignored, so every call inflates a fresh cell.
		v = li.inflate(R.layout.grid_product_item, null);
		TextView tv = (TextView) v.findViewById(R.id.icon_text);
		TextView price_tv = (TextView) v.findViewById(R.id.price_text);
		ImageView iv = (ImageView) v.findViewById(R.id.icon_image);
		tv.setText(titles.get(position)[0]);
		// parseColor needs the config value to be hex digits after the added "#"; otherwise it
		// throws.
		tv.setTextColor(Color.parseColor(fontColor));
		tv.setTextSize(fontSize);
		tv.setTypeface(tf);
		tv.setHeight(textHeight);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textParams.setMargins(lr_margin, textTopMargin, lr_margin, 0);
		tv.setLayoutParams(textParams);
		
		price_tv.setText(titles.get(position)[1]);
		price_tv.setTextColor(Color.parseColor(fontColor));
		// The price is two units smaller than the title, so a title size of 14 gives 12.
		price_tv.setTextSize(fontSize-2);
		LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		priceParams.setMargins(lr_margin, priceTopMargin, lr_margin, lr_margin);
		price_tv.setLayoutParams(priceParams);
		
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, imageHeight);
		imageParams.setMargins(lr_margin, top_margin, lr_margin, 0);
		iv.setLayoutParams(imageParams);
		// Loads the image from the URL in the third element, with R.drawable.icon shown until it
		// arrives.
		UrlImageViewHelper.setUrlDrawable(iv, titles.get(position)[2], R.drawable.icon);
		return v;
	}

}
