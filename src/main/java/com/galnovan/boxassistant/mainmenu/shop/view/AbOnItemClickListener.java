package com.galnovan.boxassistant.mainmenu.shop.view;

/**
 * 按钮点击事件.
 */
public interface AbOnItemClickListener {

	/**
	 * 回调方法.
	 *
	 * @param position 位置
	 */
	public void onClick(int position, Object obj);

}
