/*
 * Shows three reference tables (body fat, calories, water) built from string-array resources, with
 * a button that switches between the male and female sets. onCreate sets the layout, tints the
 * status bar, finds the views and calls setUIView to fill the tables. Each table method clears its
 * container and inflates one row layout per fixed-size group of strings. Clicking the gender
 * button flips mGender, swaps the button background and rebuilds all three tables; the back view
 * closes the screen.
 */
package com.galnovan.boxassistant.healthy.scale.setting;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovan.boxassistant.R;
import com.galnovan.boxassistant.home.RootActivity;
import com.galnovan.widget.SystemBarTintManager;

public class ScaleParamReferenceActivity extends RootActivity implements
		View.OnClickListener {

	private ImageView mBackView;
	private LinearLayout mCalLayout;
	private LinearLayout mFatLayout;
	private LinearLayout mWaterLayout;
	private Button mGenderBtn;
	private final static int BOY = 0;
	private final static int Girl = 1;
	/**
	 * Starts as Girl, so the first render uses the female arrays; any value other than Girl
	 * selects the male arrays.
	 */
	private int mGender = Girl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scale_info_fragment);
		setImmserseHead();
		intLayout();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}

	/**
	 * On KitKat and later the status bar is made translucent, then SystemBarTintManager is asked
	 * to tint it with the tab_head_back color.
	 */
	private void setImmserseHead() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window win = getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			winParams.flags |= bits;
			win.setAttributes(winParams);
		}

		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);		
		tintManager.setStatusBarTintResource(R.color.tab_head_back);
	}
	
	/**
	 * Must run after setContentView, because findViewById searches the layout set there.
	 */
	private void intLayout() {
		mGenderBtn = (Button) findViewById(R.id.scale_info_gender);
		mGenderBtn.setOnClickListener(this);
		mBackView =  (ImageView) findViewById(R.id.back);
		mBackView.setOnClickListener(this);
		mCalLayout = (LinearLayout) findViewById(R.id.cal_table);
		mFatLayout = (LinearLayout) findViewById(R.id.fat_table);
		mWaterLayout = (LinearLayout) findViewById(R.id.water_table);
		setUIView();
	}

	void setUIView() {

		setFat();
		setCal();
		setWater();
	}

	void setFat() {
		String[] arrayOfFat;
		// The male array is used whenever mGender differs from Girl, which covers BOY.
		if (mGender != Girl) {
			arrayOfFat = getResources().getStringArray(
					R.array.fat_table_male);
		} else {
			arrayOfFat = getResources().getStringArray(
					R.array.fat_table_female);
		}
		LinearLayout fatLay;
		// Clearing first lets a gender toggle replace the rows instead of appending a second
		// table.
		mFatLayout.removeAllViews();
		// Five strings make one row, and integer division drops a trailing partial group; for
		// example, 23 strings give 4 rows and strings 20 to 22 are never shown.
		for (int k = 0; k < arrayOfFat.length / 5; k++) {
			fatLay = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.info_fat_table_item_lay, mFatLayout, false);
			for (int j = 0; j < fatLay.getChildCount(); j++) {
				TextView localTextView = (TextView) fatLay.getChildAt(j);
				// The flat index assumes the row has as many TextView children as strings per
				// group; with 5 children, row 2, column 3 reads element 13. The length check
				// guards against a layout with more children than that.
				int i = j + fatLay.getChildCount() * k;
				if ((localTextView != null) && (i < arrayOfFat.length))
					localTextView.setText(arrayOfFat[i]);
			}
			mFatLayout.addView(fatLay);
		}
	}

	void setCal() {
		String[] arrayOfCal;
		if (mGender != Girl) {
			arrayOfCal = getResources().getStringArray(
					R.array.cal_table_male);
		} else {
			arrayOfCal = getResources().getStringArray(
					R.array.cal_table_female);
		}
		LinearLayout calLay;
		mCalLayout.removeAllViews();
		// Two strings per row, so 10 strings give 5 rows.
		for (int k = 0; k < arrayOfCal.length / 2; k++) {
			calLay = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.info_cal_table_item_lay, mCalLayout, false);
			for (int j = 0; j < calLay.getChildCount(); j++) {
				TextView localTextView = (TextView) calLay.getChildAt(j);
				int i = j + calLay.getChildCount() * k;
				if ((localTextView != null) && (i < arrayOfCal.length)) {
					localTextView.setText(arrayOfCal[i]);
				}
			}
			mCalLayout.addView(calLay);
		}
	}

	void setWater() {
		String[] arrayOfWater;
		if (mGender != Girl) {
			arrayOfWater = getResources().getStringArray(
					R.array.water_table_male);
		} else {
			arrayOfWater = getResources().getStringArray(
					R.array.water_table_female);
		}
		LinearLayout waterLay;
		mWaterLayout.removeAllViews();
		// Four strings per row, so 12 strings give 3 rows.
		for (int k = 0; k < arrayOfWater.length / 4; k++) {
			waterLay = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.info_water_table_item_lay, mWaterLayout, false);
			for (int j = 0; j < waterLay.getChildCount(); j++) {
				TextView localTextView = (TextView) waterLay.getChildAt(j);
				int i = j + waterLay.getChildCount() * k;
				if ((localTextView != null) && (i < arrayOfWater.length)) {
					localTextView.setText(arrayOfWater[i]);
				}
			}
			mWaterLayout.addView(waterLay);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		// The new background shows the newly selected gender, and setUIView redraws every table
		// with that gender's arrays.
		case R.id.scale_info_gender:
			if (mGender != Girl) {
				mGender = Girl;
				mGenderBtn.setBackground(getResources().getDrawable(R.drawable.gender_female));
			} else {
				mGender = BOY;
				mGenderBtn.setBackground(getResources().getDrawable(R.drawable.gender_male));
			}
			setUIView();
			
			break;			
		}
	}

}
