/*
 * Shows a full-width popup of fixed height, centred over a parent view, with a progress indicator
 * that can be turned into an error state showing a message and a close button. The constructor
 * inflates the layout and builds the window once. showAtLocation and hide then show and dismiss
 * that same window. checkCodeFailed edits the inflated view in place, so the change appears in a
 * popup that is already showing.
 */
package com.galnovan.boxassistant.home;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnovan.boxassistant.R;

public class PopupCheckCode
{
	private View 			ccview;
	private PopupWindow 	pop;
	
	
	public PopupCheckCode(Context context)
	{
		super();
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ccview = inflater.inflate(R.layout.checkcode_progress_layout, null);
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// 120 density-independent pixels converted to pixels: a density of 2.0 gives 240 px.
		int height = (int)(dm.density*120);
		pop = new PopupWindow(ccview, LayoutParams.FILL_PARENT, height, true);
		pop.setOutsideTouchable(true);
		// This replaces the focusable value of true passed to the constructor on the line above.
		pop.setFocusable(false);
	}
	
	public void showAtLocation(View parent)
	{
		pop.showAtLocation(parent, Gravity.CENTER, 0, 0);
	}
	
	public void hide()
	{
		pop.dismiss();
	}
	
	public void checkCodeFailed(String msg)
	{
		ccview.setBackgroundResource(R.drawable.checkcode_progress_bg);
		
		ProgressBar bar = (ProgressBar) ccview.findViewById(R.id.checkcode_progressbar);
		bar.setVisibility(View.INVISIBLE);
		
		TextView tiptext = (TextView) ccview.findViewById(R.id.checkcode_info);
		tiptext.setText(msg);
		tiptext.setVisibility(View.VISIBLE);
		
		Button button = (Button) ccview.findViewById(R.id.checkcode_button);
		button.setVisibility(View.VISIBLE);
		// The button only dismisses the popup, which is the same effect as hide().
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pop.dismiss();
			}
		});
	}
}
