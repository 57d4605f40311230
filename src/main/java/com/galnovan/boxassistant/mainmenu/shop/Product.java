/*
 * Plain holder filled field by field from the product list; only setPrice changes its input.
 */
package com.galnovan.boxassistant.mainmenu.shop;

/**
 * One product from productList. The price is kept as the server's text ("0"/"0.00" = not yet on
 * sale) and is never null.
 */
public class Product {
	private String pID;
	private String calTitle;
	private String proTitle;
	private String imageUrl;
	/**
	 * Starts as "" so getPrice is non-null even when setPrice is never called.
	 */
	private String price = "";
	private String describle;
	private String linkedUrl;

	public void setpID(String pID) {
		this.pID = pID;
	}

	public String getCalTitle() {
		return calTitle;
	}

	public void setCalTitle(String calTitle) {
		this.calTitle = calTitle;
	}

	public String getProTitle() {
		return proTitle;
	}

	public void setProTitle(String proTitle) {
		this.proTitle = proTitle;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		// A null price from the server becomes "", so callers can compare the text without a null
		// check.
		this.price = price == null ? "" : price;
	}

	public String getDescrible() {
		return describle;
	}

	public void setDescrible(String describle) {
		this.describle = describle;
	}

	public String getLinkedUrl() {
		return linkedUrl;
	}

	public void setLinkedUrl(String linkedUrl) {
		this.linkedUrl = linkedUrl;
	}
}
