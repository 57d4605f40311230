package com.galnovan.boxassistant.sweep.camera;

import android.view.SurfaceHolder;

import com.google.zxing.LuminanceSource;

/**
 * Where the scanner's frames come from: the phone camera (CameraFrameSource) or anything else
 * that hands in images, e.g. an RGBLuminanceSource of a bitmap.
 */
public interface FrameSource {

	interface FrameListener {
		void onFrame(LuminanceSource frame);
	}

	/** Starts delivering frames; preview is where a camera shows what it sees. */
	void start(SurfaceHolder preview, FrameListener listener);

	void stop();
}
