/*
 * Callbacks that an app implements to hear the connection come up or fail, calls of both kinds
 * arriving (MilatroCall and the room-based MilatroCall2), and custom or topic messages, each with
 * its sender and JSON body.
 */
package com.milatro.listener;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;

import org.json.JSONObject;

/** Hears the connection's state and what the server sends outside any request. */
public interface MilatroConnectionListener {
    void onConnectionConnected(MilatroClient client);

    void onConnectionError(MilatroClient client, MilatroError error);

    void onIncomingCall(MilatroCall call);

    void onIncomingCall2(MilatroCall2 call);

    void onCustomMessage(String from, JSONObject message);

    void onTopicMessage(String from, JSONObject message);
}
