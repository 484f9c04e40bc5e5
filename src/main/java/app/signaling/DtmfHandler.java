/*
 * Delivers the outcome of a DTMF send and serves both DTMF action codes. The reply's requestId
 * selects the waiting StatusListener, and r decides between onSuccess and a MilatroError with that
 * code.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import protocol.ApiRequest;
import requests.ListenerRegistry;

import org.json.JSONException;

public class DtmfHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ApiRequest apiRequest) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                apiRequest.parse();
                try {
                    // a reply without data fails here with a NullPointerException
                    int requestId = apiRequest.data.getInt("requestId");
                    int r = apiRequest.data.getInt("r");
                    StatusListener listener = ListenerRegistry.statusListeners.get(requestId);
                    if (listener != null) {
                        // For example, r = 0 calls onSuccess, while r = 3 calls onError with code
                        // 3.
                        if (r == 0) {
                            listener.onSuccess();
                        } else {
                            listener.onError(new MilatroError(r, "Failed to send a DTMF"));
                        }
                        // Removing the entry after the callback makes each listener fire at most
                        // once; a later reply with the same requestId finds nothing and is
                        // ignored.
                        ListenerRegistry.statusListeners.remove(requestId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
