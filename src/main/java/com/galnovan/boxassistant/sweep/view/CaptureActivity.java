/*
 * Shows a QR scanner screen built in code: a SurfaceView with a hint line at the bottom. onResume
 * picks the frame source and starts it with this activity as the listener; onPause stops it. When
 * the camera is used on API 23 and later, camera permission is requested first. Frames are decoded
 * one at a time on a single background thread. The first decoded text is posted to the UI thread,
 * set as the result, and then the activity finishes.
 */
package com.galnovan.boxassistant.sweep.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovan.boxassistant.sweep.camera.CameraFrameSource;
import com.galnovan.boxassistant.sweep.camera.FrameSource;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * QR scan: decodes the frames of the frame source (the phone camera unless setFrameSource gave
 * another) and returns the first code's text as RESULT_OK with extra RESULT.
 */
public class CaptureActivity extends Activity implements FrameSource.FrameListener {
	public static final String RESULT = "result";
	private static final int REQUEST_CAMERA = 1;
	/**
	 * This is static, so it applies to every CaptureActivity created later, until it is reset with
	 * null.
	 */
	private static FrameSource sFrameSource;

	private SurfaceView mPreview;
	private FrameSource mSource;
	private final ExecutorService mDecoder = Executors.newSingleThreadExecutor();
	private final AtomicBoolean mBusy = new AtomicBoolean();
	/**
	 * Set once a result has been delivered; after that, new frames and results are ignored.
	 */
	private boolean mDone;

	/** null goes back to the phone camera. */
	public static void setFrameSource(FrameSource source) {
		sFrameSource = source;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		FrameLayout root = new FrameLayout(this);
		mPreview = new SurfaceView(this);
		root.addView(mPreview);
		TextView hint = new TextView(this);
		hint.setText("将二维码放入框内，即可自动扫描");
		hint.setTextColor(0xFFFFFFFF);
		root.addView(hint, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		setContentView(root);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The source is picked again on each resume, so a change made with setFrameSource takes
		// effect at the next onResume.
		mSource = sFrameSource != null ? sFrameSource : new CameraFrameSource();
		if (sFrameSource == null && Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
			// Returns without starting the source. onRequestPermissionsResult handles only a
			// refusal, so the source starts when onResume runs again after the permission dialog.
			return;
		}
		mSource.start(mPreview.getHolder(), this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults, which comes from an interrupted request, counts as a refusal.
		if (requestCode == REQUEST_CAMERA
				&& (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
			Toast.makeText(this, "没有相机权限，无法扫描", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onPause() {
		mSource.stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// shutdownNow interrupts a decode that is running and drops any that are queued.
		mDecoder.shutdownNow();
		super.onDestroy();
	}

	/** One frame is decoded at a time; frames that come meanwhile are dropped. */
	@Override
	public void onFrame(final LuminanceSource frame) {
		// compareAndSet lets exactly one frame through while a decode is pending; the others
		// return at once.
		if (mDone || !mBusy.compareAndSet(false, true)) {
			return;
		}
		mDecoder.execute(new Runnable() {
			@Override
			public void run() {
				final String text = decode(frame);
				// The busy flag is cleared before posting, so the next frame can start decoding
				// while delivery is still pending. deliver's mDone check keeps a second result
				// from being set.
				mBusy.set(false);
				if (text != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							deliver(text);
						}
					});
				}
			}
		});
	}

	/**
	 * Returns null for any ReaderException, which covers frames with no readable QR code.
	 */
	static String decode(LuminanceSource frame) {
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(frame))).getText();
		} catch (ReaderException e) {
			return null;
		}
	}

	private void deliver(String text) {
		if (mDone) {
			return;
		}
		mDone = true;
		setResult(RESULT_OK, new Intent().putExtra(RESULT, text));
		finish();
	}
}
