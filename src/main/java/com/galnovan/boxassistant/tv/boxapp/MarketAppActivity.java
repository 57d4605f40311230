/*
 * Market screen for apps with seven categories. The four arrays are parallel, indexed by the
 * APP_TYPE constants, and are handed to MarketBriefView through MarketAppContent.
 */
package com.galnovan.boxassistant.tv.boxapp;

import com.galnovan.boxassistant.R;

public class MarketAppActivity extends MarketActivity{
	
	final int APP_TYPE_TUIJIAN = 0;
	final int APP_TYPE_LIVE = 1;
	final int APP_TYPE_VOD = 2;
	final int APP_TYPE_EDU = 3;
	final int APP_TYPE_LIFE = 4;
	final int APP_TYPE_ENTMNT = 5;
	final int APP_TYPE_TOOL = 6;
	/**
	 * This must match the length of every array below, because MarketBriefView reads each of them
	 * at indexes 0 to this count minus one.
	 */
	final int APP_TYPE_CNT = 7;
	
	final int[] lines = {1,2,2,2,2,2,2,};
	final int[] titles = {
			R.string.boxapp_tuijian,
			R.string.boxapp_live,
			R.string.boxapp_vod,
			R.string.boxapp_edu,
			R.string.boxapp_life,
			R.string.boxapp_entmnt,
			R.string.boxapp_tool,};

	/**
	 * Index 0 uses the hot endpoint with the hot-ranking query. Every other category uses the list
	 * endpoint with its own modid query.
	 */
	final String[] appTypes = {
			DBOpenApi.API_HOT,
			DBOpenApi.API_LIST,
			DBOpenApi.API_LIST,
			DBOpenApi.API_LIST,
			DBOpenApi.API_LIST,
			DBOpenApi.API_LIST,
			DBOpenApi.API_LIST,};

	final String[] subTypes = {
			DBOpenApi.RANDING_HOT,
			DBOpenApi.MODID_LIVE,
			DBOpenApi.MODID_VOD,
			DBOpenApi.MODID_EDU,
			DBOpenApi.MODID_LIFE,
			DBOpenApi.MODID_ENTMNT,
			DBOpenApi.MODID_TOOL,};
	
	@Override
	public MarketContent getMarketContent() {
		return new MarketAppContent();
	}

	class MarketAppContent implements MarketContent
	{
		@Override
		public int getClassifiedCount() {
			return APP_TYPE_CNT;
		}

		@Override
		public int[] getClassifiedLines() {
			return lines;
		}

		@Override
		public int[] getClassifiedTitles() {
			return titles;
		}

		@Override
		public String[] getClassifiedAppTypes() {
			return appTypes;
		}

		@Override
		public String[] getClassifiedSubTypes() {
			return subTypes;
		}
	}
}
