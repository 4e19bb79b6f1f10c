/*
 * Stand-in for the video renderers of the native core library jingle_peerconnection_so, which can't
 * be had here: a Robolectric shadow of VoxImplantRenderer's native methods. It keeps the shared EGL
 * context and the renderer of each stream, and draws no frames. Like the native render thread, it
 * reports a renderer that it lets go at its next frame, from a thread of its own, or at once during
 * the call when reportAtOnce is set.
 */
package com.dalnoria.voximplant;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VoxImplantRenderer.class)
public class ShadowVoxImplantRenderer {

    /**
     * How long the render thread takes to reach its next frame.
     */
    private static final long FRAME_MILLIS = 100;

    /**
     * Whether a renderer that is let go is reported during the call that lets it go.
     */
    static boolean reportAtOnce;

    /**
     * The EGL context shared with the app's renderers, or null.
     */
    static Object eglContext;

    /**
     * The id of the local renderer, or 0.
     */
    static long localRenderer;

    /**
     * The id of the remote renderer of each stream.
     */
    static final Map<String, Long> remoteRenderers = new HashMap<>();

    @Implementation
    protected static synchronized void nativeSetEGLContext(Object glContext) {
        ShadowVoxImplantClient.log("nativeSetEGLContext", glContext);
        eglContext = glContext;
    }

    @Implementation
    protected static synchronized void nativeSetLocalRenderer(long rendererId) {
        ShadowVoxImplantClient.log("nativeSetLocalRenderer", rendererId);
        localRenderer = setRenderer(localRenderer, rendererId);
    }

    /**
     * Sets the remote renderer of a stream.
     */
    @Implementation
    protected static synchronized void nativeSetRemoveRenderer(String streamId, long rendererId) {
        ShadowVoxImplantClient.log("nativeSetRemoveRenderer", streamId, rendererId);
        Long current = remoteRenderers.remove(streamId);
        long renderer = setRenderer(current == null ? 0 : current, rendererId);
        if (renderer != 0) remoteRenderers.put(streamId, renderer);
    }

    /**
     * Returns the renderer to hold: a non-zero id, or on 0 none, after letting go of the current one.
     */
    private static long setRenderer(long current, long rendererId) {
        if (rendererId == 0 && current != 0) {
            if (reportAtOnce) {
                VoxImplantRenderer.internalRemoveRenderer(current);
            } else {
                new Thread(() -> {
                    try {
                        Thread.sleep(FRAME_MILLIS);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                    }
                    VoxImplantRenderer.internalRemoveRenderer(current);
                }, "render thread").start();
            }
        }
        return rendererId;
    }
}
