/*
 * A text view that acts as the removal target for apps. Drag callbacks switch its icon and text
 * color between idle, hovered and hidden states. A drop removes the dropped item, and a click
 * removes every app pending in PrepareRMBoxApp. Removals run through the model's workPost, not on
 * the calling thread.
 */
package com.galnovan.boxassistant.tv.boxapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.galnovan.boxassistant.R;

import java.util.ArrayList;

public class UninstallActionView extends TextView implements View.OnClickListener {
	
	BoxAppProtocol appProtocol;
	
	public UninstallActionView(Context context) {
		this(context, null);
	}
	
	public UninstallActionView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public UninstallActionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		setClickable(true);
		setOnClickListener(this);
		
		appProtocol = BoxAppProtocol.getInstance();
	}
	
	public void dragActionStarted() {
		setTextColor(0xffdddddd);
		setCompoundDrawablesWithIntrinsicBounds(R.drawable.boxapp_rm_normal, 0, 0, 0);
	}
	
	public void dragActionEntered() {
		setCompoundDrawablesWithIntrinsicBounds(R.drawable.boxapp_rm_active, 0, 0, 0);
		setTextColor(0xffdd0000);
	}
	
	public void dragActionExited() {
		setCompoundDrawablesWithIntrinsicBounds(R.drawable.boxapp_rm_normal, 0, 0, 0);
		setTextColor(0xffdddddd);
	}
	
	public void dragActionEnded() {
		setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		// Color 0 is fully transparent, so the text disappears along with the icon.
		setTextColor(0);
	}
	
	public void dragActionDrop(CharSequence item) {
		// The dropped item's text is passed to removeFromBox as it is.
		final String cmd = item.toString();
		appProtocol.getBoxAppModel().workPost(new Runnable() {
			@Override
			public void run() {
				appProtocol.removeFromBox(cmd);
			}
		});
	}
	
	public void show() {
		setTextColor(0xffdddddd);
		setCompoundDrawablesWithIntrinsicBounds(R.drawable.boxapp_rm_normal, 0, 0, 0);
	}
	
	public void hide() {
		setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		setTextColor(0);
	}
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Restyles only while apps are pending, so pressing the view with an empty list keeps it
		// hidden.
		if (PrepareRMBoxApp.getInstance().getRMApps().size() > 0) {
			if (isPressed()) {
				setCompoundDrawablesWithIntrinsicBounds(R.drawable.boxapp_rm_active, 0, 0, 0);
				setTextColor(0xffdd0000);
			}
			else {
				setCompoundDrawablesWithIntrinsicBounds(R.drawable.boxapp_rm_normal, 0, 0, 0);
				setTextColor(0xffdddddd);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Copied so the worker loop runs over a fixed snapshot while the shared list may change as
		// removals proceed.
		final ArrayList<BoxApp> apps = (ArrayList<BoxApp>)PrepareRMBoxApp.getInstance().getRMApps().clone();
			if (apps.size() != 0) {
				appProtocol.getBoxAppModel().workPost(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < apps.size(); i++)
							appProtocol.removeFromBox(apps.get(i));
					}
				});
			}
	}

}
