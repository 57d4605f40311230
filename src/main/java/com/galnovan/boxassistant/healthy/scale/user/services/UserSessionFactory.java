/*
 * Holds the currently selected user in a lazily created shared instance and tells registered
 * listeners whenever that user is set. The listener list is guarded by its own lock. Setting a
 * user notifies the listeners first, then stores the user and saves its nickname through
 * SaveInstance under currentUserName.
 */
package com.galnovan.boxassistant.healthy.scale.user.services;

import com.galnovan.boxassistant.SaveInstance;
import com.galnovan.boxassistant.healthy.scale.user.bean.UserInfo;

import java.util.ArrayList;

public class UserSessionFactory {
	static UserSessionFactory UserSession = null;
	private UserInfo currentUser;
	
	ArrayList<IUserSessionListener> sessionListeners = new ArrayList<IUserSessionListener>();
	
	public void setUserSessionListener(IUserSessionListener  listener){
		synchronized (sessionListeners) {
			for (IUserSessionListener userlistener : sessionListeners) {
				// Compares by reference, so registering the same object twice leaves a single
				// entry.
				if(userlistener == listener)
					return;
			}
			sessionListeners.add(listener);
		}
	}

	public static synchronized UserSessionFactory getInstance() {
		if (UserSession == null) {
			UserSession = new UserSessionFactory();
		}
		return UserSession;
	}

	public UserInfo getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(UserInfo currentUser) {
		ArrayList<IUserSessionListener> snapshot;
		synchronized (sessionListeners) {
			// Listeners are called on a copy taken under the lock, so a listener that removes
			// itself or registers another during the callback does not disturb the loop.
			snapshot = new ArrayList<IUserSessionListener>(sessionListeners);
		}
		for (IUserSessionListener listener : snapshot) {
			listener.onCurrentUser(currentUser);
		}
		// The field is assigned after notification, so a listener that calls getCurrentUser inside
		// onCurrentUser still sees the previous user.
		this.currentUser = currentUser;
		// A null user clears the field but leaves the previously saved nickname in place.
		if(currentUser != null){
			SaveInstance.getInstance().putString("currentUserName", currentUser.getUserNickName());
		}
	}
	
	public void removeUserSessionListener(IUserSessionListener  listener){
		if(listener == null){
			return;
		}
		synchronized (sessionListeners) {
			sessionListeners.remove(listener);
		}
	}
}
