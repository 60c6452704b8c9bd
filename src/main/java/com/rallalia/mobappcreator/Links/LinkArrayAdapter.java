/*
 * Renders link rows from string arrays whose element 0 is the label and element 2 an optional icon
 * URL. The constructor reads colours, opacities and font size from the app config once. Each row
 * then alternates two background colours, applies that opacity, and sizes the label and icon
 * through the Utils scaling helpers.
 */
package com.rallalia.mobappcreator.Links;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_56674_83124.R;

import java.util.ArrayList;

public class LinkArrayAdapter extends ArrayAdapter<String[]> 
{
	private final Context context;
	
	private final ArrayList<String[]> labels;
	
	private MainConfig appState;
	
	private String oddBackColor;
	private String evenBackColor;
	private String titleColor;
	private int opacity;
	private int row_height_classic = 50;
	private int titleFontSize;
	private int borderOpacity;
	private String borderColor;

	public LinkArrayAdapter(Context context, ArrayList<String[]> labels) 
	{
		super(context, R.layout.links_row, labels);
		this.context = context;
		this.labels = labels;
		
		appState = Utils.getAppConfig(context);
		
		// The '#' is prepended here because Color.parseColor needs it and the config values are
		// used without one.
		oddBackColor = "#"+appState.getWs().getConfig().getRowOddColor();
		evenBackColor = "#"+appState.getWs().getConfig().getRowEvenColor();
		titleColor = "#"+appState.getWs().getConfig().getTitleFontColor();
		
		// Opacity settings are fractions scaled to 0-255 alpha and truncated, so "0.5" gives 127.
		opacity = (int)(Float.valueOf(appState.getWs().getConfig().getRowOpacity())*255);
		borderOpacity = (int)(Float.valueOf(appState.getWs().getConfig().getBorderOpacity())*255);
		// OR-ing 0x100 and dropping the first hex digit pads the alpha to two digits: 5 becomes
		// "105" then "05", and 127 becomes "7f". The configured colour follows it.
		borderColor = "#" + Integer.toHexString(borderOpacity | 0x100).substring(1) + appState.getWs().getConfig().getBorderColor();

		titleFontSize = Integer.parseInt(appState.getWs().getConfig().getTitleFontSize());
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View rowView = inflater.inflate(R.layout.links_row, parent, false);
		
		ImageView imageView = (ImageView) rowView.findViewById(R.id.logo);
		TextView textView = (TextView) rowView.findViewById(R.id.label);
		RelativeLayout real_bg = (RelativeLayout) rowView.findViewById(R.id.real_bg);
		
		// Position 0, the first row, takes the odd colour.
		if (position%2 == 0)
			real_bg.setBackgroundColor(Color.parseColor(oddBackColor));
		else
			real_bg.setBackgroundColor(Color.parseColor(evenBackColor));
		
		Drawable background = real_bg.getBackground();
		// The alpha goes on the colour drawable just set, so it fades only the row background and
		// not the label.
		background.setAlpha(opacity);
		
		textView.setTextColor(Color.parseColor(titleColor));
		textView.setText(labels.get(position)[0]);
		textView.setHeight(Utils.getRelativeHeight(appState, row_height_classic, 1));
		textView.setTextSize(titleFontSize);

		LinearLayout.LayoutParams textParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textParms.setMargins(Utils.getRelativeWidth(appState, 10, 1), 0, 0, 0);
		textView.setLayoutParams(textParms);
		
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(Utils.getRelativeWidth(appState, 28, 1), Utils.getRelativeHeight(appState, 28, 1));
		parms.setMargins(Utils.getRelativeWidth(appState, 10, 1), 0, 0, 0);
		imageView.setLayoutParams(parms);

		// A null or empty URL hides the icon entirely; otherwise the icon loads from the URL, with
		// the pixel drawable shown as a placeholder.
		if (labels.get(position)[2] != null && !labels.get(position)[2].equals(""))
		{
			UrlImageViewHelper.setUrlDrawable(imageView, labels.get(position)[2], R.drawable.pixel);
		}
		else
		{
			imageView.setVisibility(RelativeLayout.GONE);
		}

		return rowView;
	}
}
