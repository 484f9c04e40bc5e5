/*
 * Turns the server's call-start notice into a MilatroCall on the client's executor, registers it
 * in client.calls by callId, and tells the connection listener.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import org.json.JSONObject;

import protocol.ApiRequest;

/** An incoming call: kept in the client and handed to the connection listener. */
public class CallStartFromServerHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ApiRequest apiRequest) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                apiRequest.parse();
                JSONObject data = apiRequest.data;
                // A callId already in client.calls is ignored, so a repeated notice neither
                // creates a second call nor rings the listener twice.
                if (data == null || client.calls.containsKey(data.optString("callId"))) {
                    return;
                }
                MilatroCall call = new MilatroCall(client, data.optString("callId"), data.optString("fromNumber"), data.optString("toNumber"));
                call.appToPhoneCall = apiRequest.getBoolean("appToPhone", false);
                // Stored before the listener runs; MilatroCall.terminate later removes it under
                // the same callId.
                client.calls.put(call.callId, call);
                if (client.connectionListener != null) {
                    client.connectionListener.onIncomingCall(call);
                }
            }
        });
    }
}
