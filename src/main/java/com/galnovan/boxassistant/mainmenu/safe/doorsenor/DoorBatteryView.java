/*
 * Shows a door sensor's battery as a 30dp icon followed by a label, in one horizontal row.
 * setBattery picks the icon and label from the charging state and passes the battery value to the
 * icon's drawable as its level.
 */
package com.galnovan.boxassistant.mainmenu.safe.doorsenor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovan.boxassistant.R;

public class DoorBatteryView extends LinearLayout {
	private int battery;
	private TextView textView;
	private ImageView batteryImage;
	private static final int NO_CHARGE = 0;
	private static final int CHARING = 1;
	private static final int CHARING_COMPLETE = 2;
	private int ICON_WIDTH = 120; 
	private static final int ICON_HEIGHT = 80;
	private static final int TEXT_SIZE = 12;

	public DoorBatteryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// Replaces the default width with one third of the default display width.
		ICON_WIDTH = wm.getDefaultDisplay().getWidth() / 3;
		batteryImage = new ImageView(context, attrs);
		batteryImage
				.setLayoutParams(new ViewGroup.LayoutParams(dip2px(context, 30), dip2px(context, 30)));
		batteryImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		batteryImage.setPadding(0, 0, 0, 0);
		textView = new TextView(context, attrs);
		textView.setGravity(Gravity.CENTER_HORIZONTAL);
		textView.setPadding(0, 0, 0, 0);
		textView.setTextSize(TEXT_SIZE);
		setBackgroundResource(R.color.transparent);
		setOrientation(HORIZONTAL);
		addView(batteryImage);
		addView(textView);
	}

	public int getBattery() {
		return battery;
	}

	/**
	 * Converts dp to pixels, rounded to the nearest whole pixel. At density 2.0, 30dp gives 30 * 2
	 * + 0.5 = 60.5, which the cast turns into 60.
	 */
	public int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	public void setBattery(int battery, int chargingState) {

		this.battery = battery;
		// While charging, the label reads 充电中 instead of a percentage. NO_CHARGE and any unknown
		// state use the plain battery icon.
		if (chargingState == CHARING) {
			textView.setText("充电中");
			batteryImage
					.setImageResource(R.drawable.stat_sys_battery_charge);
		} else if (chargingState == CHARING_COMPLETE) {
			textView.setText(battery + "%");
			batteryImage
					.setImageResource(R.drawable.stat_sys_battery_charge_anim5);
		} else {
			textView.setText(battery + "%");
			batteryImage.setImageResource(R.drawable.stat_sys_battery);
		}
		
		// Runs after setImageResource so the level reaches the drawable just set. The battery
		// value is used directly as the level.
		batteryImage.getDrawable().setLevel(battery);
	}

}
