/*
 * Pairs a section with one item. It is Serializable so ContentLauncher can cache it per content id
 * and read it back later.
 */
package com.rallalia.mobappcreator;

import java.io.Serializable;

public class JSONContent implements Serializable {
	private static final long serialVersionUID = -7882228410962286567L;

	JSONSections section;
    JSONItem item;

	public JSONSections getSection() {
		return section;
	}

	public void setSection(JSONSections section) {
		this.section = section;
	}

	public JSONItem getItem() {
		return item;
	}

	public void setItem(JSONItem item) {
		this.item = item;
	}
}
