/*
 * A popup anchored at the top that shows the name of the box being connected and a 0–100 progress
 * bar. Callers show it, feed it progress and hide it, and its hide button either dismisses it or
 * hands the action to a registered listener.
 */
package com.galnovan.boxassistant.home.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.R;

public class PopConnectProgressView implements View.OnClickListener {
	private PopupWindow pop;
	private TextView boxName;
	private NumberProgressBar progressBar;
	private Button hideBtn;
	private String name;
	private ConnectingClickListener listener;

	public PopConnectProgressView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.connect_progress_layout, null);
		boxName = (TextView) view.findViewById(R.id.con_progress_boxname);
		progressBar = (NumberProgressBar) view
				.findViewById(R.id.con_progress_numberbar);
		progressBar.setMax(100);
		hideBtn = (Button) view.findViewById(R.id.con_progress_hidebtn);
		hideBtn.setOnClickListener(this);
		// Built once in the constructor; show and hide reuse the same window.
		pop = new PopupWindow(view, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		pop.setOutsideTouchable(true);
	}

	public void hide() {
		try {
			// Exceptions from dismiss are logged rather than thrown.
			if (pop.isShowing()) {
				pop.dismiss();
			}
		} catch (Exception e) {
			ALog.i("PopConnectProgressView", "hide e=" + e);
		}
	}

	public void show(View parent, BoxInfo box) {
		// While the popup is already showing, a call neither changes the name nor moves the
		// window. Only a null stbName falls back to stbId; an empty one is shown as it is.
		if (!pop.isShowing()) {
			name = (box.stbName == null) ? box.stbId : box.stbName;
			boxName.setText(name);
			// The y offset is title_layout_height, measured from the top-left of the parent's
			// window.
			pop.showAtLocation(
					parent,
					Gravity.TOP
							| Gravity.LEFT,
					0,
					progressBar
							.getContext()
							.getResources()
							.getDimensionPixelSize(R.dimen.title_layout_height));
			pop.update();
		}
	}

	public void setProgress(int progress) {
		progressBar.setProgress(progress);
	}

	/**
	 * The name from the most recent show; null before the first.
	 */
	public String getConnectingBoxName() {
		return name;
	}

	@Override
	public void onClick(View v) {
		if (v == hideBtn) {
			// With no listener the button dismisses the popup itself; with one, hiding is left to
			// hideButtonClicked.
			if (listener == null) {
				pop.dismiss();
			} else {
				listener.hideButtonClicked();
			}
		}
	}

	public interface ConnectingClickListener {
		void hideButtonClicked();
	}

	public void setConnectingClickListener(ConnectingClickListener listener) {
		this.listener = listener;
	}
}
