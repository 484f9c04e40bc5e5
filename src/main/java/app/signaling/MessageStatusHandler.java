/*
 * Applies a delivery or read receipt sent by another participant. On the client's executor it
 * reads the conversation id, status code and last message sequence, then updates the stored states
 * of this user's sent messages up to that sequence. It also records the participant's received or
 * seen sequence. If the message at exactly that sequence moves forward, it tells the client's
 * change listener. Status 1 is handled as delivered and 2 as read.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.ChangeEventListener;

import org.json.JSONException;

import protocol.ApiRequest;
import storage.ConversationStore;

public class MessageStatusHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ApiRequest apiRequest) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                apiRequest.parse();
                try {
                    String conversationId = apiRequest.data != null ? apiRequest.data.getString("convId") : null;
                    int status = apiRequest.data != null ? apiRequest.data.getInt("status") : 0;
                    long seq = apiRequest.data != null ? apiRequest.data.getLong("lastMsgSeq") : 0;

                    ConversationStore database = ConversationStore.getInstance(client.context);
                    // The message is fetched before the bulk update, so its earlier state can be
                    // compared with the new one below.
                    Message message = database.getMessageBySequence(conversationId, client.getUserId(), seq);
                    database.updateMessagesState(status, seq, conversationId, client.getUserId(), Message.MsgType.SEND.getValue());

                    String userId = apiRequest.data != null ? apiRequest.data.getString("from") : null;
                    // Participant sequences are written only for a user already stored in the
                    // conversation; status values other than 1 or 2 skip both updates.
                    if (database.hasParticipant(conversationId, userId)) {
                        if (status == 1) {
                            database.updateLastReceivedSeq(conversationId, userId, seq);
                        } else if (status == 2) {
                            database.writableDatabase.execSQL( "UPDATE participants SET last_msg_seen_seq = ? WHERE conversation_id = ? AND user_id =? ",
                                    new String[]{String.valueOf(seq), conversationId, userId});
                        }
                    }

                    if (message != null) {
                        Message.State state = Message.State.INITIALIZE;
                        switch (status) {
                            case 1:
                                state = Message.State.DELIVERED;
                                break;
                            case 2:
                                state = Message.State.READ;
                                break;
                            default:
                                break;
                        }
                        // States only move forward: the event is dropped when the new state is not
                        // above the current one. Examples are a delivered receipt for a message
                        // already READ, or any status other than 1 or 2, which maps to INITIALIZE.
                        if (state.getValue() <= message.getState().getValue()) {
                            return;
                        }

                        ChangeEventListener changeListener = client.changeEventListener;
                        if (changeListener != null) {
                            message.setState(state);
                            changeListener.onChangeEvent(new MilatroChange(MilatroChange.Type.UPDATE, message));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
