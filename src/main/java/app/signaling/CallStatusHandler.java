package app.signaling;

import com.milatro.MilatroClient;

import org.json.JSONException;

public class CallStatusHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final SocketResponses.SocketPayload payload) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                payload.prepare();
                try {
                    int r = payload.data != null ? payload.data.getInt("r") : -1;
                    String callId = payload.data != null ? payload.data.getString("callId") : null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
