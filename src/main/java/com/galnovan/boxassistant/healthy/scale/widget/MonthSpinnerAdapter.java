package com.galnovan.boxassistant.healthy.scale.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.galnovan.boxassistant.R;

/** Spinner items for the history months; position 0 is the whole-year entry. */
public class MonthSpinnerAdapter extends ArrayAdapter<String> {

	public MonthSpinnerAdapter(Context context, String[] months) {
		super(context, android.R.layout.simple_spinner_item, months);
		setDropDownViewResource(R.layout.spinner_dropdown);
	}
}
