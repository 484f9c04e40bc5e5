/*
 * Holds the state of one call invite whose media goes through a video room: the two parties, their
 * aliases, the room token, whether it carries video, and a signaling state that starts at CALLING.
 * sendCallState reports a state to the server under a fresh request id, whose StatusListener waits
 * in ListenerRegistry for the answer. terminate drops the call from the client's calls2 map by its
 * callId.
 */
package com.milatro.call;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;

import protocol.ApiRequest;
import protocol.ChatAction;
import requests.ListenerRegistry;
import requests.MessageRequests;

/** A call invite to a video room; the media goes through the room. */
public class MilatroCall2 {
    public final MilatroClient client;
    public final String callId;
    public final String from;
    public final String to;
    public String fromAlias;
    public String toAlias;
    public String roomToken;
    public String customDataFromYourServer;
    public boolean videoCall;
    public SignalingState signalingState = SignalingState.CALLING;
    public int statusCode;
    public MilatroCallListener callListener;

    /**
     * The declaration order is what the server receives, since sendCallState sends the ordinal:
     * CALLING is 0, RINGING 1, ANSWERED 2, BUSY 3, ENDED 4, so reordering or inserting a constant
     * changes the codes.
     */
    public enum SignalingState {
        CALLING,
        RINGING,
        ANSWERED,
        BUSY,
        ENDED
    }

    public interface MilatroCallListener {
        void onSignalingStateChange(MilatroCall2 call, SignalingState state, String reason, int sipCode, String sipReason);
    }

    public MilatroCall2(MilatroClient client, String callId, String from, String to) {
        this.client = client;
        this.callId = callId;
        this.from = from;
        this.to = to;
    }

    public void setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
    }

    public void setCallListener(MilatroCallListener callListener) {
        this.callListener = callListener;
    }

    /** Reports this side's state of the call to the server. */
    public void sendCallState(SignalingState state, StatusListener listener) {
        int requestId = ListenerRegistry.newRequestId();
        // The listener is stored before the send, so that both the server's reply and a failed
        // send, which ListenerRegistry.fail reports, can find it by this id.
        ListenerRegistry.statusListeners.put(requestId, listener);
        ApiRequest request = new ApiRequest(ChatAction.VIDEO_ROOM_CALL_STATE);
        request.put("requestId", requestId);
        request.put("callId", callId);
        request.put("code", state.ordinal());
        MessageRequests.send(client, request);
    }

    /** The call is over: the client no longer keeps it. */
    public void terminate() {
        client.calls2.remove(callId);
    }
}
