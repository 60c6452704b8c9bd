/*
 * Holds the template list and image resize prefix that Gson parses from the templates web service;
 * Serializable so ObjectCache can keep it on disk.
 */
package com.rallalia.mobappcreator.TemplateMenu;

import java.io.Serializable;
import java.util.ArrayList;

public class TemplateWS implements Serializable {

	/**
	 * Changing this makes cached copies fail to deserialize, which TemplatesVC treats as a cache
	 * miss.
	 */
	private static final long serialVersionUID = -7882228411962286678L;
	private ArrayList<TemplateO> templates;
	private String imageResize;
	
	public ArrayList<TemplateO> getTemplates() {
		return templates;
	}

	public void setTemplates(ArrayList<TemplateO> templates) {
		this.templates = templates;
	}

	public String getImageResize() {
		return imageResize;
	}

	public void setImageResize(String imageResize) {
		this.imageResize = imageResize;
	}
	
}
