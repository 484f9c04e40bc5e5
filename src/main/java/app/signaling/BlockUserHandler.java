/*
 * Handles the server's reply to a block-user request. It reads the result code r and the
 * requestId, looks up the status listener registered under that id, and reports success when r is
 * 0 or an error carrying r otherwise.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import protocol.ApiRequest;

import requests.ListenerRegistry;

import org.json.JSONException;

public class BlockUserHandler extends MessageHandler {
    public BlockUserHandler() {
    }

    @Override
    public void handle(MilatroClient client, ApiRequest payload) {
        payload.parse();

        try {
            int r = payload.data.getInt("r");
            int reqId = payload.data.getInt("requestId");
            StatusListener listener = ListenerRegistry.statusListeners.get(reqId);
            // When no listener is registered for the id, the reply is dropped silently in both
            // branches.
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
            } else if (listener != null) {
                listener.onError(new MilatroError(r, "Fail to block"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
