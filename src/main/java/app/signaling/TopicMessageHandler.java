/*
 * Forwards a topic message from the server to the client's connection listener on the executor.
 * The sender passed along is the userId found inside the nested message object, or an empty string
 * if it is absent, together with the whole payload data.
 */
package app.signaling;

import com.milatro.MilatroClient;

import protocol.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicMessageHandler extends MessageHandler {
    public TopicMessageHandler() {
    }

    @Override
    public void handle(final MilatroClient client, final ApiRequest payload) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                payload.parse();
                // Without a connection listener, the payload is parsed but otherwise ignored; a
                // missing message object ends in the JSONException handler.
                if (client.connectionListener != null) {
                    JSONObject message = payload.data;

                    try {
                        JSONObject msgObj = message.getJSONObject("message");
                        String senderID = msgObj.optString("userId", "");
                        client.connectionListener.onTopicMessage(senderID, message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }
}
