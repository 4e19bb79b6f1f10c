/*
 * Stand-in for WebRTC's org.webrtc.VideoRendererGui, which can't be had here: it gives the
 * GLSurfaceView an EGL context and makes renderers for places on it; it draws nothing.
 */
package org.webrtc;

import android.opengl.GLSurfaceView;

public class VideoRendererGui {

    /**
     * The view that renderers are placed on.
     */
    private static GLSurfaceView surface;

    /**
     * The EGL context of the view.
     */
    private static EglBase.Context eglContext;

    /**
     * A renderer for a place on the view, in percent of its width and height.
     */
    public static class YuvImageRenderer implements VideoRenderer.Callbacks {
        private final int x, y, width, height;
        private final RendererCommon.ScalingType scalingType;
        private final boolean mirror;

        private YuvImageRenderer(int x, int y, int width, int height, RendererCommon.ScalingType scalingType, boolean mirror) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.scalingType = scalingType;
            this.mirror = mirror;
        }
    }

    /**
     * Gives the view an EGL context, then runs the ready callback, as the GL thread does once the
     * surface exists.
     */
    public static synchronized void setView(GLSurfaceView view, Runnable eglContextReadyCallback) {
        surface = view;
        eglContext = new EglBase().getContext();
        // Runs at once on the caller's thread, not later on the GL thread.
        eglContextReadyCallback.run();
    }

    /**
     * Returns the view's EGL context, or null before setView.
     */
    public static synchronized EglBase.Context getEGLContext() {
        return eglContext;
    }

    /**
     * Makes a renderer for the given place and size on the view.
     */
    public static synchronized YuvImageRenderer create(int x, int y, int width, int height, RendererCommon.ScalingType scalingType, boolean mirror) {
        // There is no 0 to 100 range check, unlike WebRTC, which throws.
        return new YuvImageRenderer(x, y, width, height, scalingType, mirror);
    }
}
