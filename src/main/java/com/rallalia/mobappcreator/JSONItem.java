/*
 * Holds one content item of the service response. Every field is a string, including the
 * coordinates, date and distance, so callers parse them as needed. The fields are package-private
 * with read-only getters, so code outside the package cannot change an item.
 */
package com.rallalia.mobappcreator;

import java.io.Serializable;

// One content item of the getContent response (JSONContent.item)
public class JSONItem implements Serializable {

	/**
	 * A fixed serial id keeps serialized items readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = -7882228410962286568L;

	String id;
	String sectionID;
	String title;
	String description;
	String image;
	String date;
	String extras;
	String media;
	String lat;
	String lng;
	String address;
	String distance;

	public String getId() {
		return id;
	}

	public String getSectionID() {
		return sectionID;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getImage() {
		return image;
	}

	public String getDate() {
		return date;
	}

	public String getExtras() {
		return extras;
	}

	public String getMedia() {
		return media;
	}

	public String getLat() {
		return lat;
	}

	public String getLng() {
		return lng;
	}

	public String getAddress() {
		return address;
	}

	public String getDistance() {
		return distance;
	}
}
