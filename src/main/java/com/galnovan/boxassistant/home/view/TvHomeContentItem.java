/*
 * Grid cell for the TV home page that inflates an image-and-title layout. When created with an
 * Activity context, it sizes itself to fit a two-column grid in the screen height left below a
 * 16:9 video area and two bars. setTextColor lets the grid's touch listener recolour the title.
 */
package com.galnovan.boxassistant.home.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovan.boxassistant.R;

public class TvHomeContentItem extends RelativeLayout {
	private TextView Title;

	public TvHomeContentItem(Context context) {
		super(context);
		init();
	}

	private void measuredSelf(Context context) {
		if (context != null && context instanceof Activity) {
			WindowManager wm = ((Activity) context).getWindowManager();
			Display display = wm.getDefaultDisplay();
			int width = display.getWidth();

			int status_layoutHeight = context.getResources().getDimensionPixelSize(R.dimen.status_layout_height);
			Rect frame = new Rect();
			int statusBar = 0;
			((Activity)context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			statusBar = frame.top;	 //状态栏高度

			int padding = context.getResources().getDimensionPixelSize(R.dimen.home_content_item_padding);

			// 屏幕高度减去16:9的视频区和上下两栏
			int height = display.getHeight() - width * 9/16 - status_layoutHeight * 2;

			int column = 2;
			int row = 4;
			// Example: a 1080x1920 screen with 100 px bars leaves 1920 - 607 - 200 = 1113 px, and
			// row/2 is 2. With 10 px padding, a cell is 540 - 20 = 520 px wide and 556 - 50 = 506
			// px high.
			AbsListView.LayoutParams absParams = new AbsListView.LayoutParams( (width/column) - (2*padding),
					height/(row/2) - (5*padding)
			);
			setLayoutParams(absParams);
		}
	}

	private void init() {
		Context context = getContext();
		View.inflate(context, R.layout.tvhome_content_item, this);
		Title = (TextView)findViewById(R.id.home_content_item_title);
		measuredSelf(context);
		setBackgroundResource(R.drawable.home_content_item_selector);
	}
	public void setTextColor(int color){
		Title.setTextColor(color);
	}
}
