package app.signaling;

import com.milatro.MilatroClient;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomMessageHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final SocketResponses.SocketPayload payload) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                payload.prepare();
                try {
                    String fromUser = payload.data != null ? payload.data.getString("fromUser") : null;
                    JSONObject msg = null;
                    try {
                        msg = (JSONObject) payload.data.get("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (client.connectionListener != null)
                        client.connectionListener.onCustomMessage(fromUser, msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
