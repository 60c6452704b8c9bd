/*
 * Binds a list of tweets to rows of the twitter_row layout, styling each row from the app config.
 * The constructor reads colors and opacities once from MainConfig and caches them as color strings
 * and 0–255 alpha values. getView then reuses or inflates a row, paints its alternating
 * background, fills the text and avatar views, and turns the tweet's timestamp into a relative
 * time string.
 */
package com.rallalia.mobappcreator.Twitter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.makeramen.RoundedImageView;
import com.mobappcreator.app_56674_83124.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TweetItemAdapter extends ArrayAdapter<Tweet> {

	private final Context context;
	/**
	 * Same list handed to ArrayAdapter; getView reads tweets from it by position.
	 */
	private ArrayList<Tweet> tweets;
	
	private MainConfig appState;
	
	private String oddBackColor;
	private String evenBackColor;
	private String titleColor;
	private String descColor;
	private String borderColor;
	private int opacity;
	private int borderOpacity;
	
	/**
	 * Parses timestamps such as "Wed Aug 27 13:08:45 +0000 2008"; the English locale lets day and
	 * month names parse whatever the device locale is.
	 */
	private SimpleDateFormat df;
	
	public TweetItemAdapter (Context context, int textViewResourceId, ArrayList<Tweet> tweets){
		super(context, textViewResourceId, tweets);
		this.tweets = tweets;
		this.context = context;
		df = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
		df.setLenient(true);
		
		//Get colors needed for drawing!
		appState = Utils.getAppConfig(context);
		
		// Config colors are prefixed with "#" so Color.parseColor accepts them.
		oddBackColor = "#" + appState.getWs().getConfig().getRowOddColor();
		evenBackColor = "#" + appState.getWs().getConfig().getRowEvenColor();
		
		titleColor = "#" + appState.getWs().getConfig().getTitleFontColor();
		
		descColor = "#" + appState.getWs().getConfig().getDescriptionFontColor();
		
		// A config opacity of "0.5" becomes 127 (0.5 * 255 = 127.5, truncated by the cast); values
		// from 0 to 1 map to 0–255.
		opacity = (int) ( (Float.valueOf(appState.getWs().getConfig().getRowOpacity())) * 255 );
		borderOpacity = (int) ( (Float.valueOf(appState.getWs().getConfig().getBorderOpacity())) * 255 );
		// OR-ing with 0x100 forces three hex digits, so substring(1) keeps a zero-padded two-digit
		// alpha: 127 -> "17f" -> "7f", and 10 -> "10a" -> "0a". Put before a six-digit RGB value,
		// this forms #AARRGGBB.
		borderColor = "#" + Integer.toHexString(borderOpacity | 0x100).substring(1) 
                    + appState.getWs().getConfig().getBorderColor();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row still holds the previous tweet's content, so every view below is set
		// again on each call.
		View v = convertView;
		if (v == null) {
			LayoutInflater vi =
					(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.twitter_row, null);
		}
		
		//Must be done here so each new view gets set BG...
		if(position % 2 == 0)
			v.setBackgroundColor(Color.parseColor(oddBackColor));
		else
			v.setBackgroundColor(Color.parseColor(evenBackColor));
		
		// Applied after the color is set on every call, so the row background always carries the
		// configured opacity.
		v.getBackground().setAlpha(opacity);
		
		Tweet tweet = tweets.get(position);
		if (tweet != null) {			
			//Handles full item (title, desc, img)
			TextView username = (TextView) v.findViewById(R.id.username);
			TextView message = (TextView) v.findViewById(R.id.message);
			TextView scrname = (TextView) v.findViewById(R.id.scrname);
			TextView created_at = (TextView) v.findViewById(R.id.past_time);
			RoundedImageView image = (RoundedImageView) v.findViewById(R.id.avatar);
			
			image.setCornerRadius(100f);
			
			image.setBorderColor(Color.parseColor(borderColor));
			
			LinearLayout border = (LinearLayout) v.findViewById(R.id.border);
			border.setBackgroundColor(Color.parseColor(borderColor));
			
			if (scrname != null) {
				scrname.setText(tweet.screenname);
				scrname.setTextColor(Color.parseColor(titleColor));
			}
			
			if (created_at != null) {
				Date pubDate = null;
				try {
					// A null created_at throws NullPointerException and an unmatched string throws
					// ParseException; both leave pubDate null and the label blank.
					pubDate = df.parse(tweet.created_at);
				} catch (ParseException | NullPointerException e) {}
				if (pubDate != null) {
					// Elapsed milliseconds since posting, passed on as whole seconds: 90,000 ms
					// becomes 90.
					long tweet_time = System.currentTimeMillis() - pubDate.getTime();
					
					created_at.setText((Utils.getTimeAsString(context, (int)(tweet_time/1000), false)) + " ");
				} else {
					created_at.setText("");
				}
				created_at.setTextColor(Color.parseColor(descColor));
			}
			
			if (username != null) {
				username.setText("@" + tweet.username);
				username.setTextColor(Color.parseColor(descColor));
			}
			
			if (message != null) {
				message.setText(tweet.message);
				message.setTextColor(Color.parseColor(descColor));
			}
			
			// R.drawable.pixel is shown until the avatar URL has loaded.
			if (image != null)
				UrlImageViewHelper.setUrlDrawable(image, tweet.image_url, R.drawable.pixel);
		}
		return v;
	}
}
