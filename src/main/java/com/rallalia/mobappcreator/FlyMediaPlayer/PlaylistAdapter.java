/*
 * Builds each playlist row from a {title, description, thumbnail} array, styled from the app
 * configuration. The constructor reads colours, opacities and the font size once; getView applies
 * them to every row, alternating backgrounds, numbering rows from 1 and sizing parts relative to
 * the display.
 */
package com.rallalia.mobappcreator.FlyMediaPlayer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.mobappcreator.app_56674_83124.R;

import java.util.ArrayList;

public class PlaylistAdapter extends ArrayAdapter<String[]> {
	private final Context context;
	private final ArrayList<String[]> labels;
	/**
	 * Base height in layout units for the number column, scaled by Utils.getRelativeHeight.
	 */
	private int row_height_classic =50;
	private MainConfig appState;
	private String oddBackColor;
	private String evenBackColor;
	private String titleColor;
	private String descColor;
	private String borderColor;
	private int opacity;
	private int borderOpacity;
	private int titleFontSize;

	public PlaylistAdapter(Context context, ArrayList<String[]> labels) {
		super(context, R.layout.playlist_row, labels);
		this.context = context;
		this.labels = labels;
		appState= Utils.getAppConfig(context);
		oddBackColor="#" + appState.getWs().getConfig().getRowOddColor();
		evenBackColor="#" + appState.getWs().getConfig().getRowEvenColor();
		titleColor="#" + appState.getWs().getConfig().getTitleFontColor();
		descColor ="#" + appState.getWs().getConfig().getDescriptionFontColor();
		// Configured opacity from 0 to 1 is scaled to an alpha from 0 to 255 and truncated, e.g.
		// 0.5 gives 127.
		opacity =(int) (Float.valueOf(appState.getWs().getConfig().getRowOpacity()) * 255);
		borderOpacity =(int) (Float.valueOf(appState.getWs().getConfig().getBorderOpacity()) * 255);
		// Two-digit alpha prefix followed by the configured border color
		borderColor = "#" + Integer.toHexString(borderOpacity | 0x100).substring(1) + appState.getWs().getConfig().getBorderColor();
		// Parsed once; the description uses this size minus 2, e.g. 16 and 14.
		titleFontSize = Integer.parseInt(appState.getWs().getConfig().getTitleFontSize());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView;

		// A new row is inflated on every call, so no state carries over from an earlier row.
		rowView = inflater.inflate(R.layout.playlist_row, parent, false);

		ImageView imageView = (ImageView) rowView.findViewById(R.id.logo);
		TextView textView = (TextView) rowView.findViewById(R.id.label);
		TextView subtextView = (TextView) rowView.findViewById(R.id.sublabel);
		TextView nrView = (TextView) rowView.findViewById(R.id.nr_label);
		LinearLayout border = (LinearLayout) rowView.findViewById(R.id.border);

		// Alternate row background colours
		if (position % 2 == 0) {
			// Even positions take the "odd" colour because rows are numbered from 1, so position 0
			// is row 1.
			rowView.setBackgroundColor(Color.parseColor(oddBackColor));
		} else {
			rowView.setBackgroundColor(Color.parseColor(evenBackColor));
		}
		// Applies the configured row opacity to the background colour just set.
		rowView.getBackground().setAlpha(opacity);
		textView.setTextColor(Color.parseColor(titleColor));
		textView.setText(labels.get(position)[0]);
		textView.setTextSize(titleFontSize);
		
		subtextView.setTextColor(Color.parseColor(descColor));
		subtextView.setText(labels.get(position)[1]);
		subtextView.setTextSize(titleFontSize-2);
		// An empty description removes the sub-label so the title gets the space.
		if(labels.get(position)[1].equals("")) subtextView.setVisibility(View.GONE);
		
		nrView.setTextColor(Color.parseColor(titleColor));
		// Shows a 1-based number, e.g. position 0 as "1".
		nrView.setText(position+1+"");
		nrView.setTextSize(titleFontSize);
		nrView.setHeight(Utils.getRelativeHeight(appState,row_height_classic,1));
		// The 28 by 28 image slot with a 10-unit left margin is set up but hidden a few lines
		// below.
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(Utils.getRelativeWidth(appState,28,1),Utils.getRelativeHeight(appState,28,1));
		parms.setMargins(Utils.getRelativeWidth(appState,10,1), 0, 0, 0);
		imageView.setLayoutParams(parms);
		LinearLayout.LayoutParams textParms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		textParms.setMargins(Utils.getRelativeWidth(appState,10,1), 0, 0, 0);
		textView.setLayoutParams(textParms);
		subtextView.setLayoutParams(textParms);
		nrView.setLayoutParams(textParms);
		
		imageView.setVisibility(View.GONE);
		// The border line spans the display width less 10 scaled units, is 1 scaled unit high and
		// is offset 10 units from the left.
		LinearLayout.LayoutParams parms1 = new LinearLayout.LayoutParams(appState.getDisplayWidth()-Utils.getRelativeHeight(appState,10,1),Utils.getRelativeHeight(appState,1,1));
		parms1.setMargins(Utils.getRelativeWidth(appState,10,1), 0, 0, 0);
		border.setLayoutParams(parms1);
		border.setBackgroundColor(Color.parseColor(borderColor));
		return rowView;
	}
}
