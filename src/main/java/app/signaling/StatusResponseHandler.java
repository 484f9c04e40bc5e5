/*
 * Generic completion for requests answered only with a status. It finds the listener registered
 * under requestId in ListenerRegistry, calls onSuccess for r 0, and otherwise calls onError with r
 * and the server's message.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import protocol.ApiRequest;

import org.json.JSONException;

import requests.ListenerRegistry;

public class StatusResponseHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ApiRequest payload) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                payload.parse();
                try {
                    int r = payload.data != null ? payload.data.getInt("r") : -1;
                    int requestId = payload.data != null ? payload.data.getInt("requestId") : -1;
                    // The entry stays in the registry after the callback.
                    StatusListener listener = ListenerRegistry.statusListeners.get(requestId);
                    if (r == 0) {
                        if (listener != null)
                            listener.onSuccess();
                    } else {
                        if (listener != null)
                            listener.onError(new MilatroError(r, payload.data != null ? payload.data.optString("message", null) : null));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
