/*
 * Passes a custom message from another user to the connection listener on the client's executor,
 * along with the sender's fromUser id.
 */
package app.signaling;

import com.milatro.MilatroClient;

import protocol.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomMessageHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ApiRequest payload) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                payload.parse();
                try {
                    String fromUser = payload.data != null ? payload.data.getString("fromUser") : null;
                    JSONObject msg = null;
                    // The inner catch lets a missing message still be delivered as null. A missing
                    // fromUser throws to the outer catch instead and skips delivery.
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
