/*
 * Handles the server's reply to a hold or unhold call request. On the client's executor it parses
 * the reply and looks up the StatusListener registered under the reply's requestId. It calls
 * onSuccess for a 0 "r" code, or onError carrying that code otherwise.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import org.json.JSONException;

import protocol.ApiRequest;
import requests.ListenerRegistry;

public class HoldCallHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ApiRequest apiRequest) {
        client.executor.execute(new Runnable(){
            @Override
            public void run() {
                apiRequest.parse();
                try {
                    // Without data, both values default to 0, so the reply counts as a success for
                    // request id 0.
                    int status = apiRequest.data != null ? apiRequest.data.getInt("r") : 0;
                    int requestId = apiRequest.data != null ? apiRequest.data.getInt("requestId") : 0;
                    StatusListener statusListener = ListenerRegistry.statusListeners.get(requestId);
                    if (status == 0) {
                        if (statusListener != null) {
                            statusListener.onSuccess();
                        }

                    } else {
                        statusListener.onError(new MilatroError(status, "Failed to hold/unhold the call."));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
