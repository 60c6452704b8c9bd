/*
 * Serializable record of one listed item: ids, title, price, quantity, installments, condition,
 * thumbnail and pictures, all kept as text. The class only exposes getters, so the values must be
 * filled from outside the class.
 */
package com.rallalia.mobappcreator.ML;

import java.io.Serializable;

public class ItemO implements Serializable {
	/**
	 * Java serialization uses this id to check compatibility, so changing it makes objects
	 * serialized earlier unreadable.
	 */
	private static final long serialVersionUID = -7882228411962286572L;

	private String id;
	private String MLID;
	private String title;
	private String price;
	private String quantity;
	private String installments;
	private String item_condition;
	private String thumbnail;
	private String[] pictures;

	public String getId() {
		return id;
	}

	public String getMLID() {
		return MLID;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}

	public String getQuantity() {
		return quantity;
	}

	public String getInstallments() {
		return installments;
	}

	public String getItem_condition() {
		return item_condition;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String[] getPictures() {
		return pictures;
	}
}
