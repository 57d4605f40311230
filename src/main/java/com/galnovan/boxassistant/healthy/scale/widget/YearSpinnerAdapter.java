/*
 * Binds the given year strings to a spinner, with the platform item for the closed view and the
 * app's layout for the drop-down rows.
 */
package com.galnovan.boxassistant.healthy.scale.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.galnovan.boxassistant.R;

import java.util.List;

/** Spinner items for the history years, oldest first. */
public class YearSpinnerAdapter extends ArrayAdapter<String> {

	public YearSpinnerAdapter(Context context, List<String> years) {
		super(context, android.R.layout.simple_spinner_item, years);
		setDropDownViewResource(R.layout.spinner_dropdown);
	}
}
