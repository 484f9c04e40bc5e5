/*
 * Handles a notice that a call has ended, on the client's executor rather than the caller's
 * thread. It looks up the call by the payload's callId, marks it ENDED with status code 487, tells
 * its listener, then terminates it.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;

import protocol.ApiRequest;

import org.json.JSONException;

public class CallEndedHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ApiRequest payload) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                payload.parse();
                try {
                    String callId = payload.data != null ? payload.data.getString("callId") : null;
                    MilatroCall call = client.calls.get(callId);
                    if (call != null) {
                        // The state and code are set before the callback, so a listener that reads
                        // the call already sees ENDED and 487.
                        call.signalingState = MilatroCall.SignalingState.ENDED;
                        call.statusCode = 487;
                        if (call.callListener != null) {
                            // Only app-to-phone calls pass the reason "Bye"; every other call
                            // passes an empty reason.
                            if (call.isAppToPhoneCall()) {
                                call.callListener.onSignalingStateChange(call, MilatroCall.SignalingState.ENDED, "Ended", -1, "Bye");
                            } else {
                                call.callListener.onSignalingStateChange(call, MilatroCall.SignalingState.ENDED, "Ended", -1, "");
                            }
                        }
                        call.terminate(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
