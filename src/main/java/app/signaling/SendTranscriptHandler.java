/*
 * Completes a transcript-send request on the client's executor. It finds the StatusListener stored
 * under the reply's requestId and reports the server's result code r to it.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import protocol.ApiRequest;
import requests.ListenerRegistry;

import org.json.JSONException;

public class SendTranscriptHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ApiRequest apiRequest) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                apiRequest.parse();
                try {
                    // a reply without data fails here with a NullPointerException
                    int r = apiRequest.data.getInt("r");
                    int requestId = apiRequest.data.getInt("requestId");
                    // Without a registered listener, the reply is dropped in both branches.
                    StatusListener listener = ListenerRegistry.statusListeners.get(requestId);
                    // An r of 0 means success; any other value becomes a MilatroError with the
                    // server's message text, so r = 2 with no message key gives MilatroError(2,
                    // "Error").
                    if (r == 0) {
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        if (listener != null) {
                            String message = "Error";
                            if (apiRequest.data != null) {
                                message = apiRequest.data.optString("message", "Error");
                            }
                            listener.onError(new MilatroError(r, message));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
