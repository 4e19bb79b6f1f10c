package com.dalnoria.voximplant;

import java.util.Map;

/**
 *
 * This interface provides callback method to receive all events and updates
 * from VoxImplant Cloud Platform.
 */
public interface VoxImplantCallback {
    /**
     * The sdk successfully connected to balancer server.
     */
    public void onConnectionSuccessful();

    /**
     * The sdk failed to connect to balancer server.
     * In this case connection should be established again later.
     */
    public void onConnectionFailedWithError(String reason);

    /**
     * Connection to the server has been closed.
     */
    public void onConnectionClosed();

    /**
     * Successfully logged in on account.
     */
    public void onLoginSuccessful(String displayName);

    /**
     * Failed to login in on account.
     * Please see VoxImplant SDK documentation for description of this callback.
     */
    public void onLoginFailed(VoxImplantClient.LoginFailureReason reason);

    /**
     * We have received a call
     */
    public void onIncomingCall(String callId, String from, String to, boolean connected, Map<String, String> headers);

    /**
     * Outgoing call ("callId") is ringing
     */
    public void onCallRinging(String callId, Map<String, String> headers);

    /**
     * Outgoing call ("callId") has been answered
     */
    public void onCallConnected(String callId, Map<String, String> headers);

    /**
     * Outgoing call ("callId") has failed
     */
    public void onCallFailed(String callId, int errorCode, String errorDescription, Map<String, String> headers);

    /**
     * Audio stream for call ("callId") has started
     */
    public void onCallAudioStarted(String callId);

    /**
     * Active call ("callId") has been disconnected
     */
    public void onCallDisconnected(String callId, Map<String, String> headers);

    /**
     * One time login key has been generated.
     * You can perform login on attached mobile
     * using {@link VoxImplantClient#loginUsingOneTimeKey(String, String)} method.
     */
    public void onOneTimeKeyGenerated(String key);

    /**
     * Message has been received in active call
     */
    public void onMessageReceivedInCall(String callId, String text, Map<String, String> headers);

    /**
     * SIP info has been received in active call
     */
    public void onSIPInfoReceivedInCall(String callId, String mimeType, String body, Map<String, String> headers);

    /**
     * Network stats updated
     */
    public void onNetStatsReceived(String callId, NetworkInfo info);

    /**
     * Holder for per-call network statistics passed to onNetStatsReceived. Its only field is a
     * boxed Integer, so it can be null when no value was measured and callers must check before
     * unboxing.
     */
    public class NetworkInfo {
        /**
         * Packet loss reported for the call; null means the value was not filled in, so unboxing
         * it directly can throw.
         */
        public Integer packetLoss;
    }
}
