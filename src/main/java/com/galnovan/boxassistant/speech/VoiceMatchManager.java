/*
 * Wraps a speech dictation SDK behind a lazily created singleton. init must receive an Activity
 * before show, setParam or cancel are used, because those methods read the recognizer, dialog and
 * preferences that init creates. show clears the collected text, applies language and endpoint
 * settings from the "com.iflytek.setting" preferences, and opens the dictation dialog. The dialog
 * listener appends each partial result to mVoiceContent; on the last result it trims one trailing
 * punctuation character and passes the text to the OnVoiceListener, a toast and the bound
 * EditText. init also loads the MapManager and gives it the saved area name.
 */
package com.galnovan.boxassistant.speech;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.ui.RecognizerDialog;
import com.iflytek.cloud.ui.RecognizerDialogListener;
import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.SaveInstance;
import com.galnovan.boxassistant.speech.util.JsonParser;
import com.galnovan.boxassistant.speech.util.TxMap;

public class VoiceMatchManager {
	private static String TAG = VoiceMatchManager.class.getSimpleName();
	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully constructed
	 * instance to other threads.
	 */
	private static volatile VoiceMatchManager mVoiceManager;
	/**
	 * Set by init through a cast, so passing init a Context that is not an Activity throws
	 * ClassCastException; showTip needs the Activity for runOnUiThread.
	 */
	private Activity mContext;
	private EditText mResultText;
	private SpeechRecognizer mIat;
	private Toast mToast;
	// 语音听写UI
	private RecognizerDialog iatDialog;
	private SharedPreferences mSharedPreferences;
	public final static String END_TAG = "。";
	/**
	 * Receives the final recognized text and any text passed to parseText; while it is null,
	 * results only update the toast and the EditText.
	 */
	private OnVoiceListener mOnVoiceListener;
	private MapManager mMapManager;

	public interface OnVoiceListener {
		void onResult(String text);
	}

	/**
	 * Private, so instances come only from getInstance; MapManager is fetched once here, before
	 * init runs.
	 */
	private VoiceMatchManager() {
		mMapManager = MapManager.getChannelMapManager();
	}

	/**
	 * The first null test keeps later calls from taking the lock, and the second test inside the
	 * lock stops two threads that both saw null from each creating an instance.
	 */
	public static VoiceMatchManager getInstance() {
		if (mVoiceManager == null) {
			synchronized (VoiceMatchManager.class) {
				if (mVoiceManager == null) {
					mVoiceManager = new VoiceMatchManager();
				}
			}
		}
		return mVoiceManager;
	}

	public void init(Context context) {
		mContext = (Activity) context;
		// 设置你申请的应用appid
		SpeechUtility.createUtility(mContext, "appid=YOUR_APP_ID");
		// 使用SpeechRecognizer对象，可根据回调消息自定义界面；
		mIat = SpeechRecognizer.createRecognizer(mContext, mInitListener);
		// 初始化听写Dialog
		iatDialog = new RecognizerDialog(mContext, mInitListener);
		// Private preferences file that setParam reads; each key falls back to a default when it
		// is unset.
		mSharedPreferences = mContext.getSharedPreferences(
				"com.iflytek.setting", Activity.MODE_PRIVATE);
		// A single Toast reused by showTip, so each new tip replaces the text shown instead of
		// stacking toasts.
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		mMapManager.parse(mContext);
		// The default TxMap.SPLIT contains no colon, so the steps below turn it into an empty
		// string.
		String areaname = SaveInstance.getInstance().getString("area_name", TxMap.SPLIT);
		String[] value = areaname.split(":");
		// Drops the part before the first colon and turns every colon into '@': "a:b:c" gives
		// "a@b@c".substring(1) = "@b@c".
		mMapManager.setNativeMap(areaname.replace(":", "@").substring(value[0].length()));
		initSpeech();
	}

	public void setEditText(EditText text) {
		mResultText = text;
	}

	public MapManager getMapManger() {
		return mMapManager;
	}

	public void setOnVoiceListener(OnVoiceListener listener) {
		mOnVoiceListener = listener;
	}

	public void parseText(String text) {
		if (mOnVoiceListener != null) {
			mOnVoiceListener.onResult(text);
		}
	}

	public void show() {
		// Does nothing while the dialog is open, so a second call cannot reset the text in the
		// middle of a dictation.
		if (!iatDialog.isShowing()) {
			// Cleared before each session because the result listeners append to it rather than
			// replace it.
			mVoiceContent = "";
			setParam();
			// 显示听写对话框
			iatDialog.setListener(recognizerDialogListener);
			iatDialog.show();
			showTip("begin");
			ret = 0;
		}
	}

	public void initSpeech() {
	}

	private String mVoiceContent;

	/**
	 * Posts to the UI thread so that SDK callbacks arriving on other threads can still show tips;
	 * mContext and mToast must already be set by init.
	 */
	public void showTip(final String tip) {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mToast.setText(tip);
				mToast.show();
			}
		});
	}

	/**
	 * 初始化监听器。
	 */
	private InitListener mInitListener = new InitListener() {

		@Override
		public void onInit(int code) {
			ALog.i("SpeechRecognizer init() code = " + code);
			// The same listener serves both the recognizer and the dialog, and any nonzero code is
			// reported as a failed init.
			if (code != 0) {
				showTip("初始化失败,错误码：" + code);
			}
		}
	};

	/**
	 * 听写监听器。
	 */
	private RecognizerListener recognizerListener = new RecognizerListener() {

		@Override
		public void onBeginOfSpeech() {
			// 此回调表示：sdk内部录音机已经准备好了，用户可以开始语音输入
			showTip("开始说话");
			// Reset here too, so text from an earlier utterance is not put in front of this one.
			mVoiceContent = "";
		}

		@Override
		public void onError(SpeechError error) {
			showTip(error.getPlainDescription(true));
		}

		@Override
		public void onEndOfSpeech() {
			// 此回调表示：检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
			showTip("结束说话");
		}

		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			String text = JsonParser.parseIatResult(results.getResultString());
			ALog.i("text = " + text + "isLast = " + isLast);
			if (mVoiceContent == null) {
				mVoiceContent = text;
			} else {
				mVoiceContent += text;
			}
			if (isLast) {
				// 去掉结果末尾的标点
                mVoiceContent = mVoiceContent.substring(0,mVoiceContent.length()-1);
				if (mOnVoiceListener != null) {
					mOnVoiceListener.onResult(mVoiceContent);
				}
				showTip(mVoiceContent);
			}
			if (mResultText != null) {
				mResultText.setText(mVoiceContent);
                mResultText.setSelection(mResultText.length());
			}
		}

		@Override
		public void onVolumeChanged(int volume) {
			showTip("当前正在说话，音量大小：" + volume);
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}
	};

	private int ret = 0; // 函数调用返回值

	/**
	 * 听写UI监听器
	 */
	private RecognizerDialogListener recognizerDialogListener = new RecognizerDialogListener() {
		@Override
		public void onResult(RecognizerResult results, boolean isLast) {
			// Each callback carries one JSON segment; the parsed text is appended, so
			// mVoiceContent holds the whole utterance so far.
			String text = JsonParser.parseIatResult(results.getResultString());
			ALog.i("text = " + text + "isLast = " + isLast);
			// The field is null only before the first show call; after that it starts each session
			// as "".
			if (mVoiceContent == null) {
				mVoiceContent = text;
			} else {
				mVoiceContent += text;
			}
			// Removes one trailing character only when it is not a letter or digit, so "open tv."
			// becomes "open tv" while "cctv5" is kept; the length check stops an empty result from
			// throwing.
			if (isLast) {
				// 去掉结果末尾的标点
				if (mVoiceContent.length() > 0 && !Character.isLetterOrDigit(
						mVoiceContent.charAt(mVoiceContent.length() - 1))) {
                mVoiceContent = mVoiceContent.substring(0,mVoiceContent.length()-1);
				}
				if (mOnVoiceListener != null) {
					mOnVoiceListener.onResult(mVoiceContent);
				}
				showTip(mVoiceContent);
			}
			// Runs for partial and last results alike, so the EditText shows the text as it grows,
			// with the cursor kept at its end.
			if (mResultText != null) {
				mResultText.setText(mVoiceContent);
                mResultText.setSelection(mResultText.length());
			}
		}

		/**
		 * 识别回调错误.
		 */
		@Override
		public void onError(SpeechError error) {
			showTip(error.getPlainDescription(true));
		}

	};

	/**
	 * 参数设置
	 */
	@SuppressLint("SdCardPath")
	public void setParam() {
		// Any stored value other than en_us is also used as the accent, so the default "mandarin"
		// sets language zh_cn with accent mandarin.
		String lag = mSharedPreferences.getString("iat_language_preference",
				"mandarin");
		if (lag.equals("en_us")) {
			// 设置语言
			mIat.setParameter("language", "en_us");
		} else {
			// 设置语言
			mIat.setParameter("language", "zh_cn");
			// 设置语言区域
			mIat.setParameter("accent", lag);
		}
		// 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
		mIat.setParameter("vad_bos",
				mSharedPreferences.getString("iat_vadbos_preference", "4000"));

		// 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入，
		// 自动停止录音
		mIat.setParameter("vad_eos",
				mSharedPreferences.getString("iat_vadeos_preference", "1000"));

		// 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
		mIat.setParameter("asr_ptt",
				mSharedPreferences.getString("iat_punc_preference", "1"));

		// 设置音频保存路径
		mIat.setParameter("asr_audio_path",
				"/sdcard/iflytek/wavaudio.pcm");
	}

	/**
	 * Cancels the current session and then releases mIat; a later init creates a new recognizer.
	 */
	public void cancel() {
		mIat.cancel();
		mIat.destroy();
	}
}
