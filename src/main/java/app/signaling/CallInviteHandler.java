/*
 * Turns a server call invite into a MilatroCall2. On the client's executor it reads the invite
 * fields, builds the call and registers it in client.calls2 under its callId. It then hands the
 * call to the connection listener as an incoming call. The calls2 entry is what the cancel and end
 * handlers use to find the call later.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;
import com.milatro.listener.MilatroConnectionListener;

import protocol.ApiRequest;

import org.json.JSONException;

public class CallInviteHandler extends MessageHandler {

    @Override
    public void handle(MilatroClient client, final ApiRequest apiRequest) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                apiRequest.parse();
                String callId = null;
                try {
                    if (apiRequest.data != null) {
                        callId = apiRequest.data.getString("callId");
                    }
                    // A callId that is already registered means a repeated invite, which is
                    // ignored so the existing call object and its listener stay untouched.
                    MilatroCall2 existingCall = client.calls2.get(callId);
                    if (existingCall != null) {
                        return;
                    }
                    // callId, fromNumber, toNumber, roomId and roomToken are read with getString,
                    // so if any of them is absent a JSONException is thrown, caught below, and no
                    // call is created or announced.
                    String from = null;
                    if (apiRequest.data != null) {
                        from = apiRequest.data.getString("fromNumber");
                    }
                    String to = null;
                    if (apiRequest.data != null) {
                        to = apiRequest.data.getString("toNumber");
                    }
                    // The optional fields fall back to defaults: video to false, and both aliases
                    // and the custom data to empty strings.
                    boolean videoCall = apiRequest.getBoolean("video", false);
                    String fromAlias = "";
                    if (apiRequest.data != null) {
                        fromAlias = apiRequest.data.optString("fromAlias", "");
                    }
                    String toAlias = "";
                    if (apiRequest.data != null) {
                        toAlias = apiRequest.data.optString("toAlias", "");
                    }
                    String customDataFromYourServer = "";
                    if (apiRequest.data != null) {
                        customDataFromYourServer = apiRequest.data.optString("customDataFromYourServer", "");
                    }
                    String roomId = null;
                    if (apiRequest.data != null) {
                        roomId = apiRequest.data.getString("roomId");
                    }
                    String roomToken = null;
                    if (apiRequest.data != null) {
                        roomToken = apiRequest.data.getString("roomToken");
                    }
                    MilatroCall2 call = new MilatroCall2(client, callId, from, to);
                    call.setVideoCall(videoCall);
                    call.fromAlias = fromAlias;
                    call.toAlias = toAlias;
                    call.roomToken = roomToken;
                    call.customDataFromYourServer = customDataFromYourServer;
                    // The call is stored before the listener runs, so code triggered by
                    // onIncomingCall2 can already look it up by callId.
                    client.calls2.put(callId, call);
                    MilatroConnectionListener connectionListener = client.connectionListener;
                    if (connectionListener != null) {
                        connectionListener.onIncomingCall2(call);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
