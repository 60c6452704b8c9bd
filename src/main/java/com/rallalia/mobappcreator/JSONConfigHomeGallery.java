/*
 * Holds the home gallery settings as public String and list fields. The string getters return a
 * default when a value is missing: style "swipe", transition "fade", time "3", Android image
 * position "fit_xy" and disableUserInteractive "0". The list getters return the stored list
 * unchanged, and it may be null.
 */
package com.rallalia.mobappcreator;

import java.util.ArrayList;

public class JSONConfigHomeGallery {
	/**
	 * Because the fields are public, reading a field directly skips the defaults that the getters
	 * apply.
	 */
	public String transitionTime;
	public String transitionType;
	public String style;
	public String androidImagePosition;
	public String disableUserInteractive;
	public ArrayList<String> images;
	public ArrayList<String> imagesiPhone5;
	public ArrayList<String> links;
	public ArrayList<String> linksiPhone5;
	
	public String getDisableUserInteractive() {
		return disableUserInteractive == null ? "0" : disableUserInteractive;
	}

	public void setDisableUserInteractive(String disableUserInteractive) {
		this.disableUserInteractive = disableUserInteractive;
	}

	public String getAndroidImagePosition() {
		return androidImagePosition == null ? "fit_xy" : androidImagePosition;
	}

	public void setAndroidImagePosition(String androidImagePosition) {
		this.androidImagePosition = androidImagePosition;
	}

	public ArrayList<String> getImagesiPhone5() {
		return imagesiPhone5;
	}

	public void setImagesiPhone5(ArrayList<String> imagesiPhone5) {
		this.imagesiPhone5 = imagesiPhone5;
	}

	public String getStyle() {
		return style == null ? "swipe" : style;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public String getTransitionType() {
		return transitionType == null ? "fade" : transitionType;
	}

	public void setTransitionType(String transitionType) {
		this.transitionType = transitionType;
	}

	public String getTransitionTime() {
		// The time stays a String even in its default "3", so callers must parse it themselves.
		return transitionTime == null ? "3" : transitionTime;
	}

	public void setTransitionTime(String transitionTime) {
		this.transitionTime = transitionTime;
	}

	public ArrayList<String> getImages() {
		return images;
	}

	public void setImages(ArrayList<String> images) {
		this.images = images;
	}

	public ArrayList<String> getLinks() {
		return links;
	}

	public void setLinks(ArrayList<String> links) {
		this.links = links;
	}

	public ArrayList<String> getLinksiPhone5() {
		return linksiPhone5;
	}

	public void setLinksiPhone5(ArrayList<String> linksiPhone5) {
		this.linksiPhone5 = linksiPhone5;
	}

}
