/*
 * Handles a page of messages returned by the server, on the client's executor. Each entry that has
 * a content object becomes a Message: it is merged into the local copy if one exists (update) or
 * stored as new (insert). Its delivery state comes from comparing its sequence number with the
 * stored delivered, read and seen sequences of its conversation, and it is then collected. The
 * list is sorted oldest first and handed to the callback kept in client.callbackListeners under
 * requestId. A missing or empty msgs array is reported as error -3, and a non-zero r as an error
 * with the server's message.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.listeners.CallbackListener;

import protocol.ApiRequest;

import storage.ConversationStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMessagesHandler extends MessageHandler {
    public GetMessagesHandler() {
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
                    // This reply is answered through the client's own callback map, typed for a
                    // list of messages, rather than through ListenerRegistry's status listeners.
                    CallbackListener<List<Message>> callbackListener = client.callbackListeners.get(reqId);
                    if (r == 0) {
                        JSONArray msgs = null;

                        try {
                            msgs = (JSONArray) payload.data.get("msgs");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // An empty page counts as an error for the caller, not as an empty
                        // success, and the early return skips all store access.
                        if (msgs == null || msgs.length() <= 0) {
                            if (callbackListener != null) {
                                callbackListener.onError(new MilatroError(-3, "No message found."));
                            }

                            return;
                        }

                        ConversationStore conversationStore = ConversationStore.getInstance(client.context);
                        List<Message> messages = new ArrayList<>();

                        for(int i = 0; i < msgs.length(); ++i) {
                            JSONObject msgObj = msgs.getJSONObject(i);
                            String convId = msgObj.optString("convId");
                            // All three sequences stay 0 when the conversation is not stored
                            // locally, so with positive seq values no message gets past SENT (own
                            // messages) or DELIVERED (others').
                            long deliveredSequence = 0L;
                            long readSequence = 0L;
                            long seenSequence = 0L;
                            Conversation conversation = conversationStore.getConversation(convId, client.getUserId());
                            if (conversation != null) {
                                // The delivered and read sequences are compared only against this
                                // user's own messages below, seenSequence only against messages
                                // from others; all three are looked up again for every entry, even
                                // when entries share a convId.
                                deliveredSequence = conversationStore.getSentDeliveredSeq(convId, client.getUserId());
                                readSequence = conversationStore.getSentReadSeq(convId, client.getUserId());
                                seenSequence = conversationStore.getReceivedReadSeq(convId, client.getUserId());
                            }

                            String localDbId = msgObj.optString("localDbId");
                            String id = msgObj.optString("id");
                            long created = msgObj.optLong("created");
                            String user = msgObj.optString("user");
                            long seq = msgObj.optLong("seq");
                            JSONObject content = msgObj.optJSONObject("content");
                            // Entries without a content object are skipped entirely: they are
                            // neither stored nor returned.
                            if (content != null) {
                                String msgContent = content.optString("content");
                                // Blank or whitespace-only content falls back to the text field;
                                // for example, content "  " with text "hi" gives "hi".
                                if (msgContent.equals("") || msgContent.trim().length() == 0) {
                                    msgContent = content.optString("text");
                                }

                                // The numeric type selects which nested media object is read.
                                // Other types keep the empty defaults above: empty URL, thumbnail
                                // and file name, ratio 0, length 0 and duration 0.
                                Message.Type type = Message.Type.getType(msgObj.optInt("type"));
                                JSONObject subObject = null;
                                String fileUrl = "";
                                float imageRatio = 0.0F;
                                String thumbUrl = "";
                                String fileName = "";
                                long fileLength = 0L;
                                int duration = 0;
                                switch (type) {
                                    case AUDIO:
                                        subObject = content.optJSONObject("audio");
                                        if (subObject != null) {
                                            fileUrl = subObject.optString("filePath");
                                            duration = subObject.optInt("duration");
                                        }
                                        break;
                                    case PHOTO:
                                        subObject = content.optJSONObject("photo");
                                        if (subObject != null) {
                                            // optDouble yields NaN when ratio is missing, and the
                                            // float cast keeps NaN rather than turning it into 0.
                                            imageRatio = (float)subObject.optDouble("ratio");
                                            fileUrl = subObject.optString("filePath");
                                            thumbUrl = subObject.optString("thumbnail");
                                        }
                                        break;
                                    case VIDEO:
                                        subObject = content.optJSONObject("video");
                                        if (subObject != null) {
                                            imageRatio = (float)subObject.optDouble("ratio");
                                            fileUrl = subObject.optString("filePath");
                                            duration = subObject.optInt("duration");
                                            thumbUrl = subObject.optString("thumbnail");
                                        }
                                        break;
                                    case FILE:
                                        subObject = content.optJSONObject("file");
                                        if (subObject != null) {
                                            fileUrl = subObject.optString("filePath");
                                            fileName = subObject.optString("filename");
                                            fileLength = subObject.optLong("length");
                                        }
                                        break;
                                }

                                // deletedStatus is read through getInteger on the payload itself,
                                // not from the entry, so every message in the page gets the same
                                // deleted flag.
                                boolean isDeleted = payload.getInteger("deletedStatus") != 0;
                                // A stored row for this conversation, id and user makes this an
                                // update, so fetching the same message again goes through
                                // updateMessage instead of insertMessage.
                                Message message = conversationStore.getMessage(convId, id, client.getUserId(), false);
                                boolean isUpdate = false;
                                if (message == null) {
                                    message = new Message();
                                } else {
                                    isUpdate = true;
                                }

                                // The server copy overwrites the fields below on both paths, and
                                // location, contact and sticker fields are reset to empty values,
                                // replacing whatever was stored.
                                message.conversationId = convId;
                                message.localId = localDbId;
                                message.messageId = id;
                                message.setCreatedAt(created);
                                message.senderId = user;
                                JSONObject senderInfo = msgObj.optJSONObject("senderInfo");
                                if (senderInfo != null) {
                                    if (senderInfo.has("display_name")) {
                                        message.senderName = senderInfo.optString("display_name");
                                    }

                                    if (senderInfo.has("avatar_url")) {
                                        message.senderAvatar = senderInfo.optString("avatar_url");
                                    }
                                }

                                message.sequence = seq;
                                message.text = msgContent;
                                message.type = type;
                                message.setLatitude(0.0);
                                message.setLongitude(0.0);
                                message.setFileUrl(fileUrl);
                                message.setThumbnailUrl(thumbUrl);
                                message.setDuration(duration);
                                message.setImageRatio(imageRatio);
                                message.setContact("");
                                message.setFileName(fileName);
                                message.setFileLength(fileLength);
                                message.clientId = client.getUserId();
                                message.setStickerCategory("");
                                message.setStickerName("");
                                // Own messages start as SENT, become DELIVERED when seq is at or
                                // below deliveredSequence, and READ when at or below readSequence.
                                // Example: seq 7 with delivered 9 and read 5 ends DELIVERED; with
                                // read 8 it ends READ.
                                if (user.equals(client.getUserId())) {
                                    message.msgType = Message.MsgType.SEND;
                                    message.setState(Message.State.SENT);
                                    if (seq <= deliveredSequence) {
                                        message.setState(Message.State.DELIVERED);
                                    }

                                    if (seq <= readSequence) {
                                        message.setState(Message.State.READ);
                                    }
                                } else {
                                    // Messages from others start as DELIVERED and become READ when
                                    // seq is at or below seenSequence, e.g. seq 4 with seen 4.
                                    message.msgType = Message.MsgType.RECEIVE;
                                    message.setState(Message.State.DELIVERED);
                                    if (seq <= seenSequence) {
                                        message.setState(Message.State.READ);
                                    }
                                }

                                // Custom data is set only when metadata is present, so an updated
                                // message keeps any custom data loaded from the store when the
                                // server sends none.
                                JSONObject customObject = content.optJSONObject("metadata");
                                if (customObject != null) {
                                    message.setCustomData(customObject);
                                }

                                message.deleted = isDeleted;
                                if (isUpdate) {
                                    conversationStore.updateMessage(message);
                                } else {
                                    conversationStore.insertMessage(message);
                                }

                                messages.add(message);
                            }
                        }

                        // Oldest first; messages without a server time fall back to their local time.
                        Collections.sort(messages, new Comparator<Message>() {
                            @Override
                            public int compare(Message message1, Message message2) {
                                // Example: a message with server time 0 and local time 500 sorts
                                // before one with server time 600.
                                long time1 = message1.getCreatedAt() == 0L ? message1.localCreatedAt : message1.getCreatedAt();
                                long time2 = message2.getCreatedAt() == 0L ? message2.localCreatedAt : message2.getCreatedAt();
                                return time1 > time2 ? 1 : -1;
                            }
                        });
                        // The callback receives the sorted list, not the page's order, and entries
                        // skipped for lacking content are absent from it.
                        if (callbackListener != null) {
                            callbackListener.onSuccess(messages);
                        }
                    } else if (callbackListener != null) {
                        callbackListener.onError(new MilatroError(r, payload.data != null ? payload.data.optString("message", null) : null));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }
}
