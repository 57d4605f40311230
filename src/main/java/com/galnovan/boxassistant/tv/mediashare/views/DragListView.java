/*
 * Routes every touch through a DragThrowHelper before the ListView sees it. While a drag owns the
 * touch stream the helper consumes the events; otherwise scrolling and item clicks work as usual.
 * Plain clicks reach the ShortClickListener with the adapter position. The start and end of a drag
 * call MusicListActivity's static show and hide methods, and a throw sends one message to each
 * registered Handler.
 */
package com.galnovan.boxassistant.tv.mediashare.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galnovan.boxassistant.constants.MediaShareConstants;
import com.galnovan.boxassistant.tv.mediashare.music.MusicListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Music list: a tap reports the row to the ShortClickListener; a thrown row posts ON_MEDIA_FLY_EVENT with
 * its index in arg1 to every registered handler.
 */
public class DragListView extends ListView {

	public interface ShortClickListener {
		void click(int itemNo);
	}

	private final List<Handler> handlers = new ArrayList<Handler>();
	private ShortClickListener shortClickListener;
	private final DragThrowHelper gesture = new DragThrowHelper(this) {
		@Override
		protected void onDragState(boolean dragging) {
			if (dragging)
				MusicListActivity.showAnimal();
			else
				MusicListActivity.hiddenAnimal();
		}

		@Override
		protected void onThrow(int index) {
			// Loops over a snapshot, so adding or removing handlers while messages are being sent
			// cannot disturb the iteration.
			for (Handler h : new ArrayList<Handler>(handlers))
				h.obtainMessage(MediaShareConstants.ON_MEDIA_FLY_EVENT, index, 0).sendToTarget();
		}
	};

	public DragListView(Context context) {
		this(context, null);
	}

	public DragListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (shortClickListener != null)
					shortClickListener.click(position);
			}
		});
	}

	public void setShortClickListener(ShortClickListener listener) {
		shortClickListener = listener;
	}

	public void AddHandlerListener(Handler handler) {
		// A handler already registered is not added again, so it gets one message per throw.
		if (!handlers.contains(handler))
			handlers.add(handler);
	}

	public void removeHandlerListener(Handler handler) {
		handlers.remove(handler);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The helper sees each event first; whenever it returns true the ListView's own dispatch
		// is skipped for that event.
		return gesture.onTouch(ev) || super.dispatchTouchEvent(ev);
	}
}
