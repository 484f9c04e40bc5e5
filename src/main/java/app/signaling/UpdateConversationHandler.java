/*
 * Completes a conversation update once the server accepts it. On the client's executor it reads
 * the result code and requestId. On 0 it tells the registered StatusListener, writes the
 * Conversation held in ListenerRegistry.updatingConversations under that id to ConversationStore,
 * and sends it to the client's change listener as an UPDATE. A nonzero code only reaches the
 * StatusListener, as an error with that code.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import org.json.JSONException;

import protocol.ApiRequest;
import requests.ListenerRegistry;
import storage.ConversationStore;

public class UpdateConversationHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ApiRequest apiRequest) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                apiRequest.parse();
                try {
                    int status = apiRequest.data != null ? apiRequest.data.getInt("r") : 0;
                    int requestId = apiRequest.data != null ? apiRequest.data.getInt("requestId") : 0;
                    StatusListener statusListener = ListenerRegistry.statusListeners.get(requestId);
                    if (status == 0) {
                        if (statusListener != null) {
                            statusListener.onSuccess();
                        }
                        // The conversation written is the object held in updatingConversations,
                        // not anything read from the reply; it is read but not removed from that
                        // map here.
                        Conversation conversation = ListenerRegistry.updatingConversations.get(requestId);
                        ConversationStore conversationStore = ConversationStore.getInstance(client.context);
                        conversationStore.updateConversation(conversation);
                        final ChangeEventListener changeListener = client.changeEventListener;
                        if (changeListener != null) {
                            changeListener.onChangeEvent(new MilatroChange(
                                    MilatroChange.Type.UPDATE, conversation));
                        }
                    } else {
                        if (statusListener != null) {
                            statusListener.onError(new MilatroError(status, "Failed to update the conversation."));
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
