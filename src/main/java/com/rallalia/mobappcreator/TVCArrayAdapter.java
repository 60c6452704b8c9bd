/*
 * The constructor reads the app's colours, opacities and font sizes from the shared config once,
 * and uses the row's section to decide whether the extra-info line shows. getView then builds each
 * row from its String[] with those values. It hides the description, the extra info or the
 * thumbnail when their text is empty.
 */
package com.rallalia.mobappcreator;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.mobappcreator.app_56674_83124.R;

import java.util.ArrayList;

/**
 * Rows of TableViewController and ItemsViewController. Each row is a String[]:
 * [0] title, [1] description (the price in ML lists), [2] thumbnail URL,
 * [3] extra info (time ago, or "address (distance)" in map sections), [4] image URL.
 */
public class TVCArrayAdapter extends ArrayAdapter<String[]> {
	private final Context context;
	private final ArrayList<String[]> labels;
	private MainConfig appState;
	private JSONConfig config;
	private String oddBackColor, evenBackColor, titleColor, descColor, dateColor, borderColor;
	private int opacity, borderOpacity, titleFontSize, descFontSize, dateFontSize;
	private boolean showExtraInfo;

	/**
	 * section_pos indexes the app's sections list; an index outside that list makes List.get
	 * throw.
	 */
	public TVCArrayAdapter(Context context, ArrayList<String[]> labels, int section_pos) {
		super(context, R.layout.tvc_array_adapter, labels);
		this.context = context;
		this.labels = labels;

		appState = Utils.getAppConfig(context);
		config = appState.getWs().getConfig();
		JSONSections section = appState.getWs().getSections().get(section_pos);
		// Config colours are stored without '#', so it is added here for Color.parseColor.
		oddBackColor = "#" + config.getRowOddColor();
		evenBackColor = "#" + config.getRowEvenColor();
		titleColor = "#" + config.getTitleFontColor();
		descColor = "#" + config.getDescriptionFontColor();
		dateColor = "#" + config.getDateFontColor();
		// Opacity strings run from 0 to 1 and are scaled to an alpha of 0..255 with truncation, so
		// "0.5" gives 127.
		opacity = (int) (Float.valueOf(config.getRowOpacity()) * 255);
		borderOpacity = (int) (Float.valueOf(config.getBorderOpacity()) * 255);
		// Puts a two-digit hex alpha in front of the colour. ORing with 0x100 forces three hex
		// digits and substring(1) drops the leading 1, so 127 becomes "17f" and then "7f", and 5
		// becomes "05".
		borderColor = "#" + Integer.toHexString(borderOpacity | 0x100).substring(1) + config.getBorderColor();
		// Integer.parseInt throws NumberFormatException if a size is not a whole number.
		titleFontSize = Integer.parseInt(config.getTitleFontSize());
		descFontSize = Integer.parseInt(config.getDescriptionFontSize());
		dateFontSize = Integer.parseInt(config.getDateFontSize());

		// the extra info is the address in map sections and the date elsewhere
		if ("map".equals(section.getSubtype()))
			showExtraInfo = !section.getHideItemAddress().equals("1");
		else
			showExtraInfo = !section.getHideItemDate().equals("1");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call, so the GONE states set below never carry over to
		// another position.
		View rowView = inflater.inflate(R.layout.tvc_array_adapter, parent, false);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.logo);
		TextView textView = (TextView) rowView.findViewById(R.id.label);
		TextView descView = (TextView) rowView.findViewById(R.id.description);
		TextView extraView = (TextView) rowView.findViewById(R.id.extra_info);
		LinearLayout border = (LinearLayout) rowView.findViewById(R.id.border);
		String[] row = labels.get(position);

		// Position 0 and every other even position use oddBackColor.
		if (position % 2 == 0) {
			rowView.setBackgroundColor(Color.parseColor(oddBackColor));
		} else {
			rowView.setBackgroundColor(Color.parseColor(evenBackColor));
		}
		// The alpha goes on the ColorDrawable that setBackgroundColor just created, so this call
		// has to come after it.
		rowView.getBackground().setAlpha(opacity);
		border.setBackgroundColor(Color.parseColor(borderColor));

		textView.setTextColor(Color.parseColor(titleColor));
		textView.setTextSize(titleFontSize);
		textView.setText(row[0]);

		descView.setTextColor(Color.parseColor(descColor));
		descView.setTextSize(descFontSize);
		descView.setText(row[1]);
		if (row[1] == null || row[1].equals(""))
			descView.setVisibility(View.GONE);

		extraView.setTextColor(Color.parseColor(dateColor));
		extraView.setTextSize(dateFontSize);
		extraView.setText(row[3]);
		if (!showExtraInfo || row[3] == null || row[3].equals(""))
			extraView.setVisibility(View.GONE);

		// The thumbnail is square, sized with Utils.getRelativeWidth for 60 and indented by its
		// value for 10; R.drawable.pixel is the placeholder passed to UrlImageViewHelper.
		if (row[2] != null && !row[2].equals("")) {
			LayoutParams parms = new LayoutParams(Utils.getRelativeWidth(appState, 60, 1),
					Utils.getRelativeWidth(appState, 60, 1));
			parms.setMargins(Utils.getRelativeWidth(appState, 10, 1), 0, 0, 0);
			imageView.setLayoutParams(parms);
			UrlImageViewHelper.setUrlDrawable(imageView, row[2], R.drawable.pixel);
		} else {
			imageView.setVisibility(View.GONE);
		}
		return rowView;
	}
}
