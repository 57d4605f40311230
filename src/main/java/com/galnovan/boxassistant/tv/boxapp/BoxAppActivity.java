/*
 * Shows the apps installed on the box as a grid of icon cells and lets the user mark them for
 * removal. onCreate registers the activity as the model's callbacks and then asks the box for its
 * app list. The model later calls bindAllApplications, bindAppAdded or bindAppRemoved, and each of
 * these edits boxApps and rebuilds the whole grid through boxAppsTakeSeat. Cells without an icon
 * get it requested on a fresh background thread, and bindAppIcon fills them in and enables
 * tap-to-mark once it arrives. Long-pressing a cell starts a drag that carries a remove command,
 * but only while no app is marked.
 */
package com.galnovan.boxassistant.tv.boxapp;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.RootActivity;

import java.util.ArrayList;

public class BoxAppActivity extends RootActivity implements BoxAppModel.Callbacks {
	/**
	 * Ordered list backing the grid: a cell's index here decides its row and column, and each
	 * entry's userData points at its cell view.
	 */
	ArrayList<BoxApp> boxApps;
	BoxAppModel boxAppModel;
	BoxAppProtocol appProtocol;
	AppCellLayout boxInstalledApps, layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.boxapp_installedapps);
        
        // The AppCellLayout is measured so it fits within the list container's current measured
        // size.
        layout = (AppCellLayout)findViewById(R.id.boxapp_installedcellayout);
        LinearLayout allapps = (LinearLayout)findViewById(R.id.boxapp_installedappslist);
        //resize AppCellLayout
        int cellLayoutWidthSpec = View.MeasureSpec.makeMeasureSpec(allapps.getMeasuredWidth(), View.MeasureSpec.AT_MOST);
        int cellLayoutHeightSpec = View.MeasureSpec.makeMeasureSpec(allapps.getMeasuredHeight(), View.MeasureSpec.AT_MOST);
        layout.measure(cellLayoutWidthSpec, cellLayoutHeightSpec);

        boxApps = new ArrayList<BoxApp>();
        appProtocol = BoxAppProtocol.getInstance();
        boxAppModel = appProtocol.getBoxAppModel();
        // Callbacks are set before the app list is requested, so the reply has a view to reach.
        boxAppModel.setView(this);
        appProtocol.getBoxApps();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void bindAllApplications(ArrayList<BoxApp> boxApps) {
		this.boxApps = boxApps;
		boxAppsTakeSeat();
	}

	@Override
	public void bindAppAdded(BoxApp boxApp) {
		// Inserts before the first app that sorts at or after the new one, which keeps boxApps in
		// sort order. For example, if compare first returns >= 0 at index 2, the app goes in at
		// index 2 and the old entries shift down. If it never does, i ends at size() and the app
		// is appended.
		BoxAppSort boxsort = BoxAppSort.getInstance();
		int i = 0;
		for (i=0;i<boxApps.size();i++) {
			int ret = boxsort.compare(boxApps.get(i), boxApp);
			if (ret >= 0) break;
		}
		
		boxApps.add(i, boxApp);
		boxAppsTakeSeat();
	}

	@Override
	public void bindAppUpdated(BoxApp boxApp) {
	}

	@Override
	public void bindAppRemoved(BoxApp boxApp) {
		for (int i=0;i<boxApps.size();i++) {
			// Apps are matched by package name, and only the first match is removed. It is also
			// taken out of the removal selection, so no removed app stays marked.
			if (boxApps.get(i).packageName.equals(boxApp.packageName)) {
				boxApps.remove(i);
				PrepareRMBoxApp.getInstance().del(boxApp);
				boxAppsTakeSeat();
				break;
			}
		}
	}

	@Override
	public void bindAppIcon(BoxApp boxApp) {
		for (int i=0;i<boxApps.size();i++) {
			BoxApp tmp = boxApps.get(i);
			if (tmp.same(boxApp)) {
				tmp.icon = boxApp.icon;
				// userData was set to this app's cell in boxAppsTakeSeat, so the cell can be
				// updated in place without rebuilding the grid.
				AppIconView iv = (AppIconView)tmp.userData;
				iv.applyFromBoxApp(tmp, true, null);
				
				// Tapping is enabled only once an icon exists. Cells that already had an icon got
				// the listener in boxAppsTakeSeat.
				iv.setOnClickListener(iconViewClickListener);
				break;
			}
		}
	}

	View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			boolean ret = true;
			// dragging is only started while no app is marked for removal
			if (PrepareRMBoxApp.getInstance().getRMApps().size() <= 0) {
				BoxApp app = (BoxApp)v.getTag();
				// The drag payload is the same remove command text that
				// BoxAppProtocol.removeFromBox builds, so a drop target can forward it as it
				// stands.
				String datas = "remove:{\"pkgname\":\""+BoxAppProtocol.jsonEscape(app.packageName)+"\",\"apptitle\":\""+BoxAppProtocol.jsonEscape(app.appName)+"\""+"}"; 
				ClipData.Item item = new ClipData.Item(datas);
				ClipData cd = new ClipData(app.packageName, new String[]{"text/plain"}, item);
				View.DragShadowBuilder myShadow = new MyDragShadowBuilder(v);
				ret = v.startDrag(cd, myShadow, null, 0);
			}
			// When apps are marked, true is returned without starting a drag, so the long press is
			// consumed and does nothing.
			return ret;
		}
	};
	
	View.OnClickListener iconViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AppIconView av = (AppIconView)v;
			BoxApp boxApp = (BoxApp)av.getTag();
			// Toggles the cell's mark and mirrors it in PrepareRMBoxApp: a marked app is added,
			// and an unmarked one is deleted.
			boolean selected = av.getPrepareRM();
			av.setPrepareRM(!selected);
			if (selected) {
				PrepareRMBoxApp.getInstance().del(boxApp);
			} else {
				PrepareRMBoxApp.getInstance().add(boxApp);
			}
		}
	};
	
	/**
	 * Rebuilds the grid from boxApps, filling row by row. The app at index i goes to column i%xcnt
	 * and row i/xcnt. For example, with xcnt 4, index 5 lands at column 1, row 1. Eight apps with
	 * xcnt 4 give 8/4+1 = 3 lines.
	 */
	void boxAppsTakeSeat() {
		layout.removeAllAppCells();
		int n = boxApps.size();
		int xcnt = layout.getCellCountX();
		int lines = (n/xcnt)+1;
		layout.setCellLines(lines);
		
		// Each rebuild starts its own thread. requestAppIcon blocks while it waits, so icon
		// requests run one after another on this thread and do not hold up the UI.
		HandlerThread loadIconTh = new HandlerThread("requestAppIcon");
		loadIconTh.start();
		Handler loadIconThHandler = new Handler(loadIconTh.getLooper());
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout.removeAllAppCells();
		for (int i=0;i<boxApps.size();i++) {
			BoxApp boxApp = boxApps.get(i);
			AppIconView av = (AppIconView)layoutInflater.inflate(R.layout.boxapp_appcell, layout, false);
			av.applyFromBoxApp(boxApp, true, null);
			av.setOnLongClickListener(longClickListener);
			boxApp.userData = av;
			int x = i%xcnt;
			int y = i/xcnt;
			layout.addViewToCellLayout(av, -1, i, new AppCellLayout.LayoutParams(x, y, 1, 1));
			if (boxApp.icon == null) {
				loadIconThHandler.post(new RequestAppIconRunnable(boxApp));
			} else
				av.setOnClickListener(iconViewClickListener);
		}
		
		// quits the icon thread once all queued requests have run
		loadIconThHandler.post(new RequestAppIconRunnable(loadIconTh));
	}
	
	/**
	 * The drag shadow falls back in steps: a snapshot of the view, then the app's icon, then the
	 * app name drawn as text.
	 */
	class MyDragShadowBuilder extends View.DragShadowBuilder {
		BitmapDrawable shadow;
		int width, height;
		
        public MyDragShadowBuilder(View v) {
			super(v);
			
			Bitmap bmp = getViewBitmap(v);
			if (bmp == null) {
				BoxApp boxApp = (BoxApp)v.getTag();
				bmp = boxApp.icon;
				if (bmp == null)
					bmp = viewTitleBitmap(boxApp);
			}
			width = bmp.getWidth();
			height = bmp.getHeight();
			shadow = new BitmapDrawable(bmp);
		}

		@Override
        public void onProvideShadowMetrics(Point size, Point touch){
            shadow.setBounds(0, 0, width, height);
            
            // Set the width and height variables and then offer them back.
            size.set(width, height);
            // Set the touch point's position to be in the middle of the drag shadow.
            touch.set(width / 2, height / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            shadow.draw(canvas);
        }
        
        // Snapshot of the view through its drawing cache; null if no cache could be built
        Bitmap getViewBitmap(View v) {
        	v.clearFocus();
        	v.setPressed(false);
        	
            // The view's caching flag, cache background colour and alpha are saved, then set so
            // the snapshot is fully opaque with a transparent background. An existing cache is
            // dropped only when its background colour differs, so it is rebuilt with colour 0.
            boolean clear = v.willNotCacheDrawing();
            v.setWillNotCacheDrawing(false);
            int color = v.getDrawingCacheBackgroundColor();
            v.setDrawingCacheBackgroundColor(0);
            float alpha = v.getAlpha();
            v.setAlpha(1.0f);
            if (color != 0)
                v.destroyDrawingCache();
            v.buildDrawingCache();
            Bitmap cachebmp = v.getDrawingCache();
            Bitmap bitmap = null;
            if (cachebmp == null)
            	ALog.i("BoxAppActivity", "failed getViewBitmap("+v+")");
            else {
                // The cache bitmap is copied because the cache is destroyed right after.
                bitmap = Bitmap.createBitmap(cachebmp);
                v.destroyDrawingCache();
                v.setAlpha(alpha);
                v.setWillNotCacheDrawing(clear);
                v.setDrawingCacheBackgroundColor(color);
            }
        	
            return bitmap;
        }
        
        Bitmap viewTitleBitmap(BoxApp boxApp) {
        	Paint paint  = new Paint(Paint.ANTI_ALIAS_FLAG);
        	// The text size is the platform's app icon size dimension, so the title shadow is
        	// about icon height.
        	paint.setTextSize(getResources().getDimension(android.R.dimen.app_icon_size));
        	paint.setTextAlign(Paint.Align.LEFT);
        	paint.setColor(0xFFDDDDDD);
        	paint.setStyle(Paint.Style.STROKE);
        	Rect rect = new Rect();
        	paint.getTextBounds(boxApp.appName, 0, boxApp.appName.length(), rect);

        	// getTextBounds gives bounds relative to the baseline, with a negative top. For
        	// example, top -30 and bottom 8 give height 38 and a bitmap 46 high. After the offset,
        	// bottom becomes 38, so text drawn with its baseline at 38 spans 8 to 46.
        	Bitmap bmp = Bitmap.createBitmap(rect.left+rect.width(), rect.bottom+rect.height(), Bitmap.Config.ARGB_8888);
        	bmp.eraseColor(0x00000000);
        	Canvas canvas = new Canvas(bmp);
        	rect.offset(0, -rect.top);
        	canvas.drawText(boxApp.appName, 0, rect.bottom, paint);
        	
        	return bmp;
        }
	}
	
	/**
	 * A runnable with an app requests that app's icon. A runnable with a thread and no app is the
	 * marker that quits the thread.
	 */
	class RequestAppIconRunnable implements Runnable {
		HandlerThread attachedTh;
		BoxApp app;
		
		public RequestAppIconRunnable(BoxApp app) {
			this.app = app;
		}
		
		public RequestAppIconRunnable(HandlerThread th) {
			app = null;
			attachedTh = th;
		}
		
		@Override
		public void run() {
			if (app == null)
				attachedTh.quit();
			else
				appProtocol.requestAppIcon(app);
		}
	}
}
