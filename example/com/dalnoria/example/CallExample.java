/*
 * Drives one full session through the client on Robolectric. It grants the app's permissions in
 * the shadow package manager and takes the client singleton. It gives the client the Android
 * context and a callback that prints every event and answers any incoming call. It then connects,
 * logs in, creates and starts a call, sends one message, hangs up and closes. The steps follow the
 * order the client needs: the context before connect, and a login before a call can start.
 */
package com.dalnoria.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dalnoria.voximplant.VoxImplantCallback;
import com.dalnoria.voximplant.VoxImplantClient;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app that sets up, connects, logs in, calls, sends a message and hangs up, printing each event
 * it gets. Run on Robolectric with the stand-ins in stubs/; values come from -Duser, -Dpassword,
 * -Dcallee and -Dmessage. An example, not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class CallExample {

    /**
     * Prints each event and answers each incoming call.
     */
    private static class PrintingCallback implements VoxImplantCallback {
        /**
         * Kept so that onIncomingCall can answer through the same client that delivered the call.
         */
        private final VoxImplantClient client;

        PrintingCallback(VoxImplantClient client) {
            this.client = client;
        }

        /**
         * Appends the arguments as a list, so print("onLoginSuccessful", name) gives "event:
         * onLoginSuccessful[name]", and an event without arguments ends in "[]".
         */
        private void print(String event, Object... args) {
            System.out.println("event: " + event + Arrays.asList(args));
        }

        public void onConnectionSuccessful() {
            print("onConnectionSuccessful");
        }

        public void onConnectionFailedWithError(String reason) {
            print("onConnectionFailedWithError", reason);
        }

        public void onConnectionClosed() {
            print("onConnectionClosed");
        }

        public void onLoginSuccessful(String displayName) {
            print("onLoginSuccessful", displayName);
        }

        public void onLoginFailed(VoxImplantClient.LoginFailureReason reason) {
            print("onLoginFailed", reason);
        }

        public void onIncomingCall(String callId, String from, String to, boolean connected, Map<String, String> headers) {
            print("onIncomingCall", callId, from, to, connected, headers);
            // Answers from inside the callback. When the call comes back to this same client, as a
            // call to the logged-in user does under ShadowVoxImplantClient, the answer is made
            // while startCall is still running.
            client.answerCall(callId);
        }

        public void onCallRinging(String callId, Map<String, String> headers) {
            print("onCallRinging", callId, headers);
        }

        public void onCallConnected(String callId, Map<String, String> headers) {
            print("onCallConnected", callId, headers);
        }

        public void onCallFailed(String callId, int errorCode, String errorDescription, Map<String, String> headers) {
            print("onCallFailed", callId, errorCode, errorDescription, headers);
        }

        public void onCallAudioStarted(String callId) {
            print("onCallAudioStarted", callId);
        }

        public void onCallDisconnected(String callId, Map<String, String> headers) {
            print("onCallDisconnected", callId, headers);
        }

        public void onOneTimeKeyGenerated(String key) {
            print("onOneTimeKeyGenerated", key);
        }

        public void onMessageReceivedInCall(String callId, String text, Map<String, String> headers) {
            print("onMessageReceivedInCall", callId, text, headers);
        }

        public void onSIPInfoReceivedInCall(String callId, String mimeType, String body, Map<String, String> headers) {
            print("onSIPInfoReceivedInCall", callId, mimeType, body, headers);
        }

        public void onNetStatsReceived(String callId, NetworkInfo info) {
            // Only packetLoss is taken from the stats object.
            print("onNetStatsReceived", callId, "packetLoss=" + info.packetLoss);
        }
    }

    @Test
    public void run() throws Exception {
        String user = System.getProperty("user", "alice@demo");
        String password = System.getProperty("password", "secret");
        // With no -Dcallee the app calls its own user. Under ShadowVoxImplantClient the call then
        // rings back to this client, and the callback answers it.
        String callee = System.getProperty("callee", user);
        String message = System.getProperty("message", "Hello");

        // The app's part on a device: the user grants the permissions it asks for.
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();
        // The package info is fetched, given the permission list with every flag set to granted,
        // and installed again; setAndroidContext checks these grants. A missing permission makes
        // it throw an AccessControlException naming that permission.
        PackageInfo app = packageManager.getPackageInfo(context.getPackageName(), 0);
        app.requestedPermissions = new String[] {Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET, Manifest.permission.CAMERA};
        // One flag per requested permission, since the two arrays are read side by side.
        app.requestedPermissionsFlags = new int[app.requestedPermissions.length];
        Arrays.fill(app.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(packageManager).installPackage(app);

        VoxImplantClient client = VoxImplantClient.instance();
        // Must come before connect; without a context, connecting reports
        // onConnectionFailedWithError instead.
        client.setAndroidContext(context);
        // Set before connect so that the connection and login events reach it.
        client.setCallback(new PrintingCallback(client));
        client.connect();
        client.login(user, password);
        // Video is off. The last argument is custom data and must be JSON object text, here an
        // empty object: ShadowVoxImplantClient reads it as headers and throws
        // IllegalArgumentException for other text.
        String callId = client.createCall(callee, false, "{}");
        client.startCall(callId);
        // Under ShadowVoxImplantClient a message is delivered only to a paired leg that is
        // connected; sent to an unanswered leg it produces no event.
        client.sendMessage(callId, message);
        // Hangs up this leg; a paired incoming leg on this client is disconnected with it.
        client.disconnectCall(callId);
        // Ends the session, so login, one-time keys and calls are forgotten, and a later login
        // fails until connect runs again.
        client.closeConnection();
    }
}
