/*
 * Single-method callback that receives a view and its current integer value.
 */
package com.galnovan.widget.listener;

import android.view.View;

public interface SnappingStepperValueChangeListener
{
	void onValueChange(View view, int currentValue);
}
