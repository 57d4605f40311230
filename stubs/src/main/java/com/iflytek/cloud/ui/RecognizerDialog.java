// Stand-in for iflytek MSC's RecognizerDialog (closed speech SDK, not to be had): no window; show()
// runs one recognition of the stand-in SpeechRecognizer (default parameters) and passes its results
// or error to the listener. It counts as showing until the last result or the error.
package com.iflytek.cloud.ui;

import android.content.Context;
import android.os.Bundle;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

public class RecognizerDialog {
	private final SpeechRecognizer mRecognizer;
	private RecognizerDialogListener mListener;
	private boolean mShowing;

	public RecognizerDialog(Context context, InitListener listener) {
		mRecognizer = SpeechRecognizer.createRecognizer(context, listener);
	}

	public void setListener(RecognizerDialogListener listener) {
		mListener = listener;
	}

	public boolean isShowing() {
		return mShowing;
	}

	public void show() {
		if (mShowing) {
			return;
		}
		mShowing = true;
		mRecognizer.startListening(new RecognizerListener() {
			public void onBeginOfSpeech() {
			}

			public void onEndOfSpeech() {
			}

			public void onVolumeChanged(int volume) {
			}

			public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
			}

			public void onError(SpeechError error) {
				mShowing = false;
				if (mListener != null) {
					mListener.onError(error);
				}
			}

			public void onResult(RecognizerResult result, boolean isLast) {
				if (isLast) {
					mShowing = false;
				}
				if (mListener != null) {
					mListener.onResult(result, isLast);
				}
			}
		});
	}
}
