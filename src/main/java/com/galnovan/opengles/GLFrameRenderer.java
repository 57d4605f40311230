/*
 * Shows YUV420P video frames on a surface with OpenGL ES 2.0. The caller first sets the frame size
 * with update(w, h), which allocates the Y, U and V buffers, and then passes each frame's planes
 * to update(y, u, v), which copies them under mLock and asks for a render. On the GL thread,
 * onSurfaceCreated builds the shader program and three textures, and each onDrawFrame uploads all
 * three planes as luminance textures under the same lock. It then draws a full-screen quad, and
 * the fragment shader turns the samples into RGB.
 */
package com.galnovan.opengles;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws YUV420P frames (separate Y, U, V planes) onto a SurfaceHolder through GLVideoSurface: three
 * luminance textures converted to RGB in the fragment shader, stretched over the surface.
 */
public class GLFrameRenderer implements GLSurfaceView.Renderer {
	/**
	 * Passes the clip-space position and texture coordinate through unchanged, so the quad covers
	 * exactly what VERTICES gives.
	 */
	private static final String VERTEX_SHADER = "attribute vec4 aPos; attribute vec2 aTex; varying vec2 vTex;"
			+ "void main(){ gl_Position = aPos; vTex = aTex; }";
	/**
	 * Each plane is a luminance texture, so .r holds that plane's byte scaled to 0..1. Luma is
	 * offset and expanded from video range, chroma is centred on zero, and the standard BT.601
	 * coefficients give R, G and B.
	 */
	private static final String FRAGMENT_SHADER = "precision mediump float; varying vec2 vTex;"
			+ "uniform sampler2D texY; uniform sampler2D texU; uniform sampler2D texV;"
			+ "void main(){ float y = 1.164 * (texture2D(texY, vTex).r - 0.0625);"
			+ " float u = texture2D(texU, vTex).r - 0.5; float v = texture2D(texV, vTex).r - 0.5;"
			+ " gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0); }";
	/**
	 * The four clip-space corners in triangle-strip order: bottom-left, bottom-right, top-left,
	 * top-right.
	 */
	private static final float[] VERTICES = { -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f };
	/**
	 * The t axis is flipped against VERTICES, so the first row of each plane, the top of the
	 * picture, lands at the top of the screen.
	 */
	private static final float[] TEX_COORDS = { 0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f };

	private final GLVideoSurface mSurface = new GLVideoSurface();
	/**
	 * Guards the frame size and plane buffers, which the caller's thread writes and the GL thread
	 * reads.
	 */
	private final Object mLock = new Object();
	private int mVideoWidth, mVideoHeight;
	private ByteBuffer mY, mU, mV;
	private int mProgram;
	private final int[] mTextures = new int[3];
	private FloatBuffer mVertexBuf, mTexBuf;

	public GLFrameRenderer(SurfaceHolder holder) {
		mSurface.setRenderer(this);
		mSurface.updateSurface(holder);
	}

	/** null detaches the surface and stops the render thread. */
	public void updateSurface(SurfaceHolder holder) {
		mSurface.updateSurface(holder);
	}

	/**
	 * Buffers are replaced only for a positive size that differs from the current one. For 640x480
	 * that gives Y = 307200 bytes and U = V = 76800 bytes.
	 */
	public void update(int w, int h) {
		synchronized (mLock) {
			if (w > 0 && h > 0 && (w != mVideoWidth || h != mVideoHeight)) {
				mVideoWidth = w;
				mVideoHeight = h;
				mY = ByteBuffer.allocate(w * h);
				mU = ByteBuffer.allocate(w * h / 4);
				mV = ByteBuffer.allocate(w * h / 4);
			}
		}
	}

	/** Plane sizes must match the last update(w, h); other frames are dropped. */
	public void update(byte[] ydata, byte[] udata, byte[] vdata) {
		// Frames arrive before any size is set, or with plane lengths that differ from the
		// buffers, are dropped without requesting a render.
		synchronized (mLock) {
			if (mY == null || ydata.length != mY.capacity() || udata.length != mU.capacity()
					|| vdata.length != mV.capacity()) {
				return;
			}
			// clear, then put, then position(0) leaves each buffer holding the whole plane, read
			// from its start by glTexImage2D.
			mY.clear();
			mY.put(ydata).position(0);
			mU.clear();
			mU.put(udata).position(0);
			mV.clear();
			mV.put(vdata).position(0);
		}
		// Called after the lock is released, so the render thread is never woken while this thread
		// still holds mLock.
		mSurface.requestRender();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Runs on the GL thread each time a context is created, so the program, buffers and
		// textures are rebuilt with it.
		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(mProgram);
		mVertexBuf = floatBuffer(VERTICES);
		mTexBuf = floatBuffer(TEX_COORDS);
		// Texture i is bound to texture unit i and to the matching sampler in upload.
		GLES20.glGenTextures(3, mTextures, 0);
		for (int tex : mTextures) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			// Linear filtering without mipmaps, plus clamp-to-edge wrapping, lets ES 2.0 sample
			// plane sizes that are not powers of two.
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The viewport covers the whole surface, so the video is stretched to fill it whatever its
		// aspect ratio.
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		// Until a frame size is known, the screen is only cleared to black.
		synchronized (mLock) {
			if (mY == null) {
				return;
			}
			GLES20.glUseProgram(mProgram);
			// Alignment 1 lets rows of any width upload, such as chroma rows of 159 bytes for a
			// video 318 pixels wide.
			GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
			// The planes are uploaded while the lock is held, so update cannot replace or refill
			// the buffers in the middle of an upload. Every draw uploads the planes again, even
			// when the frame has not changed.
			upload(0, "texY", mVideoWidth, mVideoHeight, mY);
			upload(1, "texU", mVideoWidth / 2, mVideoHeight / 2, mU);
			upload(2, "texV", mVideoWidth / 2, mVideoHeight / 2, mV);
		}
		int pos = GLES20.glGetAttribLocation(mProgram, "aPos");
		int tex = GLES20.glGetAttribLocation(mProgram, "aTex");
		// A stride of 8 bytes is two floats per vertex, matching the size of 2.
		GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 8, mVertexBuf);
		GLES20.glEnableVertexAttribArray(pos);
		GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 8, mTexBuf);
		GLES20.glEnableVertexAttribArray(tex);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * Makes the texture for unit current, replaces its whole image with the plane at w by h, and
	 * points the named sampler at that unit.
	 */
	private void upload(int unit, String sampler, int w, int h, ByteBuffer data) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextures[unit]);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0, GLES20.GL_LUMINANCE,
				GLES20.GL_UNSIGNED_BYTE, data);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, sampler), unit);
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	/**
	 * Client-side vertex arrays must be direct buffers in native byte order; at 4 bytes a float, 8
	 * values need 32 bytes.
	 */
	private static FloatBuffer floatBuffer(float[] values) {
		FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		fb.put(values).position(0);
		return fb;
	}
}
