package com.galnovan.boxassistant.tv.boxapp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;

import java.util.LinkedList;

/**
 * Queues Runnables from any thread and runs them on the main thread, one each time its queue
 * goes idle, so UI updates wait for pending input and drawing.
 */
class DeferredHandler {
	private final LinkedList<Runnable> mQueue = new LinkedList<Runnable>();
	private boolean mIdlerAdded;

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			synchronized (mQueue) {
				if (mIdlerAdded || mQueue.isEmpty()) {
					return;
				}
				mIdlerAdded = true;
			}
			Looper.myQueue().addIdleHandler(mIdler);
		}
	};

	private final MessageQueue.IdleHandler mIdler = new MessageQueue.IdleHandler() {
		public boolean queueIdle() {
			Runnable r;
			synchronized (mQueue) {
				mIdlerAdded = false;
				r = mQueue.poll();
				if (!mQueue.isEmpty()) {
					mHandler.sendEmptyMessage(0);
				}
			}
			if (r != null) {
				r.run();
			}
			return false;
		}
	};

	public void post(Runnable runnable) {
		synchronized (mQueue) {
			mQueue.add(runnable);
		}
		mHandler.sendEmptyMessage(0);
	}
}
