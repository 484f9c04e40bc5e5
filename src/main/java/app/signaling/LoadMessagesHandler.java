/*
 * Turns the server's reply to a load-messages request into Message objects, saves them into
 * ConversationStore and hands them to the CallbackListener the client keeps under the reply's
 * requestId, sorted by creation time. The work runs on the client's executor. Before building
 * messages, it reads the conversation's stored delivered, read and received sequences, which
 * decide each message's state. After saving, if the newest incoming message has a sequence beyond
 * the stored received one, it sends a report back to the server. A nonzero result code or an empty
 * list ends the run early, reporting to the listener if one is registered.
 */
package app.signaling;

import android.database.Cursor;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import protocol.ApiRequest;
import requests.ListenerRegistry;
import requests.MessageRequests;
import storage.ConversationStore;

public class LoadMessagesHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ApiRequest apiRequest) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                apiRequest.parse();
                try {
                    int status = apiRequest.data != null ? apiRequest.data.getInt("r") : 0;
                    int requestId = apiRequest.data != null ? apiRequest.data.getInt("requestId") : 0;
                    CallbackListener<List<Message>> listener = client.callbackListeners.get(requestId);
                    // A nonzero "r" code ends the run with onError carrying that code, before
                    // anything is read or stored.
                    if (status != 0) {
                        if (listener != null) {
                            listener.onError(new MilatroError(status, "Failed to load messages"));
                        }
                        return;
                    }
                    JSONArray msgs = null;
                    // get throws JSONException when "msgs" is absent; catching it here leaves msgs
                    // null, so the check below reports error -3 instead of the run ending in the
                    // outer catch.
                    try {
                        msgs = (JSONArray) apiRequest.data.get("msgs");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // An empty array is treated like a missing one: the listener gets error -3 and
                    // nothing is written.
                    if (msgs == null || msgs.length() <= 0) {
                        if (listener != null) {
                            listener.onError(new MilatroError(-3, "No message found."));
                        }
                        return;
                    }

                    ConversationStore conversationStore = ConversationStore.getInstance(client.context);
                    List<Message> messages = new ArrayList<>();

                    String convId = apiRequest.data != null ? apiRequest.data.getString("convId") : null;
                    // These stay 0 when the conversation is not yet stored, so below, every
                    // message with a positive sequence stays SENT if this user sent it, or
                    // DELIVERED if it was received.
                    long sequence = 0, deliveredSequence = 0, readSequence = 0, seenSequence = 0;
                    if (conversationStore.getConversation(convId, client.getUserId()) != null) {
                        deliveredSequence = conversationStore.getSentDeliveredSeq(convId, client.getUserId());
                        readSequence = conversationStore.getSentReadSeq(convId, client.getUserId());
                        // Highest sequence this user has already received in the conversation
                        Cursor cursor = conversationStore.readableDatabase.rawQuery(
                                "SELECT last_msg_received_seq FROM participants WHERE conversation_id = ? AND user_id = ? ORDER BY last_msg_received_seq DESC",
                                new String[]{convId, client.getUserId()});
                        // Rows are sorted descending, so the first row holds the highest received
                        // sequence; with no row, sequence stays 0.
                        if (cursor != null && cursor.moveToFirst()) {
                            sequence = cursor.getLong(0);
                        }
                        // This received read sequence is the bound for marking incoming messages
                        // READ.
                        seenSequence = conversationStore.getReceivedReadSeq(convId, client.getUserId());
                    }

                    // Each array entry becomes one Message; an entry with no content object is
                    // skipped, so it is neither stored nor returned.
                    for (int i = 0; i < msgs.length(); i++) {
                        JSONObject messageObject = msgs.getJSONObject(i);
                        String localDbId = messageObject.optString("localDbId");
                        String messageId = messageObject.optString("id");
                        long createdAt = messageObject.optLong("created");
                        String senderId = messageObject.optString("user");
                        long seq = messageObject.optLong("seq");
                        List<User> participants = new ArrayList<>();
                        JSONObject content = messageObject.optJSONObject("content");
                        if (content == null) {
                            continue;
                        }
                        String text = content.optString("content");
                        // optString gives an empty string for a missing key, so the body falls
                        // back to content.text when content.content is absent, empty or only
                        // whitespace.
                        if (text.equals("") || text.trim().length() == 0) {
                            text = content.optString("text");
                        }

                        // The numeric type decides which nested object the switch reads; fields
                        // the chosen case does not set keep their defaults of 0 or empty strings
                        // and are still written to the message.
                        Message.Type type = Message.Type.getType(messageObject.optInt("type"));
                        double latitude = 0, longitude = 0;
                        JSONObject photo = null;
                        JSONObject video = null;
                        JSONObject audio = null;
                        JSONObject file = null;
                        JSONObject sticker = null;
                        double ratio = 0;
                        String fileUrl = "";
                        String fileName = "";
                        String category = "";
                        String name = "";
                        int duration = 0;
                        String thumbnailUrl = "";
                        long fileLength = 0;
                        String contact = "";

                        switch (type) {
                            case CREATE_CONVERSATION:
                            case RENAME_CONVERSATION:
                                JSONArray participantIds = content.optJSONArray("participants");
                                if (participantIds != null && participantIds.length() > 0) {
                                    for (int j = 0; j < participantIds.length(); j++) {
                                        String id = participantIds.getString(j);
                                        participants.add(new User(id));
                                    }
                                }
                                // Create and rename events keep the whole content object as a JSON
                                // string in text, replacing the body read above; RATING and
                                // NOTIFICATION do the same.
                                text = content.toString();
                                break;
                            case LOCATION:
                                JSONObject location = content.optJSONObject("location");
                                if (location != null) {
                                    // optDouble yields NaN for a missing lat or lon, and that NaN
                                    // is what the message receives.
                                    latitude = location.optDouble("lat");
                                    longitude = location.optDouble("lon");
                                }
                                break;
                            case PHOTO:
                                photo = content.optJSONObject("photo");
                                if (photo != null) {
                                    // Photo and video share fileUrl, thumbnailUrl and ratio; ratio
                                    // is later narrowed to float for setImageRatio.
                                    ratio = photo.optDouble("ratio");
                                    fileUrl = photo.optString("filePath");
                                    thumbnailUrl = photo.optString("thumbnail");
                                }
                                break;
                            case VIDEO:
                                video = content.optJSONObject("video");
                                if (video != null) {
                                    ratio = video.optDouble("ratio");
                                    fileUrl = video.optString("filePath");
                                    duration = video.optInt("duration");
                                    thumbnailUrl = video.optString("thumbnail");
                                }
                                break;
                            case AUDIO:
                                audio = content.optJSONObject("audio");
                                if (audio != null) {
                                    fileUrl = audio.optString("filePath");
                                    duration = audio.optInt("duration");
                                }
                                break;
                            case FILE:
                                file = content.optJSONObject("file");
                                if (file != null) {
                                    // For files, the URL, name and length come from content.file;
                                    // a missing length reads as 0.
                                    fileUrl = file.optString("filePath");
                                    fileName = file.optString("filename");
                                    fileLength = file.optLong("length");
                                }
                                break;
                            case CONTACT:
                                JSONObject contactObj = content.optJSONObject("contact");
                                if (contactObj != null) {
                                    contact = contactObj.optString("vcard");
                                }
                                break;
                            case STICKER:
                                sticker = content.optJSONObject("sticker");
                                if (sticker != null) {
                                    category = sticker.optString("category");
                                    name = sticker.optString("name");
                                }
                                break;
                            case RATING:
                            case NOTIFICATION:
                                text = content.toString();
                                break;
                            default:
                                break;
                        }

                        // Lay ve gia tri deleted cua message
                        int deletedStatus = apiRequest.getInteger("deletedStatus");
                        // deletedStatus is read from the request as a whole, not from the message
                        // entry, so every message in this reply gets the same deleted flag; any
                        // nonzero value means deleted.
                        boolean isDeleted = deletedStatus != 0;

                        // A message already stored under this conversation and id is reused and
                        // updated in place; only an unknown id creates and inserts a new one, so
                        // loading the same messages again does not add rows.
                        Message message = conversationStore.getMessage(
                                convId, messageId, client.getUserId(), false);
                        boolean insertMessage = false;
                        if (message == null) {
                            message = new Message();
                            insertMessage = true;
                        }
                        message.conversationId = convId;
                        message.localId = localDbId;
                        message.messageId = messageId;
                        message.setCreatedAt(createdAt);
                        message.senderId = senderId;
                        message.sequence = seq;
                        message.text = text;
                        message.type = type;
                        message.setLatitude(latitude);
                        message.setLongitude(longitude);
                        message.setFileUrl(fileUrl);
                        message.setThumbnailUrl(thumbnailUrl);
                        message.setDuration(duration);
                        message.setImageRatio((float) ratio);
                        message.setContact(contact);
                        message.setFileName(fileName);
                        message.setFileLength(fileLength);
                        message.clientId = client.getUserId();
                        message.setStickerCategory(category);
                        message.setStickerName(name);
                        // The state is raised step by step: SENT, then DELIVERED when seq is at or
                        // below the stored delivered sequence, then READ when it is also at or
                        // below the read sequence. Example: with delivered 10 and read 7, seq 8
                        // ends DELIVERED, seq 5 ends READ and seq 12 stays SENT.
                        if (senderId.equals(client.getUserId())) {
                            message.msgType = Message.MsgType.SEND;
                            message.setState(Message.State.SENT);
                            if (seq <= deliveredSequence) {
                                message.setState(Message.State.DELIVERED);
                            }
                            if (seq <= readSequence) {
                                message.setState(Message.State.READ);
                            }
                        } else {
                            // Messages from other users start DELIVERED and become READ when seq
                            // is at or below seenSequence; for example, seenSequence 20 makes seq
                            // 18 READ and leaves seq 21 DELIVERED.
                            message.msgType = Message.MsgType.RECEIVE;
                            message.setState(Message.State.DELIVERED);
                            if (seq <= seenSequence) {
                                message.setState(Message.State.READ);
                            }
                        }
                        // Set senderInfo cho message
                        JSONObject senderInfoObject = messageObject.optJSONObject("senderInfo");
                        if (senderInfoObject != null) {
                            // Each field is set only when its key is present, so an updated stored
                            // message otherwise keeps its earlier name or avatar.
                            if(senderInfoObject.has("display_name")){
                                message.senderName = senderInfoObject.optString("display_name");
                            }
                            if(senderInfoObject.has("avatar_url")){
                                message.senderAvatar = senderInfoObject.optString("avatar_url");
                            }
                        }

                        // Neu co truong metadata trong response thi se parse ve jsonObject
                        JSONObject jsonObject = content.optJSONObject("metadata");
                        if (jsonObject != null) {
                            message.setCustomData(jsonObject);
                        }

                        // Set trang thai da xoa
                        message.deleted = isDeleted;

                        // The same object is stored and added to the result list, so the listener
                        // sees exactly what was saved.
                        if (insertMessage) {
                            conversationStore.insertMessage(message);
                        } else {
                            conversationStore.updateMessage(message);
                        }
                        messages.add(message);
                    }

                    // Sorts oldest first by server creation time, falling back to localCreatedAt
                    // when that is 0; for example, a message with createdAt 0 and localCreatedAt
                    // 500 goes before one created at 800.
                    Collections.sort(messages, new Comparator<Message>() {
                        @Override
                        public int compare(Message o1, Message o2) {
                            long cAt1 = o1.getCreatedAt() == 0 ? o1.localCreatedAt : o1.getCreatedAt();
                            long cAt2 = o2.getCreatedAt() == 0 ? o2.localCreatedAt : o2.getCreatedAt();
                            return cAt1 > cAt2 ? 1 : -1;
                        }
                    });
                    if(messages.size() > 0){
                        Message message = null;
                        // Walking back from the end finds the newest message from another user;
                        // messages this user sent are ignored here.
                        for(int i = messages.size() - 1; i >= 0; i--){
                            if(messages.get(i).getMsgType() == Message.MsgType.RECEIVE){
                                message = messages.get(i);
                                break;
                            }
                        }
                        // A report with code 1 goes out only when that message is newer than the
                        // stored received sequence: a stored 40 and a newest incoming 42 send one,
                        // while 40 sends none. Code 1 is the status MessageStatusHandler maps to
                        // DELIVERED.
                        if(message != null && message.getSequence() > sequence){
                            MessageRequests.sendMessageReport(client, ListenerRegistry.newRequestId(), message, 1);
                        }
                    }
                    // A JSONException anywhere above is only printed by the outer catch, and the
                    // listener is then never called for this request.
                    if (listener != null) {
                        listener.onSuccess(messages);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
