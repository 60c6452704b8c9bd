/*
 * Holds page-indicator colours and opacity as strings. Missing colours default to "CCCCCC" and a
 * missing opacity defaults to "0.80".
 */
package com.rallalia.mobappcreator;

public class JSONMenuPageControl {
	public String selected;
	public String normal;
	public String opacity;
	
	public String getSelected() {
		return selected == null ? "CCCCCC" : selected;
	}
	public void setSelected(String selected) {
		this.selected = selected;
	}
	public String getNormal() {
		return normal == null ? "CCCCCC" : normal;
	}
	public void setNormal(String normal) {
		this.normal = normal;
	}
	public String getOpacity() {
		return opacity == null ? "0.80" : opacity;
	}
	public void setOpacity(String opacity) {
		this.opacity = opacity;
	}
}
