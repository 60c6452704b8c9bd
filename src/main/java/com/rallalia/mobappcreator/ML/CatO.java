/*
 * Serializable holder of a name and an MLID string; nothing here sets the fields, so they stay
 * null unless filled from outside, for example by deserialization.
 */
package com.rallalia.mobappcreator.ML;

import java.io.Serializable;

public class CatO implements Serializable {
	private static final long serialVersionUID = -7882228411962286571L;

	private String name;
	private String MLID;

	public String getName() {
		return name;
	}

	public String getMLID() {
		return MLID;
	}
}
