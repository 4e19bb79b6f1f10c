/*
 * Wraps a native calling engine behind a lazily created singleton: each public method logs its
 * name and forwards to a matching native method. Optional custom data maps are turned into a JSON
 * object string, and "{}" is passed when none is given. The native library loads when the class is
 * initialized, and the native side is initialized in the private constructor. setAndroidContext
 * must succeed before audio routing works: it checks permissions, sets up the audio manager and
 * WebRTC globals, then hands the context to native code. Video views are routed by their concrete
 * type to either the GLSurfaceView-based renderer or the SurfaceViewRenderer-based one.
 */
package com.dalnoria.voximplant;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceView;

import java.security.AccessControlException;
import java.util.Map;

import org.json.JSONObject;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceViewRenderer;

/**
 *
 * This class provides method to work with main functions of VoxImplant SDK.
 *
 * VoxImplant SDK represents Java wrapper of the native Core library
 * and gives access for audio/video features of VoxImplant platform.
 */
public class VoxImplantClient {

    /**
     * Shared single instance, created on the first call to instance() and never reset afterwards.
     */
    private static VoxImplantClient inst = null;


    static {
        // Runs once when the class is initialized, so the native methods below are bound before
        // any of them, including the static nativeEnableDebugLogging, can run.
        System.loadLibrary("jingle_peerconnection_so");
    }

    /**
     * Enables more verbose output to logcat
     */
    public static void enableDebugLogging() {
        Log.i("Dalnoria", "VoxImplantClient.enableDebugLogging()");

        // Static, so debug logging can be switched on before instance() creates the client.
        nativeEnableDebugLogging();
    }

    /**
     * Get a single VoxImplantClient instance.
     * After retrieving the instance you can set Android context
     * and allow/disallow WebRTC to use media devices
     */
    public static VoxImplantClient instance() {
        // Only the first call runs the constructor and thus nativeInit; every later call returns
        // the same object.
        if (inst == null) inst = new VoxImplantClient();
        return inst;
    }

    /**
     * Values delivered to VoxImplantCallback.onLoginFailed.
     */
    public enum LoginFailureReason {
        INVALID_PASSWORD, INVALID_USERNAME, ACCOUNT_FROZEN, INTERNAL_ERROR,
    }

    /**
     * Stays null until setAndroidContext manages to create it; setUseLoudspeaker checks for that
     * null.
     */
    VoxImplantAudioManager audioManager = null;
    /**
     * Listener stored by setCallback; null until then.
     */
    VoxImplantCallback callback;

    private VoxImplantClient() {
        // Runs once per loaded class, since the constructor is private and only instance() calls
        // it.
        nativeInit();
    }

    static native void nativeEnableDebugLogging();

    /**
     * Принятие вызова
     */
    public void answerCall(String callId) {
        Log.i("Dalnoria", "VoxImplantClient.answerCall()");

        // The overloads without a map send an empty JSON object, so the native side always gets a
        // JSON string.
        nativeAnswerCall(callId, "{}");
    }

    /**
     * Принятие вызова
     */
    public void answerCall(String callId, Map<String, String> customData) {
        Log.i("Dalnoria", "VoxImplantClient.answerCall()");

        // The map's entries become JSON object members, for example a map with key "x" and value
        // "1" is sent as {"x":"1"}.
        nativeAnswerCall(callId, new JSONObject(customData).toString());
    }

    /**
     * closeConnection
     */
    public void closeConnection() {
        Log.i("Dalnoria", "VoxImplantClient.closeConnection()");

        nativeCloseConnection();
    }

    /**
     * connectToBalancer
     */
    public void connect() {
        Log.i("Dalnoria", "VoxImplantClient.connect()");

        // Defaults to TLS on the public balancer host; port -1 is passed unchanged to native code.
        nativeConnectToBalancer(true, "balancer.voximplant.com", -1);
    }

    /**
     * connectToBalancer
     */
    public void connect(boolean useTLS) {
        Log.i("Dalnoria", "VoxImplantClient.connect()");

        // Same host and port as connect(), with the TLS choice left to the caller.
        nativeConnectToBalancer(useTLS, "balancer.voximplant.com", -1);
    }

    /**
     * createCall
     */
    public String createCall(String user, boolean video, String customData) {
        Log.i("Dalnoria", "VoxImplantClient.createCall()");

        // Unlike the other call methods, customData is a caller-built string passed as is; the
        // returned id comes straight from native code.
        return nativeCreateCall(user, video, customData);
    }

    /**
     * Отклонение вызова
     */
    public void declineCall(String callId) {
        Log.i("Dalnoria", "VoxImplantClient.declineCall()");

        nativeDeclineCall(callId, "{}");
    }

    /**
     * Отклонение вызова
     */
    public void declineCall(String callId, Map<String, String> customData) {
        Log.i("Dalnoria", "VoxImplantClient.declineCall()");

        nativeDeclineCall(callId, new JSONObject(customData).toString());
    }

    /**
     * disableTLS
     */
    public void disableTLS() {
        Log.i("Dalnoria", "VoxImplantClient.disableTLS()");

        nativeDisableTLS();
    }

    /**
     * disconnectCall
     */
    public void disconnectCall(String callId) {
        Log.i("Dalnoria", "VoxImplantClient.disconnectCall()");

        nativeDisconnectCall(callId, "{}");
    }

    /**
     * disconnectCall
     */
    public void disconnectCall(String callId, Map<String, String> customData) {
        Log.i("Dalnoria", "VoxImplantClient.disconnectCall()");

        nativeDisconnectCall(callId, new JSONObject(customData).toString());
    }

    /**
     * Package-private and not logged, unlike the public methods.
     */
    long getCallDuration(String callId) {
        return nativeGetCallDuration(callId);
    }

    /**
     * Авторизация на аккаунте
     */
    public void login(String username, String password) {
        Log.i("Dalnoria", "VoxImplantClient.login()");

        nativeLogin(username, password);
    }

    /**
     * Авторизация на аккаунте с помощью одноразового пароля
     */
    public void loginUsingOneTimeKey(String user, String oneTimeKey) {
        Log.i("Dalnoria", "VoxImplantClient.loginUsingOneTimeKey()");

        nativeLoginUsingOneTimeKey(user, oneTimeKey);
    }

    /**
     * Native entry points; each customData argument carries a JSON object string.
     */
    native void nativeAnswerCall(String callId, String customData);

    native void nativeCloseConnection();

    native void nativeConnectToBalancer(boolean useTLS, String server, int port);

    native String nativeCreateCall(String user, boolean video, String customData);

    native void nativeDeclineCall(String callId, String customData);

    native void nativeDisableTLS();

    native void nativeDisconnectCall(String callId, String customData);

    native long nativeGetCallDuration(String callId);

    native void nativeInit();

    native void nativeLogin(String user, String password);

    native void nativeLoginUsingOneTimeKey(String user, String oneTimeKey);

    native void nativeRequestOneTimeKey(String user);

    native void nativeSendDTMF(String callId, int tone);

    native void nativeSendInfo(String callId, String mimeType, String body, String customData);

    native void nativeSendMessage(String callId, String text, String customData);

    native void nativeSendVideo(boolean sendVideo);

    native void nativeSetCameraResolution(int width, int height);

    native void nativeSetCamera(String name);

    native void nativeSetContext(Object ctx, boolean useFrontCamera, boolean videoAccelerated);

    native void nativeStartCall(String user, String customData);

    native void nativeSetMute(boolean set);

    /**
     * Запрос одноразового ключа для авторизации
     */
    public void requestOneTimeKey(String user) {
        Log.i("Dalnoria", "VoxImplantClient.requestOneTimeKey()");

        nativeRequestOneTimeKey(user);
    }

    /**
     * sendDTMF for call
     */
    public void sendDTMF(String callId, int tone) {
        Log.i("Dalnoria", "VoxImplantClient.sendDTMF()");

        nativeSendDTMF(callId, tone);
    }

    /**
     * Отправка SIP INFO в вызове
     */
    public void sendInfo(String callId, String mimeType, String body) {
        Log.i("Dalnoria", "VoxImplantClient.sendInfo()");

        // Sends "{}" as custom data when no map is given.
        nativeSendInfo(callId, mimeType, body, "{}");
    }

    /**
     * Отправка SIP INFO в вызове
     */
    public void sendInfo(String callId, String mimeType, String body, Map<String, String> customData) {
        Log.i("Dalnoria", "VoxImplantClient.sendInfo()");

        nativeSendInfo(callId, mimeType, body, new JSONObject(customData).toString());
    }

    /**
     * sendMessage
     */
    public void sendMessage(String callId, String text) {
        Log.i("Dalnoria", "VoxImplantClient.sendMessage()");

        nativeSendMessage(callId, text, "{}");
    }

    /**
     * sendMessage
     */
    public void sendMessage(String callId, String text, Map<String, String> customData) {
        Log.i("Dalnoria", "VoxImplantClient.sendMessage()");

        nativeSendMessage(callId, text, new JSONObject(customData).toString());
    }

    /**
     * sendVideo
     */
    public void sendVideo(boolean sendVideo) {
        Log.i("Dalnoria", "VoxImplantClient.sendVideo()");

        nativeSendVideo(sendVideo);
    }

    /**
     * setContext
     */
    public void setAndroidContext(Context context) throws AccessControlException {
        // Defaults to checking the camera permission and requesting accelerated video.
        setAndroidContext(context, true, true);
    }

    /**
     * setContext
     */
    public void setAndroidContext(Context context, boolean useFrontCamera, boolean videoAccelerated) throws AccessControlException {

        PackageManager pManager = context.getPackageManager();

        // Permissions are checked in a fixed order and the first denied one is thrown as
        // AccessControlException carrying its name; if any check fails, no audio, WebRTC or native
        // setup happens.
        if (pManager.checkPermission(
                Manifest.permission.RECORD_AUDIO,
                context.getPackageName()
        ) == PackageManager.PERMISSION_DENIED)
            throw new AccessControlException(Manifest.permission.RECORD_AUDIO);

        if (pManager.checkPermission(
                Manifest.permission.MODIFY_AUDIO_SETTINGS,
                context.getPackageName()
        ) == PackageManager.PERMISSION_DENIED)
            throw new AccessControlException(Manifest.permission.MODIFY_AUDIO_SETTINGS);

        if (pManager.checkPermission(
                Manifest.permission.INTERNET,
                context.getPackageName()
        ) == PackageManager.PERMISSION_DENIED)
            throw new AccessControlException(Manifest.permission.INTERNET);

        // CAMERA is checked only when useFrontCamera is true, so passing false lets an app without
        // camera permission through.
        if (useFrontCamera && pManager.checkPermission(
                Manifest.permission.CAMERA,
                context.getPackageName()
        ) == PackageManager.PERMISSION_DENIED)
            throw new AccessControlException(Manifest.permission.CAMERA);

        // Audio manager failures are only logged and setup continues; if the manager was never
        // created it stays null, and setUseLoudspeaker then returns false.
        try {
            // The first successful call creates the manager; later calls keep it and only switch
            // its context.
            if (audioManager == null) {
                audioManager = VoxImplantAudioManager.create(context, null);
            } else {
                audioManager.setContext(context);
            }
        } catch (Exception ex) {
            Log.e("Dalnoria", "setAndroidContext(): unable to get AudioManager, " + ex.getMessage(), ex);
        }

        // WebRTC globals are initialized with the same camera and acceleration flags before the
        // native side receives the context.
        PeerConnectionFactory.initializeAndroidGlobals(context, true, useFrontCamera, videoAccelerated);

        nativeSetContext(context, useFrontCamera, videoAccelerated);
    }


    /**
     * setCallback for events
     */
    public void setCallback(VoxImplantCallback callback) {
        Log.i("Dalnoria", "VoxImplantClient.setCallback()");

        // Only stores the listener; a later call replaces the earlier one.
        this.callback = callback;
    }

    /**
     * setCamera
     */
    public void setCamera(int facing) {
        Log.i("Dalnoria", "VoxImplantClient.setCamera()");

        // Scans every camera and calls nativeSetCamera for each one whose facing matches, so with
        // two matches the last one scanned is sent last, and with no match nothing is sent.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                // Builds a label such as "Camera 1, Facing front, Orientation 270" from the index,
                // facing and orientation of the matching camera.
                String name = "Camera " + i + ", Facing " + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back") + ", Orientation " + info.orientation;
                nativeSetCamera(name);
            }
        }
    }

    /**
     * setCameraResolution
     */
    public void setCameraResolution(int width, int height) {
        Log.i("Dalnoria", "VoxImplantClient.setCameraResolution()");

        nativeSetCameraResolution(width, height);
    }

    /**
     * setLocalRenderer
     */

    public void setLocalPreview(SurfaceView view) {
        Log.i("Dalnoria", "VoxImplantClient.setLocalPreview()");

        // A null view always goes to VoxImplantRenderer, which clears the native local renderer;
        // an unsupported view type is only logged here, while setRemoteView throws for it.
        if (null != view) {
            if (view instanceof GLSurfaceView)
                VoxImplantDeprecatedRenderer.setLocalPreview((GLSurfaceView)view);
            else if (view instanceof SurfaceViewRenderer)
                VoxImplantRenderer.setLocalPreview((SurfaceViewRenderer) view);
            else Log.e("Dalnoria", "Incorrect view type");
        } else
            VoxImplantRenderer.setLocalPreview(null);
    }

    /**
     * setMute set mute for microphone
     */
    public void setMute(boolean mute) {
        Log.i("Dalnoria", "VoxImplantClient.setMute()");

        nativeSetMute(mute);
    }

    /**
     * setRemoteRenderer
     */
    public void setRemoteView(SurfaceView view) {
        Log.i("Dalnoria", "VoxImplantClient.setRemoteView()");

        // GLSurfaceView goes to the older renderer, SurfaceViewRenderer to the newer one under the
        // empty stream id, and any other type throws RuntimeException.
        if (null != view)
            if (view instanceof GLSurfaceView)
                VoxImplantDeprecatedRenderer.setRemoteView((GLSurfaceView)view);
            else if (view instanceof SurfaceViewRenderer)
                VoxImplantRenderer.setRemoteView("", (SurfaceViewRenderer) view);
            else throw new RuntimeException("Incorrect type of view. See VoxImplant SDK documentation");
        else  VoxImplantRenderer.setRemoteView("", null);
    }

    /**
     * setRemoteView
     */
    public void setRemoteView(String streamId, SurfaceView view) {
        Log.i("Dalnoria", "VoxImplantClient.setRemoteView()");

        // This overload accepts only SurfaceViewRenderer, so a GLSurfaceView throws here.
        if (null != view)
            if (view instanceof SurfaceViewRenderer)
                VoxImplantRenderer.setRemoteView(streamId, (SurfaceViewRenderer)view);
            else throw new RuntimeException("Incorrect type of view. See VoxImplant SDK documentation");
        else  VoxImplantRenderer.setRemoteView(streamId, null);
    }


    /**
     * setUseLoudspeaker
     */

    public boolean setUseLoudspeaker(boolean useLoudspeaker) {
        Log.i("Dalnoria", "VoxImplantClient.setUseLoudspeaker()");
        // Returns false if setAndroidContext was never called or failed to create the audio manager.
        if (audioManager == null) return false;
        audioManager.setDefaultLoudspeaker(useLoudspeaker);

        // Otherwise returns true; the result does not reflect whether the change took effect.
        return true;
    }

    /**
     * startCall
     */
    public boolean startCall(String user) {
        Log.i("Dalnoria", "VoxImplantClient.startCall()");

        // Always returns true; the result does not reflect whether the native call succeeded.
        nativeStartCall(user, "{}");

        return true;
    }

    /**
     * startCall
     */
    public boolean startCall(String user, Map<String, String> customData) {
        Log.i("Dalnoria", "VoxImplantClient.startCall()");

        nativeStartCall(user, new JSONObject(customData).toString());

        return true;
    }


}
