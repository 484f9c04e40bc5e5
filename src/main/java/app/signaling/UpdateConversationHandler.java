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

public class UpdateConversationHandler extends ResponseHandler {
    @Override
    public void handle(final MilatroClient client, final ApiRequest apiRequest) {
        client.l.execute(new Runnable() {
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
                        Conversation conversation = (Conversation) ListenerRegistry.conversations.get(requestId);
                        ConversationStore conversationStore = ConversationStore.getInstance(client.j);
                        conversationStore.updateConversation(conversation);
                        final ChangeEventListener b_4 = client.b_4;
                        if (b_4 != null) {
                            b_4.onChangeEvent(new MilatroChange(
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
