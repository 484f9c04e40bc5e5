/*
 * Handles the reply to a message recall request. The status listener registered under requestId is
 * told the result. On success, the Message kept in client.messages under the same request id is
 * stamped with the current time, saved to the local store and announced as an UPDATE. The
 * conversation is then fetched from the server and announced as well, but only when the recalled
 * message is its last one, so the conversation preview follows the recall.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import protocol.ApiRequest;

import requests.ListenerRegistry;
import storage.ConversationStore;

import org.json.JSONException;

public class RecallMessageHandler extends MessageHandler {
    public RecallMessageHandler() {
    }

    @Override
    public void handle(MilatroClient client, ApiRequest payload) {
        payload.parse();

        try {
            int r = payload.data.getInt("r");
            int reqId = payload.data.getInt("requestId");
            StatusListener listener = ListenerRegistry.statusListeners.get(reqId);
            if (r == 0) {
                if (listener != null) {
                    listener.onSuccess();
                }

                // The message is found by request id, not by message id, so the local update
                // happens only if an entry was stored under this request id; without one, only the
                // listener is told.
                Message msg = client.messages.get(reqId);
                if (msg != null) {
                    // updateAt comes from the device clock, not from a server time in the reply.
                    msg.updateAt = System.currentTimeMillis();
                    ConversationStore conversationStore = ConversationStore.getInstance(client.context);
                    conversationStore.updateMessage(msg);
                    final ChangeEventListener changeListener = client.changeEventListener;
                    final MilatroChange messageChange = new MilatroChange(MilatroChange.Type.UPDATE, msg);
                    if (changeListener != null) {
                        changeListener.onChangeEvent(messageChange);
                    }

                    client.getConversationFromServer(msg.getConversationId(), new CallbackListener<Conversation>() {
                        @Override
                        public void onSuccess(Conversation conversation) {
                            if (msg.getId().equals(conversation.getLastMsgId())) {
                                MilatroChange convChange = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                                if (changeListener != null) {
                                    changeListener.onChangeEvent(convChange);
                                }
                            }
                        }
                    });
                }
            } else if (listener != null) {
                listener.onError(new MilatroError(r, payload.data != null ? payload.data.optString("message", null) : null));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
