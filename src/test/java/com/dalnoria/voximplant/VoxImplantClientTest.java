/*
 * Checks the client's API against ShadowVoxImplantClient, which answers each native call on the
 * calling thread. Each test makes a new client singleton, installs a recording callback and
 * asserts the exact, ordered list of events its calls produced. The recorder turns each callback
 * into a string such as "onCallFailed[id, 404, Not Found, {}]", so expected sequences are literal
 * text. The helpers build on each other: grant sets permissions, logIn grants all of them then
 * connects and logs in, and callMyself logs in and places a call that returns to this client as a
 * second leg. Each helper clears the events it expected, so later assertions see only what
 * follows.
 */
package com.dalnoria.voximplant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class VoxImplantClientTest {

    /**
     * What setAndroidContext(context) needs with its defaults; the permission tests leave one out
     * to see which name the exception carries.
     */
    private static final String[] ALL_PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET, Manifest.permission.CAMERA};

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The events that reached the callback, each as its name and arguments.
     */
    private final List<String> events = new ArrayList<>();

    private VoxImplantClient client;

    @Before
    public void setUp() throws Exception {
        // Each test starts with a client of its own, as a new app process would.
        Field inst = VoxImplantClient.class.getDeclaredField("inst");
        // Clearing the private static inst makes instance() build a new client, and with it a new
        // shadow whose connection, login and calls start empty.
        inst.setAccessible(true);
        inst.set(null, null);
        client = VoxImplantClient.instance();
        // A dynamic proxy records every callback method without implementing each one; returning
        // null suits the void callbacks used here.
        client.setCallback((VoxImplantCallback) Proxy.newProxyInstance(VoxImplantCallback.class.getClassLoader(),
                new Class<?>[] {VoxImplantCallback.class}, (proxy, method, args) -> {
                    List<Object> shown = new ArrayList<>();
                    // Proxy passes null for a method with no arguments, which becomes an empty
                    // list and so "onConnectionSuccessful[]".
                    for (Object arg : args == null ? new Object[0] : args)
                        shown.add(arg instanceof VoxImplantCallback.NetworkInfo
                                ? "packetLoss=" + ((VoxImplantCallback.NetworkInfo) arg).packetLoss : arg);
                    events.add(method.getName() + shown);
                    return null;
                }));
    }

    /**
     * Grants the app these permissions, as a device user would.
     */
    private void grant(String... permissions) throws Exception {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
        // Replaces the requested list outright, so any permission left out is no longer granted;
        // the flags array must match it in length.
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = new int[permissions.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(packageManager).installPackage(info);
    }

    /**
     * Sets the client up, connects and logs in as alice@demo, seen by its display name alice; the
     * events so far are dropped.
     */
    private void logIn() throws Exception {
        grant(ALL_PERMISSIONS);
        client.setAndroidContext(context);
        client.connect();
        client.login("alice@demo", "secret");
        // The callback gets the display name, which is the user name up to its '@'.
        assertEquals(Arrays.asList("onConnectionSuccessful[]", "onLoginSuccessful[alice]"), events);
        events.clear();
    }

    /**
     * Logs in and calls alice herself, which rings this client; returns the caller's and the
     * incoming leg's ids.
     */
    private String[] callMyself() throws Exception {
        logIn();
        // The callee equals the logged-in user's name, so the shadow routes the call back here as
        // an incoming leg instead of connecting it at once.
        String callId = client.createCall("alice", false, "{}");
        client.startCall(callId, Collections.singletonMap("X-Ref", "42"));
        // Events come in order: ringing first, then the incoming call. The new leg's id runs from
        // after "onIncomingCall[" to the first comma; ids are random UUIDs and hold no comma.
        String ringing = events.get(1);
        String incomingId = ringing.substring("onIncomingCall[".length(), ringing.indexOf(','));
        // The incoming leg is not yet connected, comes from the full user name and carries the
        // startCall headers; the ringing leg gets none.
        assertEquals(Arrays.asList("onCallRinging[" + callId + ", {}]",
                "onIncomingCall[" + incomingId + ", alice@demo, alice, false, {X-Ref=42}]"), events);
        events.clear();
        // Index 0 is the caller's leg, index 1 the incoming one.
        return new String[] {callId, incomingId};
    }

    @Test
    public void setAndroidContextSetsUpAudioAndNativeContext() throws Exception {
        grant(ALL_PERMISSIONS);
        client.setAndroidContext(context);
        // The context given to setAndroidContext is passed through to the native side as it is.
        assertEquals(context, ((ShadowVoxImplantClient) Shadow.extract(client)).context);

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Loudspeaker changes go to the system AudioManager of that context, so its speakerphone
        // flag follows each call.
        client.setUseLoudspeaker(true);
        assertTrue(audioManager.isSpeakerphoneOn());
        client.setUseLoudspeaker(false);
        assertFalse(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void setAndroidContextNamesTheMissingPermission() throws Exception {
        // RECORD_AUDIO is left out; the exception message is exactly that permission's name.
        grant(Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET, Manifest.permission.CAMERA);
        try {
            client.setAndroidContext(context);
            fail("RECORD_AUDIO is not granted");
        } catch (AccessControlException ex) {
            assertEquals(Manifest.permission.RECORD_AUDIO, ex.getMessage());
        }

        // The camera permission is needed only for the front camera.
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET);
        // With the second argument false, CAMERA is not required; with it true, CAMERA is needed.
        client.setAndroidContext(context, false, true);
        try {
            client.setAndroidContext(context, true, true);
            fail("CAMERA is not granted");
        } catch (AccessControlException ex) {
            assertEquals(Manifest.permission.CAMERA, ex.getMessage());
        }
    }

    @Test
    public void connectReportsToTheCallbackAndCloseEndsTheSession() throws Exception {
        logIn();
        // Closing ends the session. The next login therefore fails with INTERNAL_ERROR, as if
        // never connected, rather than with a credentials error.
        client.closeConnection();
        client.login("alice@demo", "secret");
        assertEquals(Arrays.asList("onConnectionClosed[]", "onLoginFailed[INTERNAL_ERROR]"), events);
    }

    @Test
    public void connectBeforeSetAndroidContextFails() {
        // No context was set, so the failure arrives as a callback with this text, not as an
        // exception.
        client.connect(false);
        assertEquals(Collections.singletonList("onConnectionFailedWithError[No Android context: call setAndroidContext first]"), events);
    }

    @Test
    public void loginGivesTheDisplayNameOrTheReasonForFailing() throws Exception {
        logIn();
        // The user name is checked before the password, and an empty value of either fails.
        client.login("", "secret");
        client.login("alice@demo", "");
        assertEquals(Arrays.asList("onLoginFailed[INVALID_USERNAME]", "onLoginFailed[INVALID_PASSWORD]"), events);
    }

    @Test
    public void oneTimeKeyLogsInOnce() throws Exception {
        logIn();
        client.requestOneTimeKey("bob@demo");
        // The key is the recorded text between "onOneTimeKeyGenerated[" and the closing bracket.
        String key = events.get(0).substring("onOneTimeKeyGenerated[".length(), events.get(0).length() - 1);
        // The value is not checked as a hash, only that it is non-empty and that a key is waiting
        // for that user. The first login spends the key, so the same call again fails with
        // INVALID_PASSWORD.
        client.loginUsingOneTimeKey("bob@demo", "hash of " + key);
        client.loginUsingOneTimeKey("bob@demo", "hash of " + key);
        assertEquals(Arrays.asList("onOneTimeKeyGenerated[" + key + "]", "onLoginSuccessful[bob]",
                "onLoginFailed[INVALID_PASSWORD]"), events);
    }

    @Test
    public void callToAnotherUserConnectsWithAudioAndStats() throws Exception {
        logIn();
        // A callee whose name differs from the logged-in one connects at once: ringing, connected,
        // audio started, and a first stats report with zero loss.
        String callId = client.createCall("bob", false, "{}");
        client.startCall(callId);
        assertEquals(Arrays.asList("onCallRinging[" + callId + ", {}]", "onCallConnected[" + callId + ", {}]",
                "onCallAudioStarted[" + callId + "]", "onNetStatsReceived[" + callId + ", packetLoss=0]"), events);
    }

    @Test
    public void startCallFailsBeforeLoginAndForAnUnknownCall() throws Exception {
        // Not logged in, so the call fails with 401 Unauthorized and is dropped.
        String callId = client.createCall("bob", false, "{}");
        client.startCall(callId);
        assertEquals(Collections.singletonList("onCallFailed[" + callId + ", 401, Unauthorized, {}]"), events);
        events.clear();
        logIn();
        // An id that was never created fails with 404 Not Found, reported under that same id.
        client.startCall("no such call");
        assertEquals(Collections.singletonList("onCallFailed[no such call, 404, Not Found, {}]"), events);
    }

    @Test
    public void answeredCallConnectsBothLegs() throws Exception {
        String[] legs = callMyself();
        // Both legs connect, the answered leg first. The answer headers go only to the caller's
        // leg, and each leg then gets its audio start and stats in turn.
        client.answerCall(legs[1], Collections.singletonMap("X-Answer", "yes"));
        assertEquals(Arrays.asList("onCallConnected[" + legs[1] + ", {}]", "onCallConnected[" + legs[0] + ", {X-Answer=yes}]",
                "onCallAudioStarted[" + legs[1] + "]", "onNetStatsReceived[" + legs[1] + ", packetLoss=0]",
                "onCallAudioStarted[" + legs[0] + "]", "onNetStatsReceived[" + legs[0] + ", packetLoss=0]"), events);
    }

    @Test
    public void declinedCallFailsOnTheCallersLeg() throws Exception {
        String[] legs = callMyself();
        // The declined leg is reported disconnected without headers, and the caller's leg fails
        // with 603 Decline, carrying the headers.
        client.declineCall(legs[1], Collections.singletonMap("X-Reason", "busy"));
        assertEquals(Arrays.asList("onCallDisconnected[" + legs[1] + ", {}]",
                "onCallFailed[" + legs[0] + ", 603, Decline, {X-Reason=busy}]"), events);
    }

    @Test
    public void hangingUpReachesThePairedLeg() throws Exception {
        String[] legs = callMyself();
        client.answerCall(legs[1]);
        events.clear();
        // Hanging up either leg removes both. The leg hung up is reported with no headers, and the
        // paired one with the headers given.
        client.disconnectCall(legs[0], Collections.singletonMap("X-Bye", "1"));
        // Both legs are gone, so this message produces no event.
        client.sendMessage(legs[0], "too late");
        assertEquals(Arrays.asList("onCallDisconnected[" + legs[0] + ", {}]", "onCallDisconnected[" + legs[1] + ", {X-Bye=1}]"), events);
    }

    @Test
    public void messagesAndInfoCrossToThePairedLeg() throws Exception {
        String[] legs = callMyself();
        client.sendMessage(legs[0], "before answer");
        // Events up to and including the answer are cleared, so only the two deliveries below are
        // checked.
        client.answerCall(legs[1]);
        events.clear();
        // Messages go from the caller's leg to the incoming one and info goes the other way; each
        // arrives under the paired leg's id.
        client.sendMessage(legs[0], "hello", Collections.singletonMap("X-Mood", "good"));
        client.sendInfo(legs[1], "text/plain", "body");
        assertEquals(Arrays.asList("onMessageReceivedInCall[" + legs[1] + ", hello, {X-Mood=good}]",
                "onSIPInfoReceivedInCall[" + legs[0] + ", text/plain, body, {}]"), events);
    }

    @Test
    public void mediaControlsReachTheNativeSide() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        // Index 1 is the front camera. Choosing the front facing picks it, and the name shows its
        // index, facing and 270-degree orientation.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);

        client.setCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        client.setMute(true);
        client.sendVideo(false);
        client.setCameraResolution(640, 480);
        // These controls need no connection or login; they only set fields that the test reads
        // from the shadow.
        ShadowVoxImplantClient nativeSide = Shadow.extract(client);
        assertEquals("Camera 1, Facing front, Orientation 270", nativeSide.camera);
        assertTrue(nativeSide.muted);
        assertFalse(nativeSide.sendingVideo);
        assertEquals(Arrays.asList(640, 480), Arrays.asList(nativeSide.cameraWidth, nativeSide.cameraHeight));
    }

    @Test
    public void debugLoggingShowsLaterNativeCalls() throws Exception {
        // The flag is static and on from here; only native calls made after it are logged.
        VoxImplantClient.enableDebugLogging();
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET);
        client.setAndroidContext(context, false, false);
        // disableTLS wins over connect(true). The connection is logged as without TLS and resolved
        // to port 80.
        client.disableTLS();
        client.connect(true);
        List<String> logged = new ArrayList<>();
        // Only DEBUG entries under this tag are kept; the list is printed if an assertion fails.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Dalnoria"))
            if (item.type == Log.DEBUG) logged.add(item.msg);
        assertTrue(logged.toString(), logged.contains("nativeDisableTLS()"));
        assertTrue(logged.toString(), logged.contains("nativeConnectToBalancer(balancer.voximplant.com:80, no TLS)"));
    }
}
