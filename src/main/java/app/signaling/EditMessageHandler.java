/*
 * Applies a message edit pushed by the server. It reads convId, msgId and newContent, where
 * newContent is itself a JSON string whose content field holds the new text. If the message is in
 * the local store for the current user, its text is replaced and saved, and an UPDATE event for
 * the message is sent. The conversation is then fetched from the server, and a second UPDATE is
 * sent only when the edited message is that conversation's last one. Messages not found locally
 * are ignored.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import protocol.ApiRequest;

import storage.ConversationStore;

import org.json.JSONException;
import org.json.JSONObject;

public class EditMessageHandler extends MessageHandler {
    public EditMessageHandler() {
    }

    @Override
    public void handle(MilatroClient client, ApiRequest payload) {
        payload.parse();

        try {
            String convId = payload.data != null ? payload.data.getString("convId") : null;
            String msgId = payload.data != null ? payload.data.getString("msgId") : null;
            String newContent = payload.data != null ? payload.data.getString("newContent") : null;
            // newContent arrives as a JSON-encoded string, so it is parsed again here; malformed
            // text ends in the JSONException handler with nothing updated.
            JSONObject data = new JSONObject(newContent);
            String content = data.getString("content");
            ConversationStore conversationStore = ConversationStore.getInstance(client.context);
            final Message message = conversationStore.getMessage(convId, msgId, client.getUserId(), false);
            if (message != null) {
                message.text = content;
                conversationStore.updateMessage(message);
                // Captured once, so both events go to the same listener even if
                // client.changeEventListener changes before the fetch returns.
                final ChangeEventListener changeListener = client.changeEventListener;
                if (changeListener != null) {
                    changeListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, message));
                }

                client.getConversationFromServer(convId, new CallbackListener<Conversation>() {
                    @Override
                    public void onSuccess(Conversation conversation) {
                        if (message.getId().equals(conversation.getLastMsgId())) {
                            MilatroChange convChange = new MilatroChange(MilatroChange.Type.UPDATE, conversation);
                            if (changeListener != null) {
                                changeListener.onChangeEvent(convChange);
                            }
                        }

                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
