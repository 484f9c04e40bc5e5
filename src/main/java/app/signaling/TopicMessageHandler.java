package app.signaling;

import com.milatro.MilatroClient;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicMessageHandler extends MessageHandler {
    public TopicMessageHandler() {
    }

    @Override
    public void handle(final MilatroClient client, final SocketResponses.SocketPayload payload) {
        client.l.execute(new Runnable() {
            @Override
            public void run() {
                payload.parse();
                if (client.a != null) {
                    JSONObject message = payload.data;

                    try {
                        JSONObject msgObj = message.getJSONObject("message");
                        String senderID = msgObj.optString("userId", "");
                        client.a.onTopicMessage(senderID, message);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }
}
