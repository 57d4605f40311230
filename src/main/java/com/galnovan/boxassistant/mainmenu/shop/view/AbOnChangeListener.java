package com.galnovan.boxassistant.mainmenu.shop.view;

/**
 * 页面变化Listener事件.
 */
public interface AbOnChangeListener {

	/**
	 * 回调方法.
	 *
	 * @param position 位置
	 */
	public void onChange(int position);

}
