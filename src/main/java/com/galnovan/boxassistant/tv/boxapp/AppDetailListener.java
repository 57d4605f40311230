/*
 * Callback that receives one app's details once a detail request completes.
 */
package com.galnovan.boxassistant.tv.boxapp;

public interface AppDetailListener {
	public void OnDetailRequestFinished(AppDetail detail);
}
