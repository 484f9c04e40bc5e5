/*
 * Handles the reply to a conversation update request. The status listener registered under
 * requestId is told the result first. On success (r equal to 0), the conversation named by convId
 * is then fetched from the server and sent to the client's change listener as an UPDATE, so
 * observers receive the server's copy of the conversation.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;

import protocol.ApiRequest;

import requests.ListenerRegistry;

import org.json.JSONException;

public class ConversationUpdateHandler extends MessageHandler {
    public ConversationUpdateHandler() {
    }

    @Override
    public void handle(final MilatroClient client, ApiRequest payload) {
        payload.parse();

        try {
            int r = payload.data.getInt("r");
            int reqId = payload.data.getInt("requestId");
            StatusListener listener = ListenerRegistry.statusListeners.get(reqId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }
                String convId = payload.data != null ? payload.data.getString("convId") : null;
                // The fetch is asynchronous and only onSuccess is handled here, so no change event
                // is raised unless the fetch succeeds; a missing change listener also suppresses
                // it.
                client.getConversationFromServer(convId, new CallbackListener<Conversation>() {
                    @Override
                    public void onSuccess(Conversation conversation) {
                        if (client.changeEventListener != null) {
                            client.changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                        }

                    }
                });
            } else if (listener != null) {
                listener.onError(new MilatroError(r, payload.data != null ? payload.data.optString("message", "Error") : "Error"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
