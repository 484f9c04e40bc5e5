/*
 * Handles the server's reply to a message report request. On the client's executor it finds the
 * StatusListener and the Message kept under the reply's requestId. On a 0 result code it reports
 * success, updates stored message states up to that message's sequence, fetches the conversation
 * again from the server for the change listener, and drops the kept message. A nonzero code gives
 * error -1.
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

import org.json.JSONException;

import protocol.ApiRequest;
import requests.ListenerRegistry;
import storage.ConversationStore;

public class SendReportHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ApiRequest apiRequest) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                apiRequest.parse();
                try {
                    int status = apiRequest.data != null ? apiRequest.data.getInt("r") : 0;
                    final int requestId = apiRequest.data != null ? apiRequest.data.getInt("requestId") : 0;
                    StatusListener listener = ListenerRegistry.statusListeners.get(requestId);
                    // Nothing happens when no listener is registered for the request id, even on
                    // success, so the kept message then stays in client.messages.
                    if (listener != null) {
                        if (status == 0) {
                            listener.onSuccess();
                            Message message = client.messages.get(requestId);
                            if(message != null){
                                // State code 2 is the value MessageStatusHandler maps to READ; it
                                // is applied to messages of this message's type value up to its
                                // sequence.
                                ConversationStore.getInstance(client.context)
                                        .updateMessagesState(
                                                2,
                                                message.getSequence(),
                                                message.getConversationId(),
                                                client.getUserId(),
                                                message.getMsgType().getValue()
                                        );
                                // The change event carries the conversation as fetched from the
                                // server and is raised only once that fetch succeeds.
                                client.getConversationFromServer(message.getConversationId(), new CallbackListener<Conversation>() {
                                    @Override
                                    public void onSuccess(Conversation conv) {
                                        final ChangeEventListener changeListener = client.changeEventListener;
                                        if (changeListener != null) {
                                            changeListener.onChangeEvent(new MilatroChange(
                                                    MilatroChange.Type.UPDATE, conv));
                                        }
                                    }
                                });
                                client.messages.remove(requestId);
                            }
                        } else {
                            listener.onError(new MilatroError(-1, "Failed to send a message report."));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
