package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall2;

import protocol.ApiRequest;

import org.json.JSONException;

public class CallInviteCancelHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ApiRequest apiRequest) {
        client.l.execute(new Runnable() {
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
                    MilatroCall2 call = client.w.get(callId);
                    if (call == null) {
                        return;
                    }
                    call.l = 487;
                    call.k = MilatroCall2.SignalingState.ENDED;
                    MilatroCall2.MilatroCallListener callListener = call.u;
                    if (callListener != null) {
                        callListener.onSignalingStateChange(call, MilatroCall2.SignalingState.ENDED, "Ended", -1, "");
                    }
                    call.b();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
