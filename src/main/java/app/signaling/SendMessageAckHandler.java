/*
 * Handles the server's acknowledgement of a sent message on the client's executor. A result code r
 * of 0 reports success to the status listener registered under requestId. Any other code reports
 * an error with r and the server's message, which defaults to "Failed to send message".
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import protocol.ApiRequest;

import requests.ListenerRegistry;

import org.json.JSONException;

public class SendMessageAckHandler extends MessageHandler {
    public SendMessageAckHandler() {
    }

    @Override
    public void handle(final MilatroClient client, final ApiRequest payload) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                payload.parse();

                try {
                    // A reply without r or requestId throws here and is only printed, so the
                    // listener is never called.
                    int r = payload.data.getInt("r");
                    int reqId = payload.data.getInt("requestId");
                    StatusListener listener = ListenerRegistry.statusListeners.get(reqId);
                    if (r == 0) {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else if (listener != null) {
                        listener.onError(new MilatroError(r, payload.data != null ? payload.data.optString("message", "Failed to send message") : "Failed to send message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
