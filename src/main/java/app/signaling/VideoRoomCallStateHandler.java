/*
 * Acknowledges a room call state update. On the client's executor it reads only the reply's
 * requestId and calls onSuccess on the StatusListener registered under it.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;

import protocol.ApiRequest;
import requests.ListenerRegistry;

import org.json.JSONException;

public class VideoRoomCallStateHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ApiRequest apiRequest) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                apiRequest.parse();
                try {
                    // a reply without data fails here with a NullPointerException
                    int requestId = apiRequest.data.getInt("requestId");
                    // No r field is read, so any reply with a known requestId counts as success,
                    // and an unknown requestId is ignored.
                    StatusListener listener = ListenerRegistry.statusListeners.get(requestId);
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
