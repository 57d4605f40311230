/*
 * Supplies the market's game section as seven categories, through a MarketContent whose getters
 * return parallel arrays.
 */
package com.galnovan.boxassistant.tv.boxapp;

import com.galnovan.boxassistant.R;

public class MarketGameActivity extends MarketActivity {
	final int GAME_TYPE_LEISURE = 0;
	final int GAME_TYPE_ADVENTURE = 1;
	final int GAME_TYPE_CHESS = 2;
	final int GAME_TYPE_SPORTS = 3;
	final int GAME_TYPE_RC = 4;
	final int GAME_TYPE_MOUSE = 5;
	final int GAME_TYPE_HANDHELD = 6;
	final int GAME_TYPE_CNT = 7;
	
	/**
	 * Index i of lines, titles, appTypes and subTypes describes the same category, in the order of
	 * the GAME_TYPE constants, so all four arrays must keep seven entries in that order.
	 */
	final int[] lines = {2, 2, 2, 2, 2, 2, 2};
	final int[] titles = {R.string.boxapp_game_leisure,
		R.string.boxapp_game_adventure,
		R.string.boxapp_game_chess,
		R.string.boxapp_game_sports,
		R.string.boxapp_game_rc,
		R.string.boxapp_game_mouse,
		R.string.boxapp_game_handheld
	};
	final String[] appTypes = {"list.php", "list.php", "list.php",
							   "list.php", "list.php", "list.php",
							   "list.php",};
	final String[] subTypes = {"modid=14", "modid=16", "modid=15", "modid=17", "modid=18", "modid=19", "modid=20",};
	@Override
	public MarketContent getMarketContent() {
		return new MarketGameContent();
	}
	
	class MarketGameContent implements MarketContent {
		@Override
		public int getClassifiedCount() {
			// Equals the length of each array above, so changing the category list means changing
			// this count as well.
			return GAME_TYPE_CNT;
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
