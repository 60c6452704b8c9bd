/*
 * Builds list rows from String[] entries, where [0] is the label and [1] an image path or URL.
 * Colours, opacities and font size are read once from the loaded config in the constructor.
 * getView then picks one of two row styles. Menus, and lists whose category style is not "2", get
 * a classic row with an alternating background, text, optional icon and border. Any other list
 * gets an image-only row loaded from a URL.
 */
package com.rallalia.mobappcreator;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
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

public class CVCArrayAdapter extends ArrayAdapter<String[]> {
	private final Context context;
	private final ArrayList<String[]> labels;
	private int row_height_classic = 50;
	private int row_height_image = 70;
	private boolean isMenu;
	private String catStyle;
	private MainConfig appState;
	private JSONConfig config;
	private String oddBackColor, evenBackColor, titleColor, borderColor;
	private int opacity, borderOpacity, titleFontSize;

	public CVCArrayAdapter(Context context, ArrayList<String[]> labels,
			boolean isMenu, String cellHeight, String categoryStyle) {
		super(context, R.layout.cvc_row, labels);
		this.context = context;
		this.labels = labels;
		this.isMenu = isMenu;
		this.catStyle = categoryStyle;

		appState = Utils.getAppConfig(this.context);
		config = appState.getWs().getConfig();
		oddBackColor = "#" + config.getRowOddColor();
		evenBackColor = "#" + config.getRowEvenColor();
		titleColor = "#" + config.getTitleFontColor();
		// Config opacity is a 0–1 fraction scaled to 0–255; e.g. "0.5" gives 127 because the cast
		// truncates 127.5.
		opacity = (int) (Float.valueOf(config.getRowOpacity()) * 255);
		borderOpacity = (int) (Float.valueOf(config.getBorderOpacity()) * 255);
		// OR with 0x100 forces three hex digits, and substring(1) keeps two with a leading zero.
		// Example: 10 becomes "10a", then "0a". This makes an #AARRGGBB string for
		// Color.parseColor.
		borderColor = "#"
				+ Integer.toHexString(borderOpacity | 0x100).substring(1)
				+ config.getBorderColor();
		titleFontSize = Integer.parseInt(config.getTitleFontSize());

		// "-1" keeps the defaults 50 and 70; any other value sets both heights to the same number.
		if (!cellHeight.equals("-1")) {
			row_height_classic = Integer.parseInt(cellHeight);
			row_height_image = Integer.parseInt(cellHeight);
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call.
		View rowView = inflater.inflate(R.layout.cvc_row, parent, false);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.logo);
		TextView textView = (TextView) rowView.findViewById(R.id.label);
		LinearLayout border = (LinearLayout) rowView.findViewById(R.id.border);

		if (isMenu || !catStyle.equals("2")) {
			// Position 0 gets the "odd" colour, so even positions use oddBackColor and odd ones
			// evenBackColor.
			if (position % 2 == 0) {
				rowView.setBackgroundColor(Color.parseColor(oddBackColor));
			} else {
				rowView.setBackgroundColor(Color.parseColor(evenBackColor));
			}
			// Alpha goes on the background drawable created by setBackgroundColor, so it must come
			// after that call.
			rowView.getBackground().setAlpha(opacity);

			textView.setTextColor(Color.parseColor(titleColor));
			textView.setText(labels.get(position)[0]);
			textView.setHeight(Utils.getRelativeHeight(appState,
					row_height_classic, 1));
			// Menu rows keep the layout's text size; only non-menu rows use the configured size.
			if (!isMenu) {
				textView.setTextSize(titleFontSize);
			}
			LayoutParams textParms;
			// The "view all" entry spans the full display width, centred, with no icon.
			if (labels.get(position)[0].equals(context.getResources().getString(
					R.string.view_all))) {
				textParms = new LayoutParams(appState.getDisplayWidth(),
						LayoutParams.WRAP_CONTENT);
				textView.setLayoutParams(textParms);
				textView.setGravity(Gravity.CENTER);
				imageView.setVisibility(View.GONE);
			} else {
				textParms = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				textParms.setMargins(Utils.getRelativeWidth(appState, 10, 1), 0,
						0, 0);
				textView.setLayoutParams(textParms);
			}

			LayoutParams parms = new LayoutParams(Utils.getRelativeWidth(appState, 28, 1),
					Utils.getRelativeHeight(appState, 28, 1));
			parms.setMargins(Utils.getRelativeWidth(appState, 10, 1), 0, 0, 0);
			imageView.setLayoutParams(parms);
			// An empty path hides the icon. Menu icons load from a local file, and others load
			// from a URL with a pixel placeholder.
			if (!labels.get(position)[1].equals("")) {
				if (isMenu) {
					imageView.setImageDrawable(Utils.loadImageFromFile(context,
							appState, labels.get(position)[1]));
				} else {
					UrlImageViewHelper.setUrlDrawable(imageView, labels.get(position)[1],
							R.drawable.pixel);
				}
			} else {
				imageView.setVisibility(View.GONE);
			}
			border.setBackgroundColor(Color.parseColor(borderColor));
		} else {
			// Image-only style: the border is hidden and no label text is set, and the row height
			// uses row_height_image.
			ImageView iv = (ImageView) rowView.findViewById(R.id.bg);
			border.setVisibility(View.GONE);
			iv.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					Utils.getRelativeHeight(appState, row_height_image, 1)));
			UrlImageViewHelper.setUrlDrawable(iv, labels.get(position)[1],
					R.drawable.pixel);
		}
		return rowView;
	}
}
