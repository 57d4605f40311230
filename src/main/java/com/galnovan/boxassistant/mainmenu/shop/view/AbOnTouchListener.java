/*
 * Single-method callback that is handed a MotionEvent and returns nothing.
 */
package com.galnovan.boxassistant.mainmenu.shop.view;

import android.view.MotionEvent;

public abstract interface AbOnTouchListener {
	public abstract void onTouch(MotionEvent motionEvent);
}
