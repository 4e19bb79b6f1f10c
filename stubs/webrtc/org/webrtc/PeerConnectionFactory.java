/*
 * Stand-in for WebRTC's org.webrtc.PeerConnectionFactory (Android), which can't be had here:
 * only the member that this library calls. There is no media engine behind it.
 */
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {

    /**
     * The application context that the globals were initialized with.
     */
    private static Context applicationContext;

    /**
     * Initializes WebRTC's process-wide Android state with the application context.
     */
    public static boolean initializeAndroidGlobals(Object context, boolean initializeAudio, boolean initializeVideo, boolean videoHwAcceleration) {
        applicationContext = ((Context) context).getApplicationContext();
        // Always returns true and ignores the three flags, unlike WebRTC's native call.
        return true;
    }
}
