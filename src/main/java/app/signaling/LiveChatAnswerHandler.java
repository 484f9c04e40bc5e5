/*
 * Handles the outcome of answering a live-chat request, on the client's executor. If the answer
 * was an accept and a conversation callback is waiting, the conversation is fetched from the
 * server and the result, or the fetch error, is passed to that callback. If it was a rejection and
 * a status listener is waiting, that listener just hears success. When nothing local is waiting,
 * the live-chat listener is told that the pending chat request was ACCEPTED or REJECTED elsewhere.
 * Failures go to both listeners if present.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.listeners.CallbackListener;

import protocol.ApiRequest;

import requests.ListenerRegistry;

import org.json.JSONException;

public class LiveChatAnswerHandler extends MessageHandler {
    public LiveChatAnswerHandler() {
    }

    @Override
    public void handle(final MilatroClient client, final ApiRequest payload) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                payload.parse();

                try {
                    // requestId, r and answer are all required; a missing one throws
                    // JSONException, and the reply is dropped after the stack trace is printed.
                    int reqId = payload.data.getInt("requestId");
                    int r = payload.data.getInt("r");
                    // answer picks which listener matters: true pairs with the conversation
                    // callback, false with the status listener, and both are looked up under the
                    // same requestId.
                    boolean answer = payload.data != null ? payload.data.getBoolean("answer") : false;
                    CallbackListener<Conversation> listener = client.callbackListeners.get(reqId);
                    StatusListener statusListener = ListenerRegistry.statusListeners.get(reqId);
                    if (r == 0) {
                        String convId = payload.data != null ? payload.data.getString("convId") : null;
                        if (answer) {
                            if (listener != null) {
                                client.getConversationFromServer(convId, new CallbackListener<Conversation>() {
                                    @Override
                                    public void onSuccess(Conversation conversation) {
                                        listener.onSuccess(conversation);
                                    }

                                    @Override
                                    public void onError(MilatroError error) {
                                        listener.onError(error);
                                    }
                                });
                            } else {
                                // The request was answered on another device of this user.
                                ChatRequest chatRequest = client.chatRequests.get(convId);
                                if (chatRequest != null && client.liveChatListener != null) {
                                    client.liveChatListener.onHandleOnAnotherDevice(chatRequest, ChatRequest.State.ACCEPTED);
                                }
                            }
                        } else if (statusListener != null) {
                            statusListener.onSuccess();
                        } else {
                            // Mirrors the accepted case, reporting REJECTED for the request stored
                            // under convId; nothing happens if there is no such request or no
                            // live-chat listener.
                            ChatRequest chatRequest = client.chatRequests.get(convId);
                            if (chatRequest != null && client.liveChatListener != null) {
                                client.liveChatListener.onHandleOnAnotherDevice(chatRequest, ChatRequest.State.REJECTED);
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(new MilatroError(r, payload.data != null ? payload.data.optString("message", "") : ""));
                        }

                        if (statusListener != null) {
                            statusListener.onError(new MilatroError(r, payload.data != null ? payload.data.optString("message", "") : ""));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
