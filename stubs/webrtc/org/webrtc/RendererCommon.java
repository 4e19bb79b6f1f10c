/*
 * Stand-in for WebRTC's org.webrtc.RendererCommon, which can't be had here: only the types that
 * this library uses.
 */
package org.webrtc;

public class RendererCommon {

    /**
     * Receives a renderer's events.
     */
    public interface RendererEvents {
    }

    /**
     * How a frame is fitted into its view.
     */
    public enum ScalingType {
        /**
         * Only one of WebRTC's scaling types.
         */
        SCALE_ASPECT_FILL,
    }
}
