/*
 * Represents one call on the client and sends its in-call actions to the server. Each action goes
 * through send, which registers the caller's StatusListener under a new request id and sends a
 * request that carries the callId and one action-specific value. The call stays in client.calls
 * from its creation in CallStartFromServerHandler until terminate removes it.
 */
package com.milatro.call;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;

import org.json.JSONObject;

import protocol.ApiRequest;
import protocol.ChatAction;
import requests.ListenerRegistry;
import requests.MessageRequests;

/** A call that the server started to this user; the media goes through the WebRTC engine. */
public class MilatroCall {
    public final MilatroClient client;
    public final String callId;
    public final String from;
    public final String to;
    public boolean appToPhoneCall;
    /**
     * Starts as CALLING.
     */
    public SignalingState signalingState = SignalingState.CALLING;
    public int statusCode;
    public MilatroCallListener callListener;

    public enum SignalingState {
        CALLING,
        RINGING,
        ANSWERED,
        BUSY,
        ENDED
    }

    public interface MilatroCallListener {
        void onSignalingStateChange(MilatroCall call, SignalingState state, String reason, int sipCode, String sipReason);
    }

    public MilatroCall(MilatroClient client, String callId, String from, String to) {
        this.client = client;
        this.callId = callId;
        this.from = from;
        this.to = to;
    }

    public boolean isAppToPhoneCall() {
        return appToPhoneCall;
    }

    public void setCallListener(MilatroCallListener callListener) {
        this.callListener = callListener;
    }

    public void sendDTMF(String key, StatusListener listener) {
        send(ChatAction.CALL_DTMF, "key", key, listener);
    }

    public void sendCallInfo(JSONObject info, StatusListener listener) {
        send(ChatAction.CALL_INFO, "info", info, listener);
    }

    public void hold(boolean hold, StatusListener listener) {
        send(ChatAction.HOLD, "hold", hold, listener);
    }

    /** Reports this side's state of the call to the server. */
    public void sendCallState(SignalingState state) {
        // The state goes out as its enum position (CALLING 0, RINGING 1, ANSWERED 2, BUSY 3, ENDED
        // 4), so reordering SignalingState changes what the server receives.
        send(ChatAction.CALL_STATE, "code", state.ordinal(), null);
    }

    /** The call is over: the client no longer keeps it. */
    public void terminate(boolean fromServer) {
        // Only the client's map entry is removed; nothing is sent to the server.
        client.calls.remove(callId);
    }

    private void send(ChatAction action, String key, Object value, StatusListener listener) {
        int requestId = ListenerRegistry.newRequestId();
        ListenerRegistry.statusListeners.put(requestId, listener);
        ApiRequest request = new ApiRequest(action);
        // Every action request carries requestId and callId, then the single key the caller gives,
        // for example "hold" with true or false.
        request.put("requestId", requestId);
        request.put("callId", callId);
        request.put(key, value);
        MessageRequests.send(client, request);
    }
}
