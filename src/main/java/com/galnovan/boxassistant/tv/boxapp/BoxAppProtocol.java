/*
 * Process-wide singleton that links the APPRECOMMEND channel of ProtocolHub to a BoxAppModel. init
 * must run first: it registers this handler and creates the model that getBoxAppModel returns and
 * that every incoming message is passed to. Outgoing commands are a prefix followed by a
 * hand-built JSON object, sent over the same channel.
 */
package com.galnovan.boxassistant.tv.boxapp;

import com.galnovan.boxassistant.ProtocolHandler;
import com.galnovan.boxassistant.ProtocolHub;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BoxAppProtocol implements ProtocolHandler {
	static BoxAppProtocol protocol = null;

	BoxAppModel model;
	
	private BoxAppProtocol() {
	}
	
	public static BoxAppProtocol getInstance() {
		if (protocol != null) return protocol;
		
		synchronized (BoxAppProtocol.class) {
			if (protocol == null)
				protocol = new BoxAppProtocol();
		}
		
		return protocol;
	}
	
	public void init() {
		ProtocolHub.getInstance().setModuleHandler("APPRECOMMEND", this);
		model = new BoxAppModel();
	}
	
	public BoxAppModel getBoxAppModel() {
		return model;
	}

	@Override
	public void OnProtocolCome(String cmdAndData) {
		// Dispatch works by prefix. Each substring length equals its prefix length, so "apps:" (5
		// characters) hands the model the JSON that follows. Unknown prefixes are ignored.
		if (cmdAndData.startsWith("installed:"))
			model.parseInstalled(cmdAndData.substring(10));
		else if (cmdAndData.startsWith("removed:"))
			model.parseRemoved(cmdAndData.substring(8));
		else if (cmdAndData.startsWith("apps:"))
			model.parseAllApps(cmdAndData.substring(5));
		else if (cmdAndData.startsWith("added:"))
			model.parseAdded(cmdAndData.substring(6));
		else if (cmdAndData.startsWith("deleted:"))
			model.parseDeleted(cmdAndData.substring(8));
		else if (cmdAndData.startsWith("updated:"))
			model.parseUpdated(cmdAndData.substring(8));
		else if (cmdAndData.startsWith("iconport:"))
			model.parseIcon(cmdAndData.substring(9));
	}

	public void installToBox(AppDetail app) {
		// The app is recorded as installing before the command goes out, so it is already tracked
		// when the box replies.
		model.installingAdd(app);
		final String datas = "install:{\"pkgname\":\""+jsonEscape(app.packname)+"\",\"apptitle\":\""+jsonEscape(app.apptitle)+"\",\"downurl\":\""
								+jsonEscape(app.downurl)+"\",\"lastime\":\""+jsonEscape(app.lastapp)+"\""+"}";
		ProtocolHub.getInstance().send("APPRECOMMEND", datas);
	}

	static String jsonEscape(Object value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}
	
	public void removeFromBox(BoxApp app) {
		final String datas = "remove:{\"pkgname\":\""+jsonEscape(app.packageName)+"\",\"apptitle\":\""+jsonEscape(app.appName)+"\""+"}"; 
		ProtocolHub.getInstance().send("APPRECOMMEND", datas);
	}
	
	public void removeFromBox(String datas) {
		ProtocolHub.getInstance().send("APPRECOMMEND", datas);
	}
	
	public void getBoxApps() {
		ProtocolHub.getInstance().send("APPRECOMMEND", "getapps");
	}
	
	
	/**
	 * Blocks the calling thread for up to 15 seconds until IconTask releases syncIcon after the
	 * box's "iconport" reply. It returns at once if the icon is already loaded.
	 */
	public void requestAppIcon(BoxApp app) {
		if (app.icon == null) {
			app.syncIcon = new Semaphore(0);
			final String json = "iconport:{\"pkgname\":\""+app.packageName+"\"}";
			ProtocolHub.getInstance().send("APPRECOMMEND", json);
			try {
				app.syncIcon.tryAcquire(15000, TimeUnit.MILLISECONDS);
			} catch (Exception e) {}
		}
	}
}
