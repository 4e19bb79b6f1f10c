package com.dalnoria.voximplant;

import android.content.Context;
import android.media.AudioManager;

/**
 * Routes call audio to the loudspeaker or the earpiece through android.media.AudioManager.
 */
public class VoxImplantAudioManager {

    /**
     * The system audio manager of the current context.
     */
    private AudioManager audioManager;

    /**
     * Run after the audio route changes; can be null.
     */
    private final Runnable onRouteChanged;

    /**
     * setContext runs here so that audioManager is never null when setDefaultLoudspeaker runs.
     */
    private VoxImplantAudioManager(Context context, Runnable onRouteChanged) {
        this.onRouteChanged = onRouteChanged;
        setContext(context);
    }

    /**
     * Creates the manager for the given context.
     *
     * @param onRouteChanged run after each change of the audio route, can be null
     */
    static VoxImplantAudioManager create(Context context, Runnable onRouteChanged) {
        return new VoxImplantAudioManager(context, onRouteChanged);
    }

    /**
     * Uses the audio manager of another context from now on.
     */
    void setContext(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Routes call audio to the loudspeaker, or to the earpiece when false.
     */
    void setDefaultLoudspeaker(boolean useLoudspeaker) {
        audioManager.setSpeakerphoneOn(useLoudspeaker);
        // This runs after the route is set, so the callback sees the new route.
        if (onRouteChanged != null) onRouteChanged.run();
    }
}
