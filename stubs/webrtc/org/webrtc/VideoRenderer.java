/*
 * Stand-in for WebRTC's org.webrtc.VideoRenderer, which can't be had here: it wraps the app's
 * callbacks under a handle, as the native renderer's pointer was; no frames are drawn.
 */
package org.webrtc;

import java.util.concurrent.atomic.AtomicLong;

public class VideoRenderer {

    /**
     * Draws the frames that a renderer is given.
     */
    public interface Callbacks {
    }

    /**
     * The last handle given to a renderer.
     */
    private static final AtomicLong lastHandle = new AtomicLong();

    /**
     * Handle of this renderer on the native side, distinct for each renderer; 0 once disposed.
     * Read by NativeRendererAccessor.
     */
    long nativeVideoRenderer;

    public VideoRenderer(Callbacks callbacks) {
        // The callbacks are ignored; WebRTC hands them to its native renderer.
        nativeVideoRenderer = lastHandle.incrementAndGet();
    }

    /**
     * Releases the handle.
     */
    public void dispose() {
        nativeVideoRenderer = 0;
    }
}
