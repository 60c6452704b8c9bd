/*
 * Holds a parsed app configuration and merges its section lists into a single ordered list.
 * Calling setSections drops menu sections whose type is not whitelisted and detects a login
 * section. It then appends the startup and off sections and records where each part ends.
 * getFilteredSections returns a whitelist-filtered copy of that merged list.
 */
package com.rallalia.mobappcreator;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ListIterator;

public class WSResponse {
	/**
	 * Whitelist of section types, checked by both setSections and getFilteredSections; LoginVC is
	 * not in it.
	 */
	public static final String[] VALID_MODULES = new String[]{	"TableViewController", 
																"TwitterVC", 
																"PhotoViewController", 
																"WebViewController", 
																"AboutUsViewController", 
																"RadioVC",
																"VideoStreamingVC",
																"AlbumViewController",
																"CopyrightVC",
																"ClickTo",
																"MercadoshopVC",
																"MercadolibreVC",
																"MercadolibreItemsVC",
																"ShareVC",
																"TableImageVC",
																"empty_space",
																"PluginVC",
																"PhotoComposerVC"
															}; 
	
	private static final String LOGIN_MODULE = "LoginVC";
	
	JSONConfig config;
	ArrayList<JSONSections> sections;
	ArrayList<JSONSections> sections_startup;
	ArrayList<JSONSections> sections_off;
	/**
	 * Number of menu sections kept by setSections, which is also the index where the startup
	 * sections begin.
	 */
	private int menuSectionsSize;
	/**
	 * A running total, not a count of startup sections alone: menu sections plus startup sections.
	 */
	private int startupSectionsSize;
	private boolean loginModuleActive;
	private JSONSections loginVCSection;
	// photo composer stickers {"items":[{"image":"…"}]}, kept in prefs photocomposerJSON
	private JsonObject photocomposer;

	public JsonObject getPhotocomposer() {
		return photocomposer;
	}
	
	
	public int getMenuSectionsSize() {
		return menuSectionsSize;
	}
	public void setMenuSectionsSize(int menuSectionsSize) {
		this.menuSectionsSize = menuSectionsSize;
	}
	
	public int getStartupSectionsSize() {
		return startupSectionsSize;
	}
	public void setStartupSectionsSize(int startupSectionsSize) {
		this.startupSectionsSize = startupSectionsSize;
	}
	
	public ArrayList<JSONSections> getSections_startup() {
		return sections_startup;
	}
	public void setSections_startup(ArrayList<JSONSections> sections_startup) {
		this.sections_startup = sections_startup;
	}
	
	public ArrayList<JSONSections> getSections_off() {
		return sections_off;
	}
	public void setSections_off(ArrayList<JSONSections> sections_off) {
		this.sections_off = sections_off;
	}
	
	public JSONConfig getConfig() {
		return config;
	}
	public void setConfig(JSONConfig config) {
		this.config = config;
	}
	
	public JSONSections getLoginVCSection() {
		return loginVCSection;
	}
	public void setLoginVCSection(JSONSections lvs) {
		this.loginVCSection = lvs;
	}
	
	public ArrayList<JSONSections> getSections() {
		return sections;
	}
	
	// The resulting list holds the valid menu sections first, then the startup
	// and off sections; the stored sizes mark where the menu and startup parts end.
	public void setSections(ArrayList<JSONSections> sections) {
		// i counts kept menu sections; a removed entry is decremented here and incremented at the
		// loop end, so it nets zero.
		int i = 0;
		this.loginModuleActive = false;
		ListIterator<JSONSections> listIterator = sections.listIterator();
		while(listIterator.hasNext()) {
			JSONSections n = listIterator.next();
			if(!Arrays.asList(VALID_MODULES).contains(n.getType())){
				listIterator.remove();
				i--;
			}
			
			// Still checks n after it was removed, so a LoginVC section is recorded and flagged
			// even though it never stays in the menu part.
			if(n.getType().equals(LOGIN_MODULE)){
				this.loginModuleActive = true;
				setLoginVCSection(n);
			}
			i++;
		}
		setMenuSectionsSize(i);
		
		// sections_startup and sections_off must be set before this call, or this throws
		// NullPointerException. Example: 5 menu sections with one unknown type give
		// menuSectionsSize 4, then two startup sections give startupSectionsSize 6.
		ListIterator<JSONSections> listIteratorStartup = getSections_startup().listIterator();
		while(listIteratorStartup.hasNext()) {
			JSONSections n = listIteratorStartup.next();
			sections.add(n);
			i++;
		}
		setStartupSectionsSize(i);
		
		// Off sections are appended unfiltered, and no size is recorded for them.
		ListIterator<JSONSections> listIteratorOff = getSections_off().listIterator();
		while(listIteratorOff.hasNext()) {
			JSONSections n = listIteratorOff.next();
			sections.add(n);
		}
		
		
		// The caller's list was changed in place and is stored as is.
		this.sections = sections;
	}
	
	public ArrayList<JSONSections> getFilteredSections(){
		// Filters a copy, leaving this.sections and its stored sizes unchanged; this also drops
		// unknown types that came in through the unfiltered startup and off parts.
		ArrayList<JSONSections> filtered_sections = new ArrayList<JSONSections>(this.sections);
		ListIterator<JSONSections> listIterator = filtered_sections.listIterator();
		while(listIterator.hasNext()) {
			JSONSections n = listIterator.next();
			if(!Arrays.asList(VALID_MODULES).contains(n.getType())) listIterator.remove();
		}
		return filtered_sections;
	}
	
	public boolean hasLoginModule(){
		return this.loginModuleActive;
	}
}
