/*
 * Contract for an ad overlay that can be shown, queried and hidden.
 */
package com.galnovan.boxassistant.tv.advertising.views;

import com.galnovan.boxassistant.tv.advertising.ads.AD;

public interface ADView {
	public void show(AD ad);
	public boolean isShow();
	public void hide();
}
