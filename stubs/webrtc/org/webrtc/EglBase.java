/*
 * Stand-in for WebRTC's org.webrtc.EglBase, which can't be had here: no EGL display or surface is
 * made, each EglBase only holds a context that renderers share.
 */
package org.webrtc;

public class EglBase {

    /**
     * An EGL context, shared between the renderers that are given it.
     */
    public static class Context {
    }

    /**
     * The context of this base.
     */
    private final Context context = new Context();

    /**
     * Returns the context of this base.
     */
    public Context getContext() {
        return context;
    }
}
