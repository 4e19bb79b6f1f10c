/*
 * Stand-in for WebRTC's org.webrtc.SurfaceViewRenderer, which can't be had here: a SurfaceView that
 * keeps its renderer settings; it draws nothing.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {

    /**
     * The EGL context shared with the other renderers, kept by init.
     */
    private EglBase.Context sharedContext;

    private RendererCommon.ScalingType scalingType;

    private boolean mirror;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    /**
     * Prepares the view to render with the shared EGL context.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        // rendererEvents is ignored, and no EGL surface or render thread is made, unlike WebRTC.
        this.sharedContext = sharedContext;
    }

    /**
     * Sets how frames are fitted into the view.
     */
    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    /**
     * Sets whether frames are mirrored.
     */
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }
}
