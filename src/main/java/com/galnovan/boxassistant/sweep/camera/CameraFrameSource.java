/*
 * Turns the back camera's preview into ZXing luminance frames for a FrameListener. start stores
 * the holder and listener and registers for surface callbacks. The camera opens at once if the
 * surface is already valid, and otherwise in surfaceCreated. It closes in surfaceDestroyed or
 * stop. Each frame is wrapped whole, using the preview size read when the camera opened.
 */
package com.galnovan.boxassistant.sweep.camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.galnovan.boxassistant.ALog;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.util.List;

/**
 * Frames from the back camera's preview (NV21, whose first plane is the luminance ZXing reads),
 * shown on the given surface. Opens once the surface exists.
 */
@SuppressWarnings("deprecation")
public class CameraFrameSource implements FrameSource, SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera camera;
	private SurfaceHolder holder;
	private FrameListener listener;
	private int width;
	private int height;

	@Override
	public void start(SurfaceHolder preview, FrameListener listener) {
		this.holder = preview;
		this.listener = listener;
		preview.addCallback(this);
		if (preview.getSurface() != null && preview.getSurface().isValid()) {
			open();
		}
	}

	private void open() {
		// Both start and surfaceCreated can call open, so a camera that is already open is kept as
		// it is.
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
			// Camera.open gives null when there is no back-facing camera; width and height then
			// keep their old values.
			if (camera == null) {
				return;
			}
			Camera.Parameters p = camera.getParameters();
			List<String> modes = p.getSupportedFocusModes();
			// Continuous-picture focus is applied only when the camera lists it; otherwise the
			// camera's current mode stays.
			if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(p);
			}
			// The size is read after setParameters, so width and height describe the buffers
			// onPreviewFrame will get.
			Camera.Size size = camera.getParameters().getPreviewSize();
			width = size.width;
			height = size.height;
			// This rotates only what is shown on screen; the callback bytes keep the sensor's
			// orientation.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			ALog.i("camera open failed " + e);
			// Releases a camera that was only partly set up, so that a later surfaceCreated can
			// try again.
			close();
		}
	}

	private void close() {
		if (camera != null) {
			// The callback is cleared before release so that no frame arrives for a released
			// camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void stop() {
		if (holder != null) {
			holder.removeCallback(this);
		}
		close();
		listener = null;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// The Y plane alone takes width*height bytes, for example 307200 at 640x480. Shorter
		// buffers are skipped, and so are frames after stop has cleared the listener.
		if (listener != null && data != null && data.length >= width * height) {
			listener.onFrame(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder h) {
		open();
	}

	@Override
	public void surfaceChanged(SurfaceHolder h, int format, int w, int hgt) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder h) {
		close();
	}
}
