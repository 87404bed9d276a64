// Stand-in for the WebRTC media engine: the GL view for call video; keeps each renderer's window and paints the view black (no frames).
package org.webrtc;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Positions and sizes are percentages of the view, 0 to 100. setView runs the ready callback on
 * the main thread right after the activity's current step, whether or not a GL surface ever comes
 * (it never does on a host without a display); getEGLContext stays null until it does.
 */
public class VideoRendererGui implements GLSurfaceView.Renderer {

    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    private static EGLContext eglContext = null;

    /** One renderer window on the view. */
    static class Window implements VideoRenderer.Callbacks {
        int x;
        int y;
        int width;
        int height;
        ScalingType scalingType;
        boolean mirror;

        void set(int x, int y, int width, int height, ScalingType scalingType, boolean mirror) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scalingType = scalingType;
            this.mirror = mirror;
        }
    }

    public static synchronized void setView(GLSurfaceView surface, Runnable eglContextReadyCallback) {
        eglContext = null;
        surface.setEGLContextClientVersion(2);
        surface.setRenderer(new VideoRendererGui());
        surface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        new Handler(Looper.getMainLooper()).post(eglContextReadyCallback);
    }

    public static synchronized EGLContext getEGLContext() {
        return eglContext;
    }

    public static synchronized VideoRenderer.Callbacks create(int x, int y, int width, int height,
                                                            ScalingType scalingType, boolean mirror) {
        Window window = new Window();
        window.set(x, y, width, height, scalingType, mirror);
        return window;
    }

    public static synchronized void update(VideoRenderer.Callbacks renderer, int x, int y, int width, int height,
                                           ScalingType scalingType, boolean mirror) {
        ((Window) renderer).set(x, y, width, height, scalingType, mirror);
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        synchronized (VideoRendererGui.class) {
            eglContext = EGL14.eglGetCurrentContext();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
