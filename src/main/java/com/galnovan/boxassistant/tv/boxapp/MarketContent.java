/*
 * Supplies a market screen's category count and parallel arrays of settings, one entry per
 * category.
 */
package com.galnovan.boxassistant.tv.boxapp;

public interface MarketContent{
	int getClassifiedCount();
	int[] getClassifiedLines();
	int[] getClassifiedTitles();
	String[] getClassifiedAppTypes();
	String[] getClassifiedSubTypes();
}
