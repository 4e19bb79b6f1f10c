/*
 * Stand-in for the native core library jingle_peerconnection_so and the calling cloud behind it,
 * which can't be had here: a Robolectric shadow of VoxImplantClient's native methods. It keeps one
 * connection's state, plays the cloud for this one client and contacts no host. Like the native
 * core, it reads the client's callback field and hands it each event at once, on the calling thread.
 * Logins are not checked against any list of passwords.
 */
package com.dalnoria.voximplant;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VoxImplantClient.class)
public class ShadowVoxImplantClient {

    /**
     * A call leg that this client holds.
     */
    static class Call {
        /**
         * The user called, or for an incoming leg the user calling.
         */
        final String user;
        final boolean video;
        final boolean incoming;
        /**
         * The other leg, when this client calls itself; null when the far end is elsewhere.
         */
        String peer;
        boolean connected;
        /**
         * The DTMF tones sent on this leg.
         */
        final List<Integer> tones = new ArrayList<>();

        Call(String user, boolean video, boolean incoming) {
            this.user = user;
            this.video = video;
            this.incoming = incoming;
        }
    }

    /**
     * Set by nativeEnableDebugLogging: from then on each native call is logged.
     */
    private static boolean debugLogging = false;

    @RealObject
    private VoxImplantClient client;

    Object context;
    boolean useFrontCamera;
    boolean videoAccelerated;
    private boolean tlsDisabled;
    private boolean connected;
    /**
     * The user logged in on this connection, or null.
     */
    private String user;
    /**
     * One-time keys requested on this connection, by user.
     */
    private final Map<String, String> oneTimeKeys = new HashMap<>();
    final Map<String, Call> calls = new HashMap<>();

    boolean muted;
    boolean sendingVideo = true;
    String camera;
    int cameraWidth;
    int cameraHeight;

    /**
     * Logs a native call with its arguments once debug logging is on.
     */
    static void log(String method, Object... args) {
        if (debugLogging) Log.d("Dalnoria", method + "(" + TextUtils.join(", ", args) + ")");
    }

    /**
     * Hands an event to the client's callback, when one is set.
     */
    private void emit(Consumer<VoxImplantCallback> event) {
        if (client.callback != null) event.accept(client.callback);
    }

    /**
     * Reads custom data, JSON object text, as headers.
     */
    private static Map<String, String> headers(String customData) {
        Map<String, String> headers = new HashMap<>();
        try {
            JSONObject json = new JSONObject(customData);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                headers.put(key, json.optString(key));
            }
        } catch (JSONException ex) {
            throw new IllegalArgumentException("Custom data is not a JSON object: " + customData, ex);
        }
        return headers;
    }

    /**
     * The user name up to its '@'.
     */
    private static String name(String user) {
        int at = user.indexOf('@');
        return at < 0 ? user : user.substring(0, at);
    }

    /**
     * Ends the session: logged out, its keys and calls forgotten.
     */
    private void endSession() {
        connected = false;
        user = null;
        oneTimeKeys.clear();
        calls.clear();
    }

    @Implementation
    protected static void nativeEnableDebugLogging() {
        debugLogging = true;
        log("nativeEnableDebugLogging");
    }

    /**
     * Each client has a shadow of its own, so its state starts fresh.
     */
    @Implementation
    protected void nativeInit() {
        log("nativeInit");
    }

    @Implementation
    protected void nativeSetContext(Object ctx, boolean useFrontCamera, boolean videoAccelerated) {
        log("nativeSetContext", ctx, useFrontCamera, videoAccelerated);
        context = ctx;
        this.useFrontCamera = useFrontCamera;
        this.videoAccelerated = videoAccelerated;
    }

    @Implementation
    protected void nativeDisableTLS() {
        log("nativeDisableTLS");
        tlsDisabled = true;
    }

    @Implementation
    protected void nativeConnectToBalancer(boolean useTLS, String server, int port) {
        boolean tls = useTLS && !tlsDisabled;
        log("nativeConnectToBalancer", server + ":" + (port != -1 ? port : tls ? 443 : 80), tls ? "TLS" : "no TLS");
        if (context == null) {
            emit(cb -> cb.onConnectionFailedWithError("No Android context: call setAndroidContext first"));
            return;
        }
        connected = true;
        emit(VoxImplantCallback::onConnectionSuccessful);
    }

    @Implementation
    protected void nativeCloseConnection() {
        log("nativeCloseConnection");
        endSession();
        emit(VoxImplantCallback::onConnectionClosed);
    }

    @Implementation
    protected void nativeLogin(String user, String password) {
        log("nativeLogin", user, password);
        if (!connected) loginFailed(VoxImplantClient.LoginFailureReason.INTERNAL_ERROR);
        else if (TextUtils.isEmpty(user)) loginFailed(VoxImplantClient.LoginFailureReason.INVALID_USERNAME);
        else if (TextUtils.isEmpty(password)) loginFailed(VoxImplantClient.LoginFailureReason.INVALID_PASSWORD);
        else loggedIn(user);
    }

    @Implementation
    protected void nativeRequestOneTimeKey(String user) {
        log("nativeRequestOneTimeKey", user);
        String key = UUID.randomUUID().toString();
        oneTimeKeys.put(user, key);
        emit(cb -> cb.onOneTimeKeyGenerated(key));
    }

    /**
     * The app's backend turns the key into the value passed; no hash is checked here.
     */
    @Implementation
    protected void nativeLoginUsingOneTimeKey(String user, String oneTimeKey) {
        log("nativeLoginUsingOneTimeKey", user, oneTimeKey);
        if (!TextUtils.isEmpty(oneTimeKey) && oneTimeKeys.remove(user) != null) loggedIn(user);
        else loginFailed(VoxImplantClient.LoginFailureReason.INVALID_PASSWORD);
    }

    private void loggedIn(String user) {
        this.user = user;
        emit(cb -> cb.onLoginSuccessful(name(user)));
    }

    private void loginFailed(VoxImplantClient.LoginFailureReason reason) {
        emit(cb -> cb.onLoginFailed(reason));
    }

    @Implementation
    protected String nativeCreateCall(String user, boolean video, String customData) {
        log("nativeCreateCall", user, video, customData);
        String id = UUID.randomUUID().toString();
        calls.put(id, new Call(user, video, false));
        return id;
    }

    /**
     * Starts the call with the given id; the client names the parameter user.
     */
    @Implementation
    protected void nativeStartCall(String id, String customData) {
        log("nativeStartCall", id, customData);
        Call call = calls.get(id);
        if (user == null || call == null) {
            calls.remove(id);
            int code = user == null ? 401 : 404;
            emit(cb -> cb.onCallFailed(id, code, code == 401 ? "Unauthorized" : "Not Found", new HashMap<String, String>()));
            return;
        }
        emit(cb -> cb.onCallRinging(id, new HashMap<String, String>()));
        if (name(call.user).equals(name(user))) {
            // The cloud routes a call to the logged-in user back to this client.
            String incomingId = UUID.randomUUID().toString();
            Call incoming = new Call(user, call.video, true);
            incoming.peer = id;
            call.peer = incomingId;
            calls.put(incomingId, incoming);
            emit(cb -> cb.onIncomingCall(incomingId, user, call.user, false, headers(customData)));
        } else {
            // Anyone else answers at once.
            call.connected = true;
            emit(cb -> cb.onCallConnected(id, new HashMap<String, String>()));
            audioStarted(id);
        }
    }

    /**
     * The audio of a connected leg starts, and its first stats arrive.
     */
    private void audioStarted(String id) {
        VoxImplantCallback.NetworkInfo info = new VoxImplantCallback.NetworkInfo();
        info.packetLoss = 0;
        emit(cb -> cb.onCallAudioStarted(id));
        emit(cb -> cb.onNetStatsReceived(id, info));
    }

    @Implementation
    protected void nativeAnswerCall(String id, String customData) {
        log("nativeAnswerCall", id, customData);
        Call call = calls.get(id);
        if (call == null || !call.incoming || call.connected) return;
        call.connected = true;
        calls.get(call.peer).connected = true;
        emit(cb -> cb.onCallConnected(id, new HashMap<String, String>()));
        emit(cb -> cb.onCallConnected(call.peer, headers(customData)));
        audioStarted(id);
        audioStarted(call.peer);
    }

    /**
     * Forgets a leg and its paired one, and reports the leg disconnected; returns it, or null
     * when the id is unknown.
     */
    private Call hangUp(String id) {
        Call call = calls.remove(id);
        if (call == null) return null;
        if (call.peer != null) calls.remove(call.peer);
        emit(cb -> cb.onCallDisconnected(id, new HashMap<String, String>()));
        return call;
    }

    @Implementation
    protected void nativeDeclineCall(String id, String customData) {
        log("nativeDeclineCall", id, customData);
        Call call = hangUp(id);
        if (call != null && call.peer != null)
            emit(cb -> cb.onCallFailed(call.peer, 603, "Decline", headers(customData)));
    }

    @Implementation
    protected void nativeDisconnectCall(String id, String customData) {
        log("nativeDisconnectCall", id, customData);
        Call call = hangUp(id);
        if (call != null && call.peer != null)
            emit(cb -> cb.onCallDisconnected(call.peer, headers(customData)));
    }

    /**
     * The paired leg of a connected leg, or null when the far end is not this client.
     */
    private String pairedLeg(String id) {
        Call call = calls.get(id);
        return call != null && call.connected ? call.peer : null;
    }

    @Implementation
    protected void nativeSendMessage(String id, String text, String customData) {
        log("nativeSendMessage", id, text, customData);
        String peer = pairedLeg(id);
        if (peer != null) emit(cb -> cb.onMessageReceivedInCall(peer, text, headers(customData)));
    }

    @Implementation
    protected void nativeSendInfo(String id, String mimeType, String body, String customData) {
        log("nativeSendInfo", id, mimeType, body, customData);
        String peer = pairedLeg(id);
        if (peer != null) emit(cb -> cb.onSIPInfoReceivedInCall(peer, mimeType, body, headers(customData)));
    }

    @Implementation
    protected void nativeSendDTMF(String id, int tone) {
        log("nativeSendDTMF", id, tone);
        Call call = calls.get(id);
        if (call != null) call.tones.add(tone);
    }

    @Implementation
    protected void nativeSetMute(boolean set) {
        log("nativeSetMute", set);
        muted = set;
    }

    @Implementation
    protected void nativeSendVideo(boolean sendVideo) {
        log("nativeSendVideo", sendVideo);
        sendingVideo = sendVideo;
    }

    @Implementation
    protected void nativeSetCamera(String name) {
        log("nativeSetCamera", name);
        camera = name;
    }

    @Implementation
    protected void nativeSetCameraResolution(int width, int height) {
        log("nativeSetCameraResolution", width, height);
        cameraWidth = width;
        cameraHeight = height;
    }
}
