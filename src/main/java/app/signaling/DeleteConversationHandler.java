/*
 * Applies the answer to a delete-conversation request. On r 0 it removes the current user's
 * conversation from local storage, together with its messages and participant rows. It then sends
 * a DELETE change event and signals the status listener; any other r reports an error carrying r.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.MilatroChange;

import protocol.ApiRequest;

import org.json.JSONException;

import requests.ListenerRegistry;
import storage.ConversationStore;

public class DeleteConversationHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ApiRequest payload) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                payload.parse();
                try {
                    int r = payload.data != null ? payload.data.getInt("r") : -1;
                    int requestId = payload.data != null ? payload.data.getInt("requestId") : -1;
                    StatusListener listener = ListenerRegistry.statusListeners.get(requestId);
                    if (r == 0) {
                        String id = payload.data != null ? payload.data.getString("convId") : null;
                        ConversationStore db = ConversationStore.getInstance(client.context);
                        // The row is read before it is deleted so the DELETE event can carry the
                        // conversation.
                        Conversation conversation = db.getConversation(id, client.getUserId());
                        db.deleteConversation(id, client.getUserId());
                        // Messages are removed only for this user, but participant rows are
                        // removed by conversation id alone.
                        db.writableDatabase.execSQL("DELETE FROM messages WHERE conversation_id = ? AND user_id = ?", new String[]{id, client.getUserId()});
                        db.writableDatabase.execSQL("DELETE FROM participants WHERE conversation_id = ?", new String[]{id});
                        if (client.changeEventListener != null) {
                            client.changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.DELETE, conversation));
                        }
                        // The change listener is told before the request's own listener, and the
                        // registry entry is left in place.
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        if (listener != null)
                            listener.onError(new MilatroError(r, "Failed to delete the conversation"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
