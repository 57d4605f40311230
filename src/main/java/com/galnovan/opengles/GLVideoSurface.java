/*
 * Runs a GLSurfaceView.Renderer on its own render thread against whatever SurfaceHolder is
 * attached. The outer class tracks the current holder and forwards surface availability, size and
 * render requests to GLThread. GLThread sleeps on syncObj until a frame is wanted, a surface
 * exists and the size is positive. It then lazily creates the EGL context through EglHelper,
 * recreates the window surface when the size changes, calls the renderer callbacks and swaps.
 * Callers block in surfaceUnavaliable until the render thread has released its EGL surface, and
 * the thread reaches the outer object only through a weak reference.
 */
package com.galnovan.opengles;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class GLVideoSurface implements SurfaceHolder.Callback {

    /**
     * Created once and handed to every GLThread, so the render thread never keeps this object
     * reachable; the thread checks get() for null before each use.
     */
    private final WeakReference<GLVideoSurface> mThisWeakRef =
            new WeakReference<GLVideoSurface>(this);

    private SurfaceHolder mSurfaceHolder;
    private GLSurfaceView.Renderer mRenderer;

    /**
     * Set after a null holder stopped and joined the thread, so that the next non-null holder
     * starts a fresh GLThread instead of reusing the finished one.
     */
    private boolean mUnavaliabled;

    private GLThread mGLThread;

    /**
     * Passing the same holder again does nothing, a new holder replaces the old one, and null
     * shuts the render thread down completely.
     */
    public void updateSurface(SurfaceHolder holder) {
        if (mSurfaceHolder != holder) {
            if (holder != null) {
                if (mSurfaceHolder != null) {
                    mSurfaceHolder.removeCallback(this);
                    // The old EGL surface must be released before mSurfaceHolder changes, because
                    // the render thread reads mSurfaceHolder when it creates its window surface.
                    mGLThread.surfaceUnavaliable();
                }
                mSurfaceHolder = holder;

                // A thread is started when none exists yet, or when the previous one exited after
                // a null holder and a renderer is set.
                if ((mUnavaliabled && mRenderer != null) || mGLThread == null) {
                    mGLThread = new GLThread(mThisWeakRef);
                    mGLThread.start();
                }

                mUnavaliabled = false;

                Surface surface = mSurfaceHolder.getSurface();

                // The holder's surface may already exist when it is attached, so availability and
                // size are pushed here instead of waiting for the holder callbacks.
                if (surface != null && surface.isValid()) {

                    mGLThread.surfaceAvaliable();

                    // The frame size is read in a task posted to the main looper, and only that
                    // task forwards it to the render thread.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    final SurfaceHolder surfaceHolder = mSurfaceHolder;

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Rect rect = surfaceHolder.getSurfaceFrame();

                            // For a 1920x1080 frame, the first call sets mSizeChanged and
                            // mRequestRender and wakes the thread; a later surfaceChanged with the
                            // same 1920x1080 changes nothing.
                            mGLThread.onWindowResize(rect.width(), rect.height());
                        }
                    });

                }

                mSurfaceHolder.addCallback(this);
            } else {
                // The order matters: the EGL surface is released first, then the thread is told to
                // exit and joined, and its finally block destroys the context.
                mSurfaceHolder.removeCallback(this);
                mGLThread.surfaceUnavaliable();
                mGLThread.requestExitAndWait();

                mUnavaliabled = true;
                mSurfaceHolder = null;
            }

        }
    }

    /**
     * mRenderer is read by the render thread for every callback. If a holder is already attached,
     * the surface is marked available so drawing can start once a positive size is known.
     */
    public void setRenderer(GLSurfaceView.Renderer renderer) {
        mRenderer = renderer;
        if (mGLThread == null) {
            mGLThread = new GLThread(mThisWeakRef);
            mGLThread.start();
        }

        if (mSurfaceHolder != null) {
            mGLThread.surfaceAvaliable();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // A zero width or height is stored as is, which keeps readyToDraw false until a positive
        // size arrives.
        mGLThread.onWindowResize(w, h);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mGLThread.surfaceAvaliable();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mGLThread.surfaceUnavaliable();
    }

    /**
     * Requests made before the thread next wakes merge into one frame, because the loop clears
     * mRequestRender once per frame drawn.
     */
    public void requestRender() {
        mGLThread.requestRender();
    }

    /**
     * Its state flags are changed by caller threads and by the render loop, always while holding
     * syncObj; EGL work and renderer calls happen outside the lock.
     */
    static class GLThread extends Thread {
        private EglHelper mEglHelper;

        private boolean mShouldExit;
        private boolean mHasSurface, mHaveEglSurface;
        /**
         * Starts true so that the first drawn frame also triggers onSurfaceChanged.
         */
        private boolean mSizeChanged = true;
        private boolean mHaveEglContext;
        private Object syncObj = new Object();

        private int mWidth = 0;
        private int mHeight = 0;

        /**
         * Starts true so that the first frame is drawn without an explicit request.
         */
        private boolean mRequestRender = true;

        private WeakReference<GLVideoSurface> mGLVideoSurfaceWeakRef;

        GLThread(WeakReference<GLVideoSurface> glVideoSurface) {
            mGLVideoSurfaceWeakRef = glVideoSurface;
        }

        /**
         * An InterruptedException from a wait ends the thread quietly, and the finally block in
         * guardedRun still releases the EGL surface and context.
         */
        @Override
        public void run() {
            try {
                guardedRun();
            } catch (InterruptedException e) {
            }
        }

        /**
         * Each pass decides under the lock what to create and copies the size into the locals w
         * and h. It then does the EGL work and renderer calls without the lock, so callers are not
         * blocked while a frame is drawn.
         */
        public void guardedRun() throws InterruptedException {
            mEglHelper = new EglHelper();
            mHaveEglContext = false;
            mHaveEglSurface = false;
            GL10 gl = null;

            boolean createEglSurface = false;
            boolean createEglContext = false;
            boolean sizeChanged = false;
            int w = 0, h = 0;

            try {
                while (true) {
                    synchronized (syncObj) {
                        for (;;) {
                            if (mShouldExit) {
                                return;
                            }

                            // When the surface is lost, only the EGL surface is dropped and the
                            // context is kept; notify wakes surfaceUnavaliable, which waits on
                            // mHaveEglSurface.
                            if (!mHasSurface) {
                                if (mHaveEglSurface) {
                                    mHaveEglSurface = false;
                                    mEglHelper.destroySurface();
                                    syncObj.notify();
                                }
                            }

                            if (readyToDraw()) {
                                // The context is created lazily on the first frame, kept across
                                // surface loss, and destroyed only in the finally block or when
                                // the context is lost.
                                if (!mHaveEglContext) {
                                    createEglContext = true;
                                    mEglHelper.start();
                                    gl = (GL10)mEglHelper.createGL();

                                    mHaveEglContext = true;
                                }

                                // mHaveEglSurface is set before createSurface runs. If creation
                                // fails, continue leaves createEglSurface true, and the next
                                // requested frame retries it even though this block is then
                                // skipped.
                                if (mSizeChanged || !mHaveEglSurface) {
                                    createEglSurface = true;
                                    sizeChanged = true;
                                    w = mWidth;
                                    h = mHeight;

                                    mHaveEglSurface = true;
                                    mSizeChanged = false;
                                }

                                // Clearing the request means one frame per request; after drawing,
                                // the loop waits again for requestRender, a resize or a lost
                                // context.
                                mRequestRender = false;
                                break;
                            } else {
                                syncObj.wait();
                            }

                        }
                    }

                    // Surface creation runs outside the lock and reaches the holder through the
                    // weak reference; createSurface also makes the context current.
                    if (createEglSurface) {
                        GLVideoSurface videoSurface = mGLVideoSurfaceWeakRef.get();
                        if (videoSurface != null) {
                            boolean ret = mEglHelper.createSurface(videoSurface.mSurfaceHolder.getSurface());
                            if (!ret)
                                continue;
                        }

                        createEglSurface = false;
                    }

                    // The callback order on a new context is onSurfaceCreated, then
                    // onSurfaceChanged with the copied size, then onDrawFrame.
                    if (createEglContext) {
                        GLVideoSurface videoSurface = mGLVideoSurfaceWeakRef.get();
                        if (videoSurface != null) {
                            videoSurface.mRenderer.onSurfaceCreated(gl, mEglHelper.mEglConfig);
                        }

                        createEglContext = false;
                    }

                    if (sizeChanged) {
                        GLVideoSurface videoSurface = mGLVideoSurfaceWeakRef.get();
                        if (videoSurface != null) {
                            videoSurface.mRenderer.onSurfaceChanged(gl, w, h);
                        }

                        sizeChanged = false;
                    }

                    GLVideoSurface videoSurface = mGLVideoSurfaceWeakRef.get();
                    if (videoSurface != null) {
                        videoSurface.mRenderer.onDrawFrame(gl);
                    }

                    // A lost context tears down both surface and context and sets mRequestRender,
                    // so the next pass rebuilds the context and calls onSurfaceCreated again. Any
                    // other error drops only the surface, which is recreated on the next requested
                    // frame.
                    int swapError = mEglHelper.swap();
                    switch (swapError) {
                        case EGL10.EGL_SUCCESS:
                            break;
                        case EGL11.EGL_CONTEXT_LOST:
                            synchronized (syncObj) {
                                mHaveEglSurface = false;
                                mEglHelper.destroySurface();
                                mHaveEglContext = false;
                                mEglHelper.finish();
                                mRequestRender = true;
                                syncObj.notify();
                            }
                            break;
                        default:
                            synchronized (syncObj) {
                                mHaveEglSurface = false;
                                mEglHelper.destroySurface();
                                syncObj.notify();
                            }
                            break;
                    }
                }
            } finally {
                // This runs on exit and on any exception, releasing the surface before the
                // context.
                synchronized (syncObj) {
                    if (mHaveEglSurface) {
                        mHaveEglSurface = false;
                        mEglHelper.destroySurface();
                    }

                    if (mHaveEglContext) {
                        mHaveEglContext = false;
                        mEglHelper.finish();
                    }
                }
            }
        }

        public void onWindowResize(int w, int h) {
            synchronized (syncObj) {
                if (mWidth != w || mHeight != h) {
                    mWidth = w;
                    mHeight = h;
                    mSizeChanged = true;

                    mRequestRender = true;

                    syncObj.notify();
                }
            }
        }

        /**
         * For example, after surfaceAvaliable but before any resize, mWidth is 0, so the thread
         * keeps waiting.
         */
        private boolean readyToDraw() {
            return mRequestRender && mHasSurface && mWidth > 0 && mHeight > 0;
        }

        public void requestRender() {
            synchronized (syncObj) {
                mRequestRender = true;
                syncObj.notify();
            }
        }

        public void surfaceAvaliable() {
            synchronized (syncObj) {
                if (!mHasSurface) {
                    mHasSurface = true;
                    syncObj.notify();
                }
            }
        }

        /**
         * Blocks the caller, such as the main thread in surfaceDestroyed, until the render loop
         * has destroyed its EGL surface or is exiting; a frame already being drawn finishes first.
         */
        public void surfaceUnavaliable() {
            synchronized (syncObj) {
                if (mHasSurface) {
                    mHasSurface = false;
                    syncObj.notify();
                    // Wait until the render thread has released the EGL surface
                    while (mHaveEglSurface && !mShouldExit) {
                        try {
                            syncObj.wait();
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }

        /**
         * Repeat calls return at once without joining. The first call waits in join until the loop
         * returns and its finally block has released EGL.
         */
        public void requestExitAndWait() {
            synchronized (syncObj) {
                if (mShouldExit) {
                    return;
                }

                mShouldExit = true;
                syncObj.notify();
            }

            try {
                join();
            } catch (Exception e) {

            }
        }

    }

    /**
     * It is used in this order: start, then createSurface, then swap for each frame, then
     * destroySurface and finish; createGL is valid only after start.
     */
    private static class EglHelper {
        EGL10 mEgl;
        EGLDisplay mEglDisplay;
        EGLSurface mEglSurface;
        EGLConfig mEglConfig;
        EGLContext mEglContext;

        public EglHelper() {
        }

        public void start() {
            mEgl = (EGL10)EGLContext.getEGL();
            mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (mEglDisplay == EGL10.EGL_NO_DISPLAY) {
                throw new RuntimeException("eglGetDisplay failed");
            }

            int[] version = new int[2];
            if (!mEgl.eglInitialize(mEglDisplay, version)) {
                throw new RuntimeException("eglInitialize failed");
            }

            mEglConfig = chooseConfig(mEgl, mEglDisplay);

            // This asks for an OpenGL ES 2 client context.
            final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
            int[] attrib_list = {
                    EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE
            };

            mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, EGL10.EGL_NO_CONTEXT,
                    attrib_list);

            if (mEglContext == null || mEglContext == EGL10.EGL_NO_CONTEXT) {
                mEglContext = null;
                throw new RuntimeException("createContext");
            }

            // The window surface is made separately in createSurface, once a Surface is available.
            mEglSurface = null;
        }

        /**
         * Any previous surface is destroyed first. The method returns false when window surface
         * creation throws or fails, or when eglMakeCurrent fails, and in that last case the
         * surface is kept until the next destroy.
         */
        public boolean createSurface(Surface surface) {
            boolean ret = false;
            destroySurfaceImp();

            EGLSurface eglSurface = null;
            try {
                eglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, surface, null);
            } catch (IllegalArgumentException ex) {
            }

            if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
                mEglSurface = eglSurface;
                if (mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
                    ret = true;
                }
            } else {
                // Reading the error clears it, so it does not show up in a later call.
                mEgl.eglGetError();
            }

            return ret;
        }

        public void destroySurface() {
            destroySurfaceImp();
        }

        GL createGL() {
            return mEglContext.getGL();
        }

        /**
         * Returns the EGL error code on failure, otherwise EGL_SUCCESS, which the render loop
         * switches on.
         */
        public int swap() {
            if (!mEgl.eglSwapBuffers(mEglDisplay, mEglSurface)) {
                return mEgl.eglGetError();
            }

            return EGL10.EGL_SUCCESS;
        }

        /**
         * Destroys the context and terminates the display; start must run again before more
         * drawing, which the render loop triggers by clearing mHaveEglContext.
         */
        public void finish() {
            if (mEglContext != null) {
                mEgl.eglDestroyContext(mEglDisplay, mEglContext);
                mEglContext = null;
            }

            if (mEglDisplay != null) {
                mEgl.eglTerminate(mEglDisplay);
                mEglDisplay = null;
            }
        }

        private void destroySurfaceImp() {
            if (mEglSurface != null && mEglSurface != EGL10.EGL_NO_SURFACE) {
                // The surface is unbound from the current context before it is destroyed.
                mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_CONTEXT);
                mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
                mEglSurface = null;
            }
        }

        /**
         * Two passes are made: the first only counts matching configs, the second fetches them.
         * eglChooseConfig can return configs with larger channel sizes, so the first one with
         * exactly 8/8/8 and no alpha is chosen; if none has those sizes, it throws.
         */
        private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            int[] num_config = new int[1];
            if (!egl.eglChooseConfig(display, mConfigSpec, null, 0, num_config)) {
                throw new IllegalArgumentException("eglChooseConfig failed");
            }

            int numConfigs = num_config[0];

            if (numConfigs <= 0) {
                throw new IllegalArgumentException("No configs match configSpec");
            }

            EGLConfig[] configs = new EGLConfig[numConfigs];
            if (!egl.eglChooseConfig(display, mConfigSpec, configs, numConfigs, num_config)) {
                throw new IllegalArgumentException("eglChooseConfig#2 failed");
            }

            EGLConfig config = null;
            for (int i = 0; i < configs.length; i++) {
                int r = findConfigAttrib(egl, display, configs[i], EGL10.EGL_RED_SIZE, 0);
                int g = findConfigAttrib(egl, display, configs[i], EGL10.EGL_GREEN_SIZE, 0);
                int b = findConfigAttrib(egl, display, configs[i], EGL10.EGL_BLUE_SIZE, 0);
                int a = findConfigAttrib(egl, display, configs[i], EGL10.EGL_ALPHA_SIZE, 0);

                if (r == 8 && g == 8 && b == 8 && a == 0) {
                    config = configs[i];
                    break;
                }
            }

            if (config == null) {
                throw new IllegalArgumentException("No config chosen");
            }

            return config;
        }

        /**
         * When the query fails, the default of 0 is returned, and any color channel reading 0
         * rules that config out.
         */
        private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attri,
                int defVal) {
            int[] value = new int[1];
            if (egl.eglGetConfigAttrib(display, config, attri, value)) {
                return value[0];
            }

            return defVal;
        }

        /**
         * Attribute and value pairs ending with EGL_NONE; the depth and stencil buffers are
         * requested at size 0.
         */
        int[] mConfigSpec = new int[] {
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 0, EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_RENDERABLE_TYPE, 4, EGL10.EGL_NONE
        };
    }
}
