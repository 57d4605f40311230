/*
 * Keeps the box's app list and the set of apps being installed, turning box messages into model
 * changes and UI callbacks. Each parse method checks its input on the caller's thread and posts a
 * task to a single worker HandlerThread. Tasks therefore run one at a time in arrival order, and
 * every task that touches allapps runs there. Results are posted through handler to the Callbacks,
 * InstalledListener or query listener, and a listener that is null is skipped. IconTask also
 * releases the app's syncIcon semaphore, which BoxAppProtocol.requestAppIcon waits on.
 */
package com.galnovan.boxassistant.tv.boxapp;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.ProtocolHub;
import com.galnovan.boxassistant.net.MySocket;
import com.galnovan.boxassistant.utils.SimpleJson;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BoxAppModel {
	HashMap<String, BoxApp> allapps = new HashMap<String, BoxApp>();
	/**
	 * Wrapped in a synchronized map because installingAdd and installingGet can be called from
	 * outside the worker thread while worker tasks remove entries.
	 */
	Map<String, AppDetail> installing = Collections.synchronizedMap(new HashMap<String, AppDetail>());
	final HandlerThread workerThread = new HandlerThread("BoxAppModel-worker");
	final Handler worker;
	Callbacks callbacks;
	DeferredHandler handler; // delivers results to the callbacks and listeners
	InstalledListener installedListener;

	BoxAppModel() {
		workerThread.start();
		worker = new Handler(workerThread.getLooper());
		handler = new DeferredHandler();
	}
	
	public void setView(Callbacks cbac) {
		callbacks = cbac;
	}
	
	public void setInstalledListener(InstalledListener installedListener) {
		this.installedListener = installedListener;
	}
	
	public void installingAdd(AppDetail app) {
		installing.put(app.packname, app);
	}
	
	public AppDetail installingGet(String pkgname) {
		return installing.get(pkgname);
	}
	
	public void workPost(Runnable r) {
		worker.post(r);
	}
	
	public void queryBoxApp(String packageName, BoxAppQueryListener l) {
		if (packageName != null)
			worker.post(new QueryTask(packageName, l));
	}
	
	public void parseAllApps(String json) {
		// A message shorter than 20 characters is dropped without being parsed. The other parse
		// methods below use a limit of 14.
		if (json.length() < 20) return;
		worker.post(new AllAppsTask(json));
	}
	
	public void parseAdded(String json) {
		if (json.length() < 14) return;
		worker.post(new UpdatedTask(UpdatedTask.OP_ADD, json));
	}
	
	public void parseDeleted(String json) {
		if (json.length() < 14) return;
		worker.post(new UpdatedTask(UpdatedTask.OP_REMOVE, json));
	}
	
	public void parseUpdated(String json) {
		if (json.length() < 14) return;
		worker.post(new UpdatedTask(UpdatedTask.OP_UPDATE, json));
	}
	
	public void parseInstalled(String json) {
		if (json.length() < 14) return;
		worker.post(new InstalledRemovedTask(InstalledRemovedTask.OP_INSTALLED, json));
	}
	
	public void parseRemoved(String json) {
		if (json.length() < 14) return;
		worker.post(new InstalledRemovedTask(InstalledRemovedTask.OP_REMOVED, json));
	}
	
	/**
	 * The first key is the package name and its value is the port the box serves the icon on. A
	 * value that does not parse as a number is logged and the message is dropped.
	 */
	public void parseIcon(String json) {
		SimpleJson sj = new SimpleJson(json);
		SimpleJson.JsonKeyValue kv = sj.getNextKeyValue();
		if (kv != null) {
			String packageName = kv.key;
			int port = -1;
			try {
				port = Integer.parseInt(kv.val.trim());
			} catch (Exception e) {
				ALog.i("BoxAppModel", "parseIcon: "+e);
				return;
			}
			worker.post(new IconTask(packageName, port));
		}
	}
	
	class QueryTask implements Runnable {
		String packname;
		final BoxAppQueryListener listener;
		
		public QueryTask(String packname, BoxAppQueryListener l) {
			listener = l;
			this.packname = packname;
		}

		@Override
		public void run() {
			// An unknown package produces no callback at all, so the listener is never told that
			// nothing was found.
			BoxApp app = allapps.get(packname);
			if (app != null) {
				final BoxApp fapp = app;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null)
							listener.OnBoxAppFound(fapp);
					}
				});
			}
		}
	}
	
	class IconTask implements Runnable {
		String packageName;
		int port;
		
		public IconTask(String packageName, int port) {
			this.packageName = packageName;
			this.port = port;
		}
		
		@Override
		public void run() {
			BoxApp app = allapps.get(packageName);
			if (app == null) {
				ALog.i("BoxAppModel", "run cannot find app by package: "+packageName);
				return;
			}
			
			BoxInfo box = ProtocolHub.getInstance().getBoxInfo();
			if (box == null || box.boxAddr == null) {
				ALog.i("BoxAppModel", "run box or box.boxAddr is null, box="+box);
				if (app.syncIcon != null)
					app.syncIcon.release();
				return;
			}
			
			MySocket socket = new MySocket();
			try {
				// Connects with a 10-second timeout. If the box is unknown or the connection
				// fails, syncIcon is still released so the thread waiting in requestAppIcon is not
				// left waiting out its timeout.
				socket.connect(new InetSocketAddress(box.boxAddr, port), 10000);
			} catch (Exception e) {
				ALog.i("BoxAppModel", "run connect: "+e);
				if (app.syncIcon != null)
					app.syncIcon.release();
				try {
					socket.close();
				} catch (Exception ex) {}
				return;
			}
			
			InputStream in = null;
			try {
				in = socket.getInputStream();
				// The whole stream is read as one image. A failed decode leaves icon null, and
				// then no bindAppIcon is posted.
				app.icon = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				ALog.i("BoxAppModel", "run decodeStream: "+e);
			}

			if (in != null)
				try {in.close();} catch (Exception e) {}
			try {socket.close();} catch (Exception e) {}

			if (app.icon != null) {
				final BoxApp fapp = app;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (callbacks != null)
							callbacks.bindAppIcon(fapp);
					}
				});
			}
			
			if (app.syncIcon != null)
				app.syncIcon.release();
		}
	}
	
	class InstalledRemovedTask implements Runnable {
		static final int OP_INSTALLED = 1;
		static final int OP_REMOVED = 2;
		int op;
		String json;
		
		public InstalledRemovedTask(int op, String json) {
			this.op = op;
			this.json = json;
		}
		
		@Override
		public void run() {
			// Both fields default to empty, so a message without "stat" counts as a failure, and
			// one without "pkgname" affects the entry under the empty key.
			String packname = "";
			String status = "";
			SimpleJson sj = new SimpleJson(json);
			SimpleJson.JsonKeyValue kv;
			while ((kv = sj.getNextKeyValue()) != null) {
				if (kv.key.equals("pkgname"))
					packname = kv.val;
				else if (kv.key.equals("stat"))
					status = kv.val;
			}
			final boolean bstatus = status.equals("success");
			final String fpkgname = packname;
			if (op == OP_INSTALLED) {
				// A failed install is dropped from installing. A successful one stays until the
				// matching "added" message removes it in UpdatedTask. The listener is told about
				// both outcomes.
				if (!bstatus)
					installing.remove(packname);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (installedListener != null)
							installedListener.OnInstalled(fpkgname, bstatus);
					}
				});
			} else if (op == OP_REMOVED) {
				installing.remove(packname);
			}
		}
	}
	
	class UpdatedTask implements Runnable {
		static final int OP_ADD = 1;
		static final int OP_REMOVE = 2;
		static final int OP_UPDATE = 3;
		int op;
		String json;
		
		public UpdatedTask(int op, String json) {
			this.op = op;
			this.json = json;
		}
		
		@Override
		public void run() {
			// A new BoxApp is built from the message, and a vercode that does not parse leaves
			// versionCode at its default.
			BoxApp app = new BoxApp();
			SimpleJson sj = new SimpleJson(json);
			SimpleJson.JsonKeyValue kv;
			while ((kv = sj.getNextKeyValue()) != null) {
				if (kv.key.equals("pkgname"))
					app.packageName = kv.val;
				else if (kv.key.equals("apptitle"))
					app.appName = kv.val;
				else if (kv.key.equals("vercode"))
					try {
						app.versionCode = Integer.parseInt(kv.val);
					} catch (Exception e) {}
			}
			
			final BoxApp fapp = app;
			if (op == OP_ADD) {
				// ADD and UPDATE store this new object in place of any older entry, so an icon
				// held by the old object is not carried over.
				allapps.put(app.packageName, app);
				installing.remove(app.packageName);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (callbacks != null)
							callbacks.bindAppAdded(fapp);
					}
				});
			} else if (op == OP_REMOVE) {
				allapps.remove(app.packageName);
				installing.remove(app.packageName);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (callbacks != null)
							callbacks.bindAppRemoved(fapp);
					}
				});
			} else if (op == OP_UPDATE) {
				allapps.put(app.packageName, app);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (callbacks != null)
							callbacks.bindAppUpdated(fapp);
					}
				});
			}
		}
	}
	
	class AllAppsTask implements Runnable {
		String json;
		
		public AllAppsTask(String json) {
			this.json = json;
		}
		
		@Override
		public void run() {
			SimpleJson sj = new SimpleJson(json);
			SimpleJson.JsonKeyValue kv;
			while ((kv = sj.getNextKeyValue()) != null) {
				// Each value in the outer object is itself an app object.
				SimpleJson asj = new SimpleJson(kv.val);
				BoxApp app = new BoxApp();
				SimpleJson.JsonKeyValue akv;
				while ((akv = asj.getNextKeyValue()) != null) {
					if (akv.key.equals("pkgname"))
						app.packageName = akv.val;
					else if (akv.key.equals("apptitle"))
						app.appName = akv.val;
					else if (akv.key.equals("vercode"))
						try {
							app.versionCode = Integer.parseInt(akv.val);
						} catch (Exception e) {}
				}
				
				// A known package keeps its existing object, so its icon and cell link survive,
				// and only its name and version are refreshed. Packages missing from this message
				// are not removed from allapps.
				BoxApp tmp = allapps.get(app.packageName);
				if (tmp == null)
					allapps.put(app.packageName, app);
				else {
					tmp.appName = app.appName;
					tmp.versionCode = app.versionCode;
				}
			}
			
			// The callback gets its own sorted list, which the activity then edits in place
			// without touching allapps.
			ArrayList<BoxApp> tmpapps = new ArrayList<BoxApp>(allapps.values());
			BoxAppSort.getInstance().sort(tmpapps);
			final ArrayList<BoxApp> apps = (ArrayList<BoxApp>)tmpapps.clone();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (callbacks != null)
						callbacks.bindAllApplications(apps);
				}
			});
		}
	}
	
	public interface BoxAppQueryListener {
		public void OnBoxAppFound(BoxApp app);
	}
	
	public interface InstalledListener {
		public void OnInstalled(String packname, boolean success);
	}
	
	public interface Callbacks {
		public void bindAllApplications(ArrayList<BoxApp> apps);
		public void bindAppAdded(BoxApp app);
		public void bindAppUpdated(BoxApp app);
		public void bindAppRemoved(BoxApp app);
		public void bindAppIcon(BoxApp app);
	}
}
