/*
 * Plain serializable record of one tweet's display fields: author names, message text, avatar and
 * entity URLs, and the creation time as an unparsed string.
 */
package com.rallalia.mobappcreator.Twitter;

import java.io.Serializable;

public class Tweet implements Serializable {
	private static final long serialVersionUID = -7882228400962286568L;
	
	/**
	 * Argument order differs from field order: scr_name fills screenname and url fills image_url.
	 */
	public Tweet(String username, String scr_name, String message, String url, String ent_url, String created){
		this.username = username;
		this.screenname = scr_name;
		this.message = message;
		this.image_url = url;
		this.entity_url = ent_url;
		this.created_at = created;
	}
	
	public String username;
	public String message;
	public String image_url;
	public String entity_url;
	public String screenname;
	
	public String created_at;
}
