/*
 * Stand-in for org.developerworks.android.Message, the feed item class of the
 * developerWorks Android RSS sample that the app was built with. That class is
 * outside code and not part of this tree; this file only holds what the project
 * calls: the getters the screens read and the setters Utils.loadFeed fills.
 */
package org.developerworks.android;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Message implements Serializable {

	private static final long serialVersionUID = 4363436404946178263L;

	// The screens parse getDate() with this pattern
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	// Date forms found in feeds: the app server's own, RSS pubDate (RFC 822), dc:date (ISO 8601)
	private static final String[] FEED_DATE_FORMATS = new String[]{
		DATE_FORMAT,
		"EEE, dd MMM yyyy HH:mm:ss Z",
		"EEE, dd MMM yyyy HH:mm Z",
		"dd MMM yyyy HH:mm:ss Z",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd'T'HH:mm:ss",
		"yyyy-MM-dd"
	};

	private String title;
	private String link;
	private String description;
	private String date;
	private String guid;
	private String mediaThumb;
	private String mediaContent;
	private String media;
	private String lat;
	private String lng;
	private String address;
	private String distance;
	private String extras;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDate() {
		return date;
	}

	// Keeps the date as DATE_FORMAT in local time; a form it cannot read is kept as it came
	public void setDate(String date) {
		String value = date.trim();
		for (String format : FEED_DATE_FORMATS) {
			SimpleDateFormat df = new SimpleDateFormat(format, Locale.US);
			df.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			Date d = df.parse(value, pos);
			if (d != null && pos.getIndex() == value.length()) {
				this.date = new SimpleDateFormat(DATE_FORMAT, Locale.US).format(d);
				return;
			}
		}
		this.date = value;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getMediaThumb() {
		return mediaThumb;
	}

	public void setMediaThumb(String mediaThumb) {
		this.mediaThumb = mediaThumb;
	}

	public String getMediaContent() {
		return mediaContent;
	}

	public void setMediaContent(String mediaContent) {
		this.mediaContent = mediaContent;
	}

	public String getMedia() {
		return media;
	}

	public void setMedia(String media) {
		this.media = media;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getExtras() {
		return extras;
	}

	public void setExtras(String extras) {
		this.extras = extras;
	}
}
