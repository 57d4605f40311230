// Stand-in for iflytek MSC's SpeechRecognizer (closed speech SDK, not to be had). It hears nothing:
// startListening hands the listener the text set by setStandInText or the system property
// stand-in.speech.text, as MSC dictation JSON ({"sn","ls","ws":[{"cw":[{"w"}]}]}), plus a closing
// "。" result when asr_ptt is not "0"; with no text it reports SpeechError 10118 (no speech).
// Callbacks run on the main looper.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

public class SpeechRecognizer {
	public static final String TEXT_PROPERTY = "stand-in.speech.text";
	private static volatile String sText;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final HashMap<String, String> mParams = new HashMap<String, String>();
	private boolean mDestroyed;

	/** The text the next recognitions hear; null falls back to the system property. */
	public static void setStandInText(String text) {
		sText = text;
	}

	private static String heardText() {
		String t = sText != null ? sText : System.getProperty(TEXT_PROPERTY);
		return t == null || t.length() == 0 ? null : t;
	}

	public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
		final SpeechRecognizer r = new SpeechRecognizer();
		if (listener != null) {
			r.mHandler.post(new Runnable() {
				public void run() {
					listener.onInit(0);
				}
			});
		}
		return r;
	}

	public boolean setParameter(String key, String value) {
		mParams.put(key, value);
		return true;
	}

	public int startListening(final RecognizerListener listener) {
		if (mDestroyed) {
			return -1;
		}
		final String text = heardText();
		final boolean punctuation = !"0".equals(mParams.get("asr_ptt"));
		mHandler.post(new Runnable() {
			public void run() {
				listener.onBeginOfSpeech();
				if (text == null) {
					listener.onError(new SpeechError(SpeechError.NO_SPEECH, "您好像没有说话哦."));
					return;
				}
				listener.onEndOfSpeech();
				listener.onResult(new RecognizerResult(json(1, !punctuation, text)), !punctuation);
				if (punctuation) {
					listener.onResult(new RecognizerResult(json(2, true, "。")), true);
				}
			}
		});
		return 0;
	}

	private static String json(int sn, boolean last, String word) {
		try {
			JSONObject cw = new JSONObject().put("sc", 0).put("w", word);
			JSONObject ws = new JSONObject().put("bg", 0).put("cw", new JSONArray().put(cw));
			return new JSONObject().put("sn", sn).put("ls", last).put("bg", 0).put("ed", 0)
					.put("ws", new JSONArray().put(ws)).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public void cancel() {
		mHandler.removeCallbacksAndMessages(null);
	}

	public boolean destroy() {
		cancel();
		mDestroyed = true;
		return true;
	}
}
