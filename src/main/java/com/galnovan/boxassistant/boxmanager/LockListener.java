/*
 * Callbacks that ManagerProtocol invokes with parsed box replies; BoxManagerActivity implements
 * them and moves each onto the UI thread.
 */
package com.galnovan.boxassistant.boxmanager;

public interface LockListener {

	void onUpdatePasswdResult(boolean isSuccess);

	void onLockStatusChanged(boolean isLocked);

	void onPassQueryResult(String pass);

	void onBootLocked(boolean on);

	void onDisableBootLockResult(boolean isSuccess);

	void onEnableBootLockResult(boolean isSuccess);

}
