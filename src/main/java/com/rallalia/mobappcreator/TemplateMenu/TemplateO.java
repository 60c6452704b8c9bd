/*
 * Holds a template's token and image strings, which are read only through getters.
 */
package com.rallalia.mobappcreator.TemplateMenu;

import java.io.Serializable;

public class TemplateO implements Serializable {
	private static final long serialVersionUID = -7882228411962286679L;

	private String token;
	private String image;

	public String getToken() {
		return token;
	}

	public String getImage() {
		return image;
	}
}
