/*
 * Handles the reply to a delete-messages request, with all of the work done on the client's
 * executor. On success it removes the listed message ids from the local store for the current
 * user. If the deletion reached the conversation's newest message, it rebuilds the conversation
 * preview from whatever message is now last, saves it and raises an UPDATE change event. The
 * status listener registered under requestId is notified only after this local work is done, or
 * with an error carrying r and the server's message on failure.
 */
package app.signaling;

import android.database.Cursor;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;

import protocol.ApiRequest;

import requests.ListenerRegistry;
import storage.ConversationStore;

import org.json.JSONArray;
import org.json.JSONException;

public class DeleteMessagesHandler extends MessageHandler {
    public DeleteMessagesHandler() {
    }

    @Override
    public void handle(final MilatroClient client, final ApiRequest payload) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                payload.parse();

                try {
                    int r = payload.data.getInt("r");
                    int reqId = payload.data.getInt("requestId");
                    StatusListener listener = ListenerRegistry.statusListeners.get(reqId);
                    if (r == 0) {
                        ConversationStore conversationStore = ConversationStore.getInstance(client.context);
                        String convId = payload.data != null ? payload.data.getString("convId") : null;
                        JSONArray jsonArray = null;

                        try {
                            jsonArray = (JSONArray) payload.data.get("messageIds");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        String[] array = new String[jsonArray.length()];

                        for(int i = 0; i < jsonArray.length(); ++i) {
                            array[i] = jsonArray.getString(i);
                        }

                        // Both timestamps are taken before deleteMessages runs. createdLast is the
                        // store's value for the ids being deleted. createdLastOld is the newest
                        // server_created_at stored for this conversation and user; the query
                        // orders it descending and keeps one row.
                        long createdLast = conversationStore.getLatestCreatedAt(convId, client.getUserId(), array);
                        String[] arg = new String[]{convId, client.getUserId()};
                        Cursor cursor = conversationStore.readableDatabase.rawQuery("SELECT server_created_at FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT 1", arg);
                        // A null cursor or no row gives 0. Example: if the store reports 300 for
                        // the deleted ids and the newest stored row is also 300, the preview is
                        // refreshed; a report of 100 against 300 leaves the preview alone.
                        long createdLastOld = cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : 0L;
                        // Deleting after both reads matters: run earlier, the newest row would
                        // already be gone and the two values could no longer be compared.
                        conversationStore.deleteMessages(convId, client.getUserId(), array);
                        // The conversation preview only changes when its newest message was deleted.
                        if (createdLast == createdLastOld) {
                            // Read after the deletion, so lastMsg is the newest surviving message;
                            // when none remain, the preview is reset to an empty NOTIFICATION
                            // entry.
                            Message lastMsg = conversationStore.getLastMessage(convId, client.getUserId());
                            Conversation conversation = conversationStore.getConversation(convId, client.getUserId());
                            if (conversation != null) {
                                if (lastMsg != null) {
                                    conversation.lastMsgType = lastMsg.getType();
                                    conversation.text = lastMsg.getText();
                                    conversationStore.updateConversation(conversation);
                                } else {
                                    conversation.lastMsgType = Message.Type.NOTIFICATION;
                                    conversation.text = "";
                                    conversationStore.updateConversation(conversation);
                                }

                                // A change event is sent only when a stored conversation exists
                                // and its preview was rewritten.
                                if (client.changeEventListener != null) {
                                    client.changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, conversation));
                                }
                            }
                        }

                        // The listener hears of success only after the store has been changed, so
                        // anything it reads from the store already reflects the deletion.
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        String message = payload.data != null ? payload.data.optString("message", null) : null;
                        if (listener != null) {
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
