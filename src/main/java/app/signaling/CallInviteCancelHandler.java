/*
 * Ends a call when the server cancels the invite or ends the room call. The call is found by
 * callId in client.calls2, marked ended with status 487, reported to its listener and then
 * terminated.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;

import protocol.ApiRequest;

import org.json.JSONException;

public class CallInviteCancelHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ApiRequest apiRequest) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                apiRequest.parse();
                try {
                    String roomId = null;
                    if (apiRequest.data != null) {
                        roomId = apiRequest.data.getString("roomId");
                    }
                    String callId = null;
                    if (apiRequest.data != null) {
                        callId = apiRequest.data.getString("callId");
                    }
                    // An unknown callId, such as one never invited or already removed, makes the
                    // handler return with nothing changed.
                    MilatroCall2 call = client.calls2.get(callId);
                    if (call == null) {
                        return;
                    }
                    // State is set before the callback so a listener reading statusCode or
                    // signalingState sees the ended values; the callback gets -1 and an empty
                    // string as its extra arguments.
                    call.statusCode = 487;
                    call.signalingState = MilatroCall2.SignalingState.ENDED;
                    MilatroCall2.MilatroCallListener callListener = call.callListener;
                    if (callListener != null) {
                        callListener.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, "Ended", -1, "");
                    }
                    call.terminate();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
