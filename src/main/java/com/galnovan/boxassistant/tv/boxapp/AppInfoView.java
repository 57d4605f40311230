/*
 * A detail panel for one market app: icon, title, size with date, summary and an install button.
 * applyFromAppDetail fills the views and tags the panel with the AppDetail. It marks the app as
 * installing if the model already tracks that package, then queries the box for the installed
 * version. OnBoxAppFound compares versions to offer an upgrade or show it as installed. A click
 * while installable posts an InstallRunnable to the model's worker, and updateInstallStatus sets
 * the final text.
 */
package com.galnovan.boxassistant.tv.boxapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galnovan.boxassistant.R;

public class AppInfoView extends LinearLayout 
	implements View.OnClickListener, BoxAppModel.BoxAppQueryListener {
	
	/**
	 * Gates the install button. It is cleared while an install is pending or when the box already
	 * has this version, and set again only after a failed install.
	 */
	boolean canInstall = true;
	ImageView icon;
	TextView title, misc, summary;
	Button installBtn;
	
	public AppInfoView(Context context) {
		this(context, null);
	}

	public AppInfoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AppInfoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		icon = (ImageView)findViewById(R.id.boxapp_appinfo_icon);
		title = (TextView)findViewById(R.id.boxapp_appinfo_title);
		misc = (TextView)findViewById(R.id.boxapp_appinfo_misc);
		installBtn = (Button)findViewById(R.id.boxapp_appinfo_installbtn);
		summary = (TextView)findViewById(R.id.boxapp_appinfo_summary);
	}
	
	public void applyFromAppDetail(AppDetail app) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
    		.cacheOnDisc(true)
    		.bitmapConfig(Bitmap.Config.RGB_565)
    		.build();
		 
		ImageLoader.getInstance()
			.displayImage(app.appico, icon, options);
		title.setText(app.apptitle);
		misc.setText(app.appsize + " " + app.getReadableLastDate());
		summary.setText(app.summary);
		setTag(app);
		
		BoxAppProtocol protocol = BoxAppProtocol.getInstance();
		BoxAppModel model = protocol.getBoxAppModel();
		// A non-null entry means this package is already being installed, so another install is
		// blocked.
		AppDetail detail = model.installingGet(app.packname);
		if (detail != null) {
			installBtn.setText(R.string.boxapp_appinfo_installing);
			canInstall = false;
		}
		installBtn.setOnClickListener(this);
		model.queryBoxApp(app.packname, this);
	}
	
	@Override
	public void onClick(View v) {
		if (canInstall) {
			AppDetail app = (AppDetail) getTag();
			if (v == installBtn) {
				// Cleared before posting, so repeated clicks cannot queue a second install.
				canInstall = false;
				BoxAppProtocol protocol = BoxAppProtocol.getInstance();
				BoxAppModel model = protocol.getBoxAppModel();
				model.workPost(new InstallRunnable(app));
				installBtn.setText(R.string.boxapp_appinfo_installing);
			}
		}
	}
	
	public void updateInstallStatus(boolean success) {
		if (success) {
			installBtn.setText(R.string.boxapp_appinfo_installed);
		} else {
			installBtn.setText(R.string.boxapp_appinfo_installtobox);
			canInstall = true;
		}
	}
	
	class InstallRunnable implements Runnable{

		AppDetail app;
		public InstallRunnable(AppDetail app) {
			this.app = app;
		}
		@Override
		public void run() {
			BoxAppProtocol.getInstance().installToBox(app);
		}
	}

	@Override
	public void OnBoxAppFound(BoxApp app) {
		AppDetail detail = ((AppDetail)getTag());
		// A strictly higher market version code offers an upgrade and keeps installing allowed. An
		// equal or lower code shows the app as installed, and so does a code that failed to parse
		// and reads 0.
		if (detail.getVersionCode() > app.versionCode)
			installBtn.setText(R.string.boxapp_appinfo_upgradetobox);
		else {
			installBtn.setText(R.string.boxapp_appinfo_installed);
			canInstall = false;
		}
	}
}
