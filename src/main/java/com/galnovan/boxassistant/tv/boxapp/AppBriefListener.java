/*
 * Callback that receives the app list once a brief-list request completes.
 */
package com.galnovan.boxassistant.tv.boxapp;

import java.util.ArrayList;

public interface AppBriefListener {
	public void OnBriefRequestFinished(ArrayList<AppBrief> appList);
}
