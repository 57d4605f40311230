/*
 * Callbacks for scrolling to the left, to the right, by an int value, and stopping.
 */
package com.galnovan.boxassistant.mainmenu.shop.view;

public abstract interface AbOnScrollListener
{

	public abstract void onScrollToLeft();

	public abstract void onScrollToRight();

	public abstract void onScroll(int paramInt);

	public abstract void onScrollStoped();
}
