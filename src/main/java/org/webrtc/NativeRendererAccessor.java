package org.webrtc;

public class NativeRendererAccessor {

    public static long getNativeRenderer(VideoRenderer videoRenderer) {
        // Returns the renderer's nativeVideoRenderer field unchanged; a null renderer throws
        // NullPointerException.
        return videoRenderer.nativeVideoRenderer;
    }

}
