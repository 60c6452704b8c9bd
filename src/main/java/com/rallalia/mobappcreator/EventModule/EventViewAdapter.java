/*
 * Draws each event row from the String[] rows built by EventFragment: title at index 0, date at 1,
 * extras at 2 and description at 3. Colors come from the app configuration and are turned once, in
 * the constructor, into #AARRGGBB strings, and rows alternate between two backgrounds. The date
 * string fills a month and day badge. When the extras also contain "-showTime-", it adds a tinted
 * clock icon with the time.
 */
package com.rallalia.mobappcreator.EventModule;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EventViewAdapter extends ArrayAdapter<String[]> {
  private final Context context;
  private final ArrayList<String[]> labels;
  private MainConfig appState;
  private int opacity;
  private String oddBackColor;
  private String evenBackColor;
  private String titleColor;
  private String descColor;
  private String descAlphaColor;
  private SimpleDateFormat df;
  private SimpleDateFormat month_date;
  private SimpleDateFormat time_date;
  private int borderOpacity;
  private String borderColor;
  private ColorFilter cfExtra;

  public EventViewAdapter(Context context, ArrayList<String[]> labels) {
    super(context, R.layout.event_e_row, labels);
    this.context = context;
    this.labels = labels;
    appState = Utils.getAppConfig(context);
    opacity = (int) (Float.valueOf(appState.getWs().getConfig().getRowOpacity()) * 255);
	// opacity | 0x100 yields a three-digit hex string for opacities from 0 to 1, so substring(1)
	// gives two alpha digits: 0.5 gives 127, "17f", "7f"; 0 gives "00"; 1 gives "ff". The
	// configured color follows to form #AARRGGBB.
	oddBackColor = "#" + Integer.toHexString(opacity | 0x100).substring(1) + appState.getWs().getConfig().getRowOddColor();
	evenBackColor = "#" + Integer.toHexString(opacity | 0x100).substring(1) + appState.getWs().getConfig().getRowEvenColor();
	titleColor = "#" + appState.getWs().getConfig().getTitleFontColor();
	descColor = "#" + appState.getWs().getConfig().getDescriptionFontColor();
	// 0x1bf yields alpha "bf" (191 of 255), so the extra line uses the description color at about
	// three-quarters opacity.
	descAlphaColor = "#" + Integer.toHexString(0x1bf).substring(1) + appState.getWs().getConfig().getDescriptionFontColor();
    // Dates are expected as yyyy-MM-dd HH:mm:ss; the badge uses the default locale's short month
    // name and the time line uses 24-hour HH:mm.
    df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    month_date = new SimpleDateFormat("MMM"); 
    time_date = new SimpleDateFormat("HH:mm"); 
    borderOpacity = (int) (Float.valueOf(appState.getWs().getConfig().getBorderOpacity()) * 255);
    borderColor = "#" + Integer.toHexString(borderOpacity | 0x100).substring(1) + appState.getWs().getConfig().getBorderColor();	
    // Multiplies the clock icon by the translucent description color.
    cfExtra = new PorterDuffColorFilter(Color.parseColor(descAlphaColor), PorterDuff.Mode.MULTIPLY);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // A new row is inflated on every call and convertView is never reused, so nothing set for an
    // earlier row needs resetting.
    View rowView = inflater.inflate(R.layout.event_e_row, parent, false);
    
	LinearLayout border = (LinearLayout) rowView.findViewById(R.id.border);
	GradientDrawable borderShape = (GradientDrawable) border.getBackground();
	// Strokes go on the layouts' GradientDrawable backgrounds: 1 px in the border color around the
	// row, 2 px in the title color around the date badge.
	borderShape.setStroke(1,Color.parseColor(borderColor));
	LinearLayout ll = (LinearLayout) rowView.findViewById(R.id.date_container);
    GradientDrawable bgShape = (GradientDrawable)ll.getBackground();
    bgShape.setStroke(2, Color.parseColor(titleColor));
    
    TextView textView = (TextView) rowView.findViewById(R.id.label);
    textView.setTextColor(Color.parseColor(titleColor));
	TextView textViewDesc = (TextView) rowView.findViewById(R.id.description);
	textViewDesc.setTextColor(Color.parseColor(descColor));
	TextView textViewDay = (TextView) rowView.findViewById(R.id.day);
	textViewDay.setTextColor(Color.parseColor(titleColor));
	// The month label is inverted, with the title color as background and the row color as text,
	// while the day shows title-colored text on the row color.
	TextView textViewMonth = (TextView) rowView.findViewById(R.id.month);
	textViewMonth.setBackgroundColor(Color.parseColor(titleColor));
    // Position 0 is the first row, so even positions take the odd color: rows 1, 3, 5 as counted
    // on screen.
    if (position % 2 == 0)
	{
    	rowView.setBackgroundColor(Color.parseColor(oddBackColor));
	  	textViewMonth.setTextColor(Color.parseColor(oddBackColor));
		textViewDay.setBackgroundColor(Color.parseColor(oddBackColor));		   	 
	}
	else
	{
		rowView.setBackgroundColor(Color.parseColor(evenBackColor));
		textViewMonth.setTextColor(Color.parseColor(evenBackColor));
		textViewDay.setBackgroundColor(Color.parseColor(evenBackColor));  	
	}
    
    Date pubDate = null;
	try {
		// A null or malformed date leaves pubDate null, and the badge keeps the layout's default
		// text.
		pubDate = df.parse(labels.get(position)[1]);
	} catch (ParseException | NullPointerException e) {
	}
	if (pubDate != null) {
		String month_name = month_date.format(pubDate);
	
		textViewMonth.setText(month_name.toUpperCase());
		// Day of month as a plain number, e.g. 7 rather than 07.
		textViewDay.setText(String.valueOf(pubDate.getDate()));
	}
	
    textView.setText(labels.get(position)[0]);
    textViewDesc.setText(labels.get(position)[3]);
    ImageView iconitoView = (ImageView)rowView.findViewById(R.id.iconito);
    TextView textViewExtra = (TextView)rowView.findViewById(R.id.extra_info);
   // The time line needs both the "-showTime-" flag and a parsed date; otherwise the icon and text
   // are hidden.
   if(labels.get(position)[2].contains("-showTime-") && pubDate != null)
    {
    	String extra_time = time_date.format(pubDate);
    	Drawable mDrawable = context.getResources().getDrawable(R.drawable.ic_clock);
    	// mutate keeps the tint on this drawable instead of on the state shared with other uses of
    	// ic_clock.
    	mDrawable.mutate().setColorFilter(cfExtra);
       iconitoView.setImageDrawable(mDrawable);
    	textViewExtra.setTextColor(Color.parseColor(descAlphaColor));
    	textViewExtra.setText(extra_time);

   }
    else
    {
    	iconitoView.setVisibility(View.GONE);
    	textViewExtra.setVisibility(View.GONE);
    }
	

 
    return rowView;
  }

@Override
public int getCount()
{
	// Size of labels, the same list handed to ArrayAdapter.
	return labels.size();
}
}
