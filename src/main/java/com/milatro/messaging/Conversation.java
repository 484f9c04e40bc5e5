package com.milatro.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;

import requests.ListenerRegistry;
import requests.MessageRequests;

import database.MessageOrderComparator;
import storage.ConversationStore;

import com.milatro.MilatroClient;
import com.milatro.common.FileUploadTask;
import com.milatro.common.MediaUtils;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

import network.ChatConnection;

import protocol.ApiRequest;
import protocol.ChatAction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
public class Conversation implements Serializable, MilatroObject {
    // Server-side conversation id; every request built here sends it as "convId", and local
    // queries match it against conversation_id.
    public String id;
    public String localId;
    // Id of the local user that owns this copy of the conversation; local queries and updates
    // match it against the user_id column, and sendMessage copies it onto outgoing messages.
    public String clientId;
    public boolean distinct;
    public List<User> participants;
    public String creator;
    public String name;
    public boolean group;
    // Not changed in this class, but sendMessage writes its current value back to
    // last_msg_seq_received.
    public long lastMsgSeqReceived;
    public int totalUnread;
    public String lastMsgId;
    public String lastMsg;
    public long lastTimeNewMsg;
    public String customData;
    public Message.Type lastMsgType;
    public String lastMsgSender;
    public String lastMsgSenderName;
    public String lastMsgSenderAvatar;
    public State state;
    public Message.State lastMsgState;
    public Type type;
    public String oaId;
    public String pinnedMsgId;
    public ChannelType channelType;
    public boolean ended;
    // Preview text of the latest message; sendMessage overwrites it with the message text or a
    // type label and stores it as last_message_text.
    public String text;
    public long createAt;
    public long updateAt;
    // Floor for the sequence number sent with a one-to-one delete request; delete raises a lower
    // local sequence up to this value.
    public long minSeq;
    public int position;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getLocalId() {
        return localId;
    }

    public String getClientId() {
        return clientId;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public List<User> getParticipants() {
        // A null list is replaced by a new empty list that is not stored in the field, so adding
        // to the returned list does not change the conversation when participants is null; use
        // addParticipant for that.
        return participants == null ? new ArrayList<User>() : participants;
    }

    public void addParticipant(User participant) {
        // The list is created on first use, so addParticipant works on a conversation that was
        // built without participants.
        if (participants == null) {
            participants = new ArrayList<>();
        }
        participants.add(participant);
    }

    public String getCreator() {
        return creator;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isGroup() {
        return group;
    }

    public long getLastMsgSeqReceived() {
        return lastMsgSeqReceived;
    }

    public int getTotalUnread() {
        return totalUnread;
    }

    public String getLastMsgId() {
        return lastMsgId;
    }

    public String getLastMsg() {
        return lastMsg;
    }

    public long getLastTimeNewMsg() {
        return lastTimeNewMsg;
    }

    public String getCustomData() {
        return customData;
    }

    public Message.Type getLastMsgType() {
        return lastMsgType;
    }

    public String getLastMsgSender() {
        return lastMsgSender;
    }

    public String getLastMsgSenderName() {
        return lastMsgSenderName;
    }

    public String getLastMsgSenderAvatar() {
        return lastMsgSenderAvatar;
    }

    public State getState() {
        return state;
    }

    public Message.State getLastMsgState() {
        return lastMsgState;
    }

    public Type getType() {
        return type;
    }

    public String getOaId() {
        return oaId;
    }

    public String getPinnedMsgId() {
        return pinnedMsgId;
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public boolean isEnded() {
        return ended;
    }

    public String getText() {
        return text;
    }

    public long getCreateAt() {
        return createAt;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    /**
     * Lay tin nhan cuoi cung
     *
     * @param context Context
     */
    public Message getLastMessage(Context context) {
        // Reads from the local database on the calling thread, keyed by both the conversation id
        // and clientId; no server request is made.
        return ConversationStore.getInstance(context).getLastMessage(id, clientId);
    }

    /**
     * Lấy về danh sách các tin nhắn cuối cùng
     *
     * @param client   MilatroClient
     * @param count    số tin nhắn muốn lấy về
     * @param callback Hàm callback kết quả trả về là danh sách các tin nhắn hoặc nguyên nhân lỗi
     */
    public void getLastMessages(final MilatroClient client, final int count, final CallbackListener<List<Message>> callback) {
        // The check runs before a request id is taken or a callback is registered, so a missing
        // client leaves no stale listener behind.
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int newReqId;
        // The counter is shared by every request type, so the increment is done under the shared
        // lock to keep two concurrent callers from getting the same id; the pre-increment means
        // the first id handed out is the old counter value plus one.
        synchronized (ListenerRegistry.lock) {
            newReqId = ++ListenerRegistry.requestCounter;
        }
        //Map listener
        client.callbackListeners.put(newReqId, callback);
        //Lấy messages
        MessageRequests.getMessages(newReqId, client, id, 0, Long.MAX_VALUE, count, "DESC", 0, 0, false);
    }

    /**
     * Lấy về danh sách các tin nhắn trước thời điểm nào đó
     *
     * @param client   MilatroClient
     * @param seq      Thời điểm lấy
     * @param count    số tin nhắn muốn lấy về
     * @param callback Hàm callback kết quả trả về là danh sách các tin nhắn hoặc nguyên nhân lỗi
     */
    public void getMessagesBefore(final MilatroClient client, final long seq, final int count, final CallbackListener<List<Message>> callback) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int newReqId;
        synchronized (ListenerRegistry.lock) {
            newReqId = ++ListenerRegistry.requestCounter;
        }
        //Map listener
        client.callbackListeners.put(newReqId, callback);
        //Lấy messages
        MessageRequests.getMessages(newReqId, client, id, 0, seq, count, "DESC", 0, 0, false);
    }

    /**
     * Lấy về danh sách các tin nhắn sau thời điểm nào đó
     *
     * @param client   MilatroClient
     * @param seq      Thời điểm lấy
     * @param count    số tin nhắn muốn lấy về
     * @param callback Hàm callback kết quả trả về là danh sách các tin nhắn hoặc nguyên nhân lỗi
     */
    public void getMessagesAfter(final MilatroClient client, final long seq, final int count, final CallbackListener<List<Message>> callback) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int newReqId;
        synchronized (ListenerRegistry.lock) {
            newReqId = ++ListenerRegistry.requestCounter;
        }
        //Map listener
        client.callbackListeners.put(newReqId, callback);
        //Lấy messages
        MessageRequests.getMessages(newReqId, client, id, seq, Long.MAX_VALUE, count, "ASC", 0, 0, false);
    }

    /**
     * Lấy về thông tin các tin nhắn theo danh sách id
     *
     * @param client     MilatroClient
     * @param messageIds Danh sách message cần lấy
     */
    public void getMessages(final MilatroClient client, final String[] messageIds, final CallbackListener<List<Message>> callback) {
        // Unlike the range queries, this builds the GET_MESSAGES_INFO request itself instead of
        // going through MessageRequests.
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int newReqId;
        synchronized (ListenerRegistry.lock) {
            newReqId = ++ListenerRegistry.requestCounter;
        }
        //Map listener
        client.callbackListeners.put(newReqId, callback);
        //Lấy messages
        ApiRequest lastMessages = new ApiRequest(ChatAction.GET_MESSAGES_INFO);
        lastMessages.put("requestId", newReqId);
        lastMessages.put("convId", id);

        // The ids are joined into one comma-separated string; messageIds must not be null, since
        // its length is read directly.
        String messageIdsStr = "";
        for (int i = 0; i < messageIds.length; i++) {
            messageIdsStr += messageIds[i] + ",";
        }
        // The trailing comma left by the loop is cut off, e.g. {"a","b"} builds "a,b," and sends
        // "a,b"; an empty array stays "" and is sent as is.
        messageIdsStr = messageIdsStr.length() > 0 ? messageIdsStr.substring(0, messageIdsStr.length() - 1) : messageIdsStr;

        lastMessages.put("msgIds", messageIdsStr);

        // The connection is read once into a local, so the null check and the send use the same
        // reference even if client.connection changes meanwhile.
        ChatConnection chc = client.connection;
        if (chc != null) {
            chc.send(lastMessages);
        } else {
            // With no connection the request, still carrying its request id, is given to
            // ListenerRegistry.fail together with the reason text.
            ListenerRegistry.fail(client, lastMessages, "Not connected");
        }
    }

    // Same range as the simpler getMessagesBefore, but the caller chooses whether files, internal
    // messages and deleted messages are included.
    public void getMessagesBefore(final MilatroClient client, final long seq, final int count, final boolean includeFile, final boolean includeInternal, final boolean includeDeleted, final CallbackListener<List<Message>> callback) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int newReqId;
        synchronized (ListenerRegistry.lock) {
            newReqId = ++ListenerRegistry.requestCounter;
        }
        //Map listener
        client.callbackListeners.put(newReqId, callback);
        //Lấy messages
        MessageRequests.getMessages(newReqId, client, id, 0, seq, count, "DESC", includeFile ? 1 : 0, includeInternal ? 1 : 0, includeDeleted);
    }

    // Same range as the simpler getMessagesAfter, with the three inclusion flags chosen by the
    // caller.
    public void getMessagesAfter(final MilatroClient client, final long seq, final int count, final boolean includeFile, final boolean includeInternal, final boolean includeDeleted, final CallbackListener<List<Message>> callback) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int newReqId;
        synchronized (ListenerRegistry.lock) {
            newReqId = ++ListenerRegistry.requestCounter;
        }
        //Map listener
        client.callbackListeners.put(newReqId, callback);
        //Lấy messages
        MessageRequests.getMessages(newReqId, client, id, seq, Long.MAX_VALUE, count, "ASC", includeFile ? 1 : 0, includeInternal ? 1 : 0, includeDeleted);
    }

    // Same newest-count query as the simpler getLastMessages, with the three inclusion flags
    // chosen by the caller.
    public void getLastMessages(final MilatroClient client, final int count, final boolean includeFile, final boolean includeInternal, final boolean includeDeleted, final CallbackListener<List<Message>> callback) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int newReqId;
        synchronized (ListenerRegistry.lock) {
            newReqId = ++ListenerRegistry.requestCounter;
        }
        //Map listener
        client.callbackListeners.put(newReqId, callback);
        //Lấy messages
        MessageRequests.getMessages(newReqId, client, id, 0, Long.MAX_VALUE, count, "DESC", includeFile ? 1 : 0, includeInternal ? 1 : 0, includeDeleted);
    }

    // Reads the newest messages of this conversation from the local database only, on
    // client.executor; the listener is called from that executor thread, not from the caller's
    // thread.
    public void getLocalMessages(final MilatroClient milatroClient, final int limit, final CallbackListener<List<Message>> listener) {
        milatroClient.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (milatroClient == null) {
                    throw new MilatroException("MilatroClient is not initialized");
                }
                // lấy DB
                ConversationStore conversationStore = ConversationStore.getInstance(milatroClient.context);
                List<Message> messages = new ArrayList<>();
                // The limit goes in as a bound string parameter alongside the conversation id and
                // clientId.
                String[] params = new String[]{id, clientId, String.valueOf(limit)};
                // Rows are filtered by both conversation and owning user, newest by
                // server_created_at first, so LIMIT keeps the latest messages rather than the
                // oldest.
                Cursor cursor = conversationStore.readableDatabase.rawQuery("SELECT * FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC LIMIT ?", params);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // Columns are read by position, so this mapping depends on the column
                        // order of the messages table; column 0 is not read.
                        Message message = new Message();
                        message.messageId = cursor.getString(1);
                        message.localId = cursor.getString(2);
                        message.conversationLocalId = cursor.getString(3);
                        message.conversationId = cursor.getString(4);
                        message.senderId = cursor.getString(5);
                        message.localCreatedAt = cursor.getLong(6);
                        message.setCreatedAt(cursor.getLong(7));
                        message.sequence = cursor.getLong(8);
                        message.setState(Message.State.getState(cursor.getInt(9)));
                        message.type = Message.Type.getType(cursor.getInt(10));
                        message.setFilePath(cursor.getString(11));
                        message.thumbnail = cursor.getString(12);
                        message.setLatitude(cursor.getDouble(13));
                        message.setLongitude(cursor.getDouble(14));
                        message.setAddress(cursor.getString(15));
                        message.updateAt = cursor.getLong(16);
                        message.msgType = Message.MsgType.getType(cursor.getInt(17));
                        message.text = cursor.getString(18);
                        message.setFileUrl(cursor.getString(19));
                        message.setThumbnailUrl(cursor.getString(20));
                        message.setDuration(cursor.getInt(21));
                        message.setImageRatio(cursor.getFloat(22));
                        message.setContact(cursor.getString(23));
                        message.setFileName(cursor.getString(24));
                        message.setFileLength(cursor.getLong(25));
                        message.clientId = cursor.getString(26);
                        message.setStickerCategory(cursor.getString(27));
                        message.setStickerName(cursor.getString(28));
                        // Custom data is stored as JSON text; if it fails to parse, the error is
                        // logged and the message is still returned, only without custom data.
                        String customDataStr = cursor.getString(29);
                        if (customDataStr != null) {
                            try {
                                message.setCustomData(new JSONObject(customDataStr));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The deleted flag is stored as an integer, and only the value 1 counts as
                        // deleted.
                        message.deleted = cursor.getInt(30) == 1;
                        message.senderName = cursor.getString(31);
                        message.senderAvatar = cursor.getString(32);
                        messages.add(message);
                    } while (cursor.moveToNext());
                }
                // The cursor is closed whether or not any row was read.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                // After the LIMIT has picked the newest rows, they are re-sorted with
                // MessageOrderComparator, so the order the listener sees comes from that
                // comparator and not from the SQL ORDER BY.
                Collections.sort(messages, new MessageOrderComparator(conversationStore));
                // An empty result is reported through onError with code -3 instead of onSuccess
                // with an empty list; a null listener silently drops either outcome.
                if (messages.size() > 0) {
                    if (listener != null) {
                        listener.onSuccess(messages);
                    }
                } else {
                    if (listener != null) {
                        listener.onError(new MilatroError(-3, "No message found."));
                    }
                }
            }
        });
    }

    /**
     * Lấy về các tin nhắn đính kèm theo loại
     *
     * @param client       MilatroClient
     * @param messageTypes Loại tin nhắn muốn lấy
     * @param from         vị trí bắt đầu lấy
     * @param countReturns số tin nhắn tối đa trả về
     * @param callback     Hàm call back kết quả trả về
     */
    public void getAttachmentMessages(final MilatroClient client, final Message.Type messageTypes, final int from, final int countReturns, final CallbackListener<List<Message>> callback) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int newReqId;
        synchronized (ListenerRegistry.lock) {
            newReqId = ++ListenerRegistry.requestCounter;
        }
        //Map listener
        client.callbackListeners.put(newReqId, callback);
        //Lấy messages
        ApiRequest lastMessages = new ApiRequest(ChatAction.CHAT_CONVERSATION_ATTACHMENT);
        lastMessages.put("requestId", newReqId);
        lastMessages.put("convId", id);
        // The type's numeric code is what is sent, so messageTypes must not be null.
        lastMessages.put("msgType", messageTypes.getValue());
        lastMessages.put("start", from);
        lastMessages.put("limit", countReturns);

        ChatConnection chc = client.connection;
        if (chc != null) {
            chc.send(lastMessages);
        } else {
            ListenerRegistry.fail(client, lastMessages, "Not connected");
        }
    }

    /**
     * Cập nhật thông tin cuộc trò chuyện
     *
     * @param client   MilatroClient
     * @param callback Hàm callback kết quả trả về
     */
    public void updateConversation(final MilatroClient client, final String groupName, final String avatarUrl, StatusListener callback) {
        // The callback goes to ListenerRegistry.statusListeners, since this reply carries a status
        // rather than data.
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        //Tạo request id
        int newReqId;
        synchronized (ListenerRegistry.lock) {
            newReqId = ++ListenerRegistry.requestCounter;
        }
        //Map listener
        ListenerRegistry.statusListeners.put(newReqId, callback);
        // The new name is applied to this object at once, before the server answers, and nothing
        // in this method restores the old name if the request fails.
        if (groupName != null) {
            setName(groupName);
        }
        // This conversation is also stored under the same request id in updatingConversations, so
        // the reply with that id can be matched to the object being updated.
        ListenerRegistry.updatingConversations.put(newReqId, this);

        ApiRequest updateConversation = new ApiRequest(ChatAction.UPDATE_CONVERSATION);
        updateConversation.put("requestId", newReqId);
        updateConversation.put("convId", id);
        // A null groupName or avatarUrl is left out of the request rather than sent as an empty
        // value.
        if (groupName != null) {
            updateConversation.put("groupName", groupName);
        }
        if (avatarUrl != null) {
            updateConversation.put("imageUrl", avatarUrl);
        }

        ChatConnection chc = client.connection;
        if (chc != null) {
            chc.send(updateConversation);
        } else {
            ListenerRegistry.fail(client, updateConversation, "Not connected");
        }
    }

    /**
     * User đồng ý tiếp tục trò chuyện
     *
     * @param client   MilatroClient
     * @param callback Hàm callback kết quả trả về
     */
    public void continueChatting(final MilatroClient client, final CallbackListener<Conversation> callback) {
        // A two-step operation: the continue request is sent first, and only after it succeeds is
        // the conversation fetched again from the server.
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        int newReqId;
        synchronized (ListenerRegistry.lock) {
            newReqId = ++ListenerRegistry.requestCounter;
        }
        //Map listener
        ListenerRegistry.statusListeners.put(newReqId, new StatusListener() {
            @Override
            public void onSuccess() {
                // The refreshed conversation from getConversationFromServer, not this object, is
                // what the caller receives.
                client.getConversationFromServer(id, new CallbackListener<Conversation>() {
                    @Override
                    public void onSuccess(Conversation result) {
                        if (callback != null) {
                            callback.onSuccess(result);
                        }
                    }

                    @Override
                    public void onError(MilatroError error) {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }
                });
            }

            @Override
            public void onError(MilatroError error) {
                // StatusListener's own onError runs first; then the error from the continue
                // request goes to the caller, and the follow-up fetch is skipped.
                super.onError(error);
                if (callback != null) {
                    callback.onError(error);
                }
            }
        });

        ApiRequest continueChat = new ApiRequest(ChatAction.AGENT_CONTINUE_CHATTING);
        continueChat.put("requestId", newReqId);
        continueChat.put("convId", id);

        ChatConnection chc = client.connection;
        if (chc != null) {
            chc.send(continueChat);
        } else {
            ListenerRegistry.fail(client, continueChat, "Not connected");
        }
    }

    /**
     * Xoá cuộc trò chuyện
     *
     * @param client   MilatroClient
     * @param callback Hàm callback kết quả trả về
     */
    public void delete(final MilatroClient client, final StatusListener callback) {
        // Group and one-to-one conversations are deleted differently: a group is removed only from
        // the local store, while a one-to-one conversation is deleted through the server.
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }

        // The work runs on client.executor because both branches read or write the local database.
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                // A group may be deleted locally only after the current user is no longer among
                // its participants; otherwise the callback gets error -3 and nothing is removed.
                if (group) {
                    List<String> userIds = new ArrayList<>();
                    for (User user : participants) {
                        userIds.add(user.getUserId());
                    }
                    if (userIds.contains(client.getUserId())) {
                        if (callback != null) {
                            callback.onError(new MilatroError(-3, "Delete conversation failed. The conversation is group and User has not yet left the room."));
                        }
                    } else {
                        // For a group no request is sent: the conversation is removed from the
                        // local store for this user and success is reported straight away.
                        ConversationStore conversationStore = ConversationStore.getInstance(client.context);
                        conversationStore.deleteConversation(id, client.getUserId());
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                } else {
                    // For a one-to-one conversation, the highest local message sequence is looked
                    // up so the server knows up to which message to delete.
                    ConversationStore conversationStore = ConversationStore.getInstance(client.context);
                    long seq = 0L;
                    String[] params = new String[]{id, clientId};
                    Cursor cursor = conversationStore.readableDatabase.rawQuery("SELECT sequence FROM messages WHERE conversation_id = ? AND user_id = ? ORDER BY sequence DESC LIMIT 1", params);
                    // With no local messages, seq stays 0 and is then raised to minSeq by the next
                    // step.
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            seq = cursor.getLong(0);
                        }
                        if (!cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                    // The sequence is never sent below minSeq, e.g. a local maximum of 40 with
                    // minSeq 55 sends 55, while 70 with minSeq 55 sends 70.
                    seq = seq < minSeq ? minSeq : seq;
                    //Tạo request id
                    int newReqId;
                    // The request id is taken on the executor thread, just before the request is
                    // built, rather than when delete is called.
                    synchronized (ListenerRegistry.lock) {
                        newReqId = ++ListenerRegistry.requestCounter;
                    }
                    //Map listener
                    ListenerRegistry.statusListeners.put(newReqId, callback);

                    ApiRequest deleteCon = new ApiRequest(ChatAction.CHAT_DELETE_CONVERSATION);
                    deleteCon.put("requestId", newReqId);
                    deleteCon.put("seq", seq);
                    deleteCon.put("convId", id);

                    ChatConnection chc = client.connection;
                    if (chc != null) {
                        chc.send(deleteCon);
                    } else {
                        ListenerRegistry.fail(client, deleteCon, "Not connected");
                    }
                }
            }
        });
    }

    /**
     * Thêm người dùng vào cuộc trò chuyện
     *
     * @param client       MilatroClient
     * @param participants List user muốn thêm
     * @param callback     Hàm callback trả về kết quả
     */
    public void addParticipants(final MilatroClient client, final List<User> participants, final CallbackListener<List<User>> callback) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        //Tạo request id
        int newReqId;
        synchronized (ListenerRegistry.lock) {
            newReqId = ++ListenerRegistry.requestCounter;
        }
        //Map listener
        client.callbackListeners.put(newReqId, callback);
        //Tạo api request để thực hiện
        ApiRequest request = new ApiRequest(ChatAction.ADD_PARTICIPANTS);
        request.put("requestId", newReqId);
        request.put("convId", id);
        JSONArray userIds = new JSONArray();
        for (int i = 0; i < participants.size(); i++) {
            userIds.put(participants.get(i).getUserId());
        }
        request.put("userIds", userIds);
        ChatConnection chc = client.connection;
        if (chc != null) {
            chc.send(request);
        } else {
            ListenerRegistry.fail(client, request, "Not connected");
        }
    }

    /**
     * Xoá người dùng khỏi cuộc trò chuyện
     *
     * @param client       MilatroClient
     * @param participants List user muốn xoá
     * @param callback     Hàm callback trả về kết quả
     */
    public void removeParticipants(final MilatroClient client, final List<User> participants, final CallbackListener<List<User>> callback) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        //Tạo request id
        int newReqId;
        synchronized (ListenerRegistry.lock) {
            newReqId = ++ListenerRegistry.requestCounter;
        }
        //Map listener
        client.callbackListeners.put(newReqId, callback);
        //Tạo api request để thực hiện
        ApiRequest request = new ApiRequest(ChatAction.REMOVE_PARTICIPANTS);
        request.put("requestId", newReqId);
        request.put("convId", id);
        JSONArray userIds = new JSONArray();
        for (int i = 0; i < participants.size(); i++) {
            userIds.put(participants.get(i).getUserId());
        }
        request.put("userIds", userIds);
        ChatConnection chc = client.connection;
        if (chc != null) {
            chc.send(request);
        } else {
            ListenerRegistry.fail(client, request, "Not connected");
        }
    }

    /**
     * Add user làm admin cuộc trò chuyện
     *
     * @param client   MilatroClient
     * @param userId   Id của user muốn add
     * @param callback Hàm callback trả về kết quả
     */
    public void setAsAdmin(MilatroClient client, String userId, StatusListener callback) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        //Tạo request id
        int newReqId;
        synchronized (ListenerRegistry.lock) {
            newReqId = ++ListenerRegistry.requestCounter;
        }
        //Map listener
        ListenerRegistry.statusListeners.put(newReqId, callback);
        //Tạo api request để thực hiện
        MessageRequests.setRole(client, newReqId, id, userId, User.Role.ADMIN);
    }

    /**
     * Set user làm member cuộc trò chuyện
     *
     * @param client   MilatroClient
     * @param userId   Id của user muốn set
     * @param callback Hàm callback trả về kết quả
     */
    public void setAsMember(MilatroClient client, String userId, StatusListener callback) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        //Tạo request id
        int newReqId;
        synchronized (ListenerRegistry.lock) {
            newReqId = ++ListenerRegistry.requestCounter;
        }
        //Map listener
        ListenerRegistry.statusListeners.put(newReqId, callback);
        //Tạo api request để thực hiện
        MessageRequests.setRole(client, newReqId, id, userId, User.Role.MEMBER);
    }

    /**
     * Xoá danh sách tin nhắn
     *
     * @param client   MilatroClient
     * @param messages Danh sách các tin nhắn muốn xoá
     * @param callback Hàm callback trả về kết quả
     */
    public void deleteMessages(final MilatroClient client, final List<Message> messages, final StatusListener callback) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                //Tạo request id
                int newReqId;
                synchronized (ListenerRegistry.lock) {
                    newReqId = ++ListenerRegistry.requestCounter;
                }

                ListenerRegistry.statusListeners.put(newReqId, callback);

                ApiRequest request = new ApiRequest(ChatAction.DELETE_MESSAGES);
                request.put("requestId", newReqId);
                request.put("convId", id);
                JSONArray mids = new JSONArray();
                for (int i = 0; i < messages.size(); i++) {
                    mids.put(messages.get(i).getId());
                }
                request.put("messageIds", mids);

                ChatConnection chc = client.connection;
                if (chc != null) {
                    chc.send(request);
                } else {
                    ListenerRegistry.fail(client, request, "Not connected");
                }
            }
        });
    }

    /**
     * Xác nhận đang soạn tin
     *
     * @param client   MilatroClient
     * @param callback Hàm callback trả về kết quả
     */
    public void beginTyping(MilatroClient client, StatusListener callback) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }

        //Tạo request id
        int newReqId;
        synchronized (ListenerRegistry.lock) {
            newReqId = ++ListenerRegistry.requestCounter;
        }

        ListenerRegistry.statusListeners.put(newReqId, callback);

        ApiRequest request = new ApiRequest(ChatAction.CHAT_USER_BEGIN_TYPING);
        request.put("requestId", newReqId);
        request.put("convId", id);
        request.put("userId", client.getUserId());

        ChatConnection chc = client.connection;
        if (chc != null) {
            chc.send(request);
        } else {
            ListenerRegistry.fail(client, request, "Not connected");
        }
    }

    /**
     * Hủy xác nhận đang soạn tin
     *
     * @param client   MilatroClient
     * @param callback Hàm callback trả về kết quả
     */
    public void endTyping(MilatroClient client, StatusListener callback) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }

        //Tạo request id
        int newReqId;
        synchronized (ListenerRegistry.lock) {
            newReqId = ++ListenerRegistry.requestCounter;
        }

        ListenerRegistry.statusListeners.put(newReqId, callback);

        ApiRequest request = new ApiRequest(ChatAction.CHAT_USER_END_TYPING);
        request.put("requestId", newReqId);
        request.put("convId", id);
        request.put("userId", client.getUserId());

        ChatConnection chc = client.connection;
        if (chc != null) {
            chc.send(request);
        } else {
            ListenerRegistry.fail(client, request, "Not connected");
        }
    }

    /**
     * Gửi tin nhắn cho cuộc trò chuyện
     *
     * @param client   MilatroClient
     * @param message  Nội dung tin nhắn
     * @param callback Hàm callback trả về kết quả
     */
    public void sendMessage(final MilatroClient client, final Message message, final StatusListener callback) {
        // The client is checked on the caller's thread; everything after that runs on
        // client.executor, because it may decode and rewrite images and writes to the local
        // database.
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                // The message is bound to this conversation and its owning user before it is
                // stored, so the local row can be found by the same keys other methods query.
                message.clientId = clientId;
                message.conversationId = id;
                message.conversationLocalId = localId;
                message.setState(Message.State.SENDING);
                // The local id combines the client instance id with the current time in
                // milliseconds, in the form "<instanceId>-message-<millis>".
                message.localId = client.instanceId + "-message-" + System.currentTimeMillis();
                message.senderId = client.getUserId();
                // Sender name and avatar are copied from the current user's record so the stored
                // row can show them before the server replies.
                User user = client.getUser(client.getUserId());
                message.senderName = user.getName();
                message.senderAvatar = user.getAvatarUrl();
                message.localCreatedAt = System.currentTimeMillis();
                // The created time starts out equal to the local creation time.
                message.setCreatedAt(message.localCreatedAt);

                // This assigns the conversation's own text field, not the message's; the switch
                // below may replace it with a label or a file name.
                text = message.getText();

                Message.Type type = message.getType();
                switch (type) {
                    case LOCATION:
                        text = "Location";
                        break;
                    case CONTACT:
                        text = "Contact";
                        break;
                    case AUDIO:
                        text = "Audio";
                        break;
                    case PHOTO:
                        text = "Photo";
                        // Photos with a local file are resized, turned upright from their EXIF
                        // orientation and written back before anything is stored or sent.
                        if (message.getFilePath() != null && message.getFilePath().length() > 0) {
                            // resize ảnh
                            String filePath = message.getFilePath();
                            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                            // The first decode reads only the image bounds, so the full-size
                            // bitmap is never loaded just to learn its size.
                            bmOptions.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(filePath, bmOptions);

                            int outHeight = bmOptions.outHeight;
                            int outWidth = bmOptions.outWidth;
                            // The longer side is capped at 1280 with the aspect ratio kept:
                            // 4000x3000 gives r = 1.333 and a target of 1280x960, 3000x4000 gives
                            // 960x1280, and 2000x2000 takes the else branch and gives 1280x1280;
                            // images within 1280 keep their size.
                            int maxSize = 1280;
                            if (outWidth > maxSize || outHeight > maxSize) {
                                float r = (float) outWidth / outHeight;
                                if (outWidth > outHeight) {
                                    outWidth = maxSize;
                                    outHeight = (int) (outWidth / r);
                                } else {
                                    outHeight = maxSize;
                                    outWidth = (int) (r * outHeight);
                                }
                            }

                            bmOptions.inJustDecodeBounds = false;
                            // The decode is subsampled by the original width divided by the target
                            // width, e.g. 4000 / 1280 = 3, which BitmapFactory rounds down to a
                            // power of two, so 2; the inner Math.max keeps the divisor from being
                            // zero, and images within the cap get 1.
                            bmOptions.inSampleSize = Math.max(1, bmOptions.outWidth / Math.max(1, outWidth));
                            Bitmap bitmap = BitmapFactory.decodeFile(filePath, bmOptions);
                            // An unreadable photo ends the send here with error -1, before the
                            // message is stored, shown or sent.
                            if (bitmap == null) {
                                if (callback != null) {
                                    callback.onError(new MilatroError(-1, "Can not read the photo."));
                                }
                                return;
                            }
                            // The subsampled bitmap is scaled to the exact target size computed
                            // above, with filtering.
                            bitmap = Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, true);
                            // Rotate ảnh
                            ExifInterface exif;
                            try {
                                exif = new ExifInterface(filePath);
                                // A missing orientation tag yields 0, which matches no case below,
                                // so the bitmap is kept as it is.
                                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                                Bitmap newRotate = bitmap;
                                Matrix matrix = new Matrix();
                                // Each case builds a transformed copy with the matrix and recycles
                                // the scaled bitmap, since only the copy is used afterwards.
                                switch (orientation) {
                                    case ExifInterface.ORIENTATION_NORMAL:
                                        newRotate = bitmap;
                                        break;
                                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                                        matrix.setScale(-1, 1);
                                        newRotate = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                        bitmap.recycle();
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_180:
                                        matrix.setRotate(180);
                                        newRotate = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                        bitmap.recycle();
                                        break;
                                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                                        // A vertical flip is made as a 180-degree rotation
                                        // followed by a horizontal mirror, which together flip top
                                        // to bottom.
                                        matrix.setRotate(180);
                                        matrix.postScale(-1, 1);
                                        newRotate = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                        bitmap.recycle();
                                        break;
                                    case ExifInterface.ORIENTATION_TRANSPOSE:
                                        // Transpose is a 90-degree rotation followed by a
                                        // horizontal mirror; transverse below uses -90 degrees
                                        // followed by the same mirror.
                                        matrix.setRotate(90);
                                        matrix.postScale(-1, 1);
                                        newRotate = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                        bitmap.recycle();
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_90:
                                        matrix.setRotate(90);
                                        newRotate = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                        bitmap.recycle();
                                        break;
                                    case ExifInterface.ORIENTATION_TRANSVERSE:
                                        matrix.setRotate(-90);
                                        matrix.postScale(-1, 1);
                                        newRotate = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                        bitmap.recycle();
                                        break;
                                    case ExifInterface.ORIENTATION_ROTATE_270:
                                        matrix.setRotate(-90);
                                        newRotate = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                        bitmap.recycle();
                                        break;
                                }
                                bitmap = newRotate;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            FileOutputStream out = null;
                            try {
                                // The processed image overwrites the file at the original path as
                                // a JPEG at quality 75, so the caller's source file is replaced by
                                // the resized, upright copy.
                                out = new FileOutputStream(filePath);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (out != null) {
                                        out.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Ratio and thumbnail are taken from the rewritten file, so they match
                            // what is uploaded.
                            message.setImageRatio(MediaUtils.getImageRatio(message.getFilePath()));
                            message.thumbnail = MediaUtils.createThumbnail(message.getFilePath(), Message.Type.PHOTO);
                        }
                        break;
                    case VIDEO:
                        text = "Video";
                        if (message.getFilePath() != null && message.getFilePath().length() > 0) {
                            // A thumbnail is made from the video, and the image ratio is then read
                            // from that thumbnail.
                            message.thumbnail = MediaUtils.createThumbnail(message.getFilePath(), Message.Type.VIDEO);
                            message.setImageRatio(MediaUtils.getImageRatio(message.getThumbnail()));
                        }
                        break;
                    case FILE:
                        if (message.getFilePath() != null && message.getFilePath().length() > 0) {
                            // The file name is the last path segment, e.g.
                            // "/sdcard/Download/report.pdf" gives "report.pdf", and it becomes
                            // both the preview text and the message's file name.
                            String[] filePath = message.getFilePath().split("/");
                            text = filePath[filePath.length - 1];
                            message.setFileName(text);
                            File file = new File(message.getFilePath());
                            // The size is read from the file system; File.length returns 0 for a
                            // file that does not exist.
                            message.setFileLength(file.length());
                        }
                        break;
                    case STICKER:
                        text = "Sticker";
                        break;
                    // Other types, and a FILE without a path, keep the message's own text as the
                    // preview.
                    default:
                        break;
                }

                // The message's text is replaced too, so a photo message is stored and sent with
                // the text "Photo" rather than any caption it carried.
                message.text = text;

                // The message is saved locally in the SENDING state before any network work, and
                // the change event lets listeners show it straight away.
                ConversationStore.getInstance(client.context).insertMessage(message);
                ChangeEventListener changeEventListener = client.changeEventListener;
                if (changeEventListener != null) {
                    changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, message));
                }

                // This conversation's last-message fields are updated in memory to describe the
                // message just queued.
                lastMsgType = message.getType();
                lastMsgSender = message.getSenderId();
                lastMsgSenderName = message.getSenderName();
                lastMsgSenderAvatar = message.getSenderAvatar();
                // updateAt and lastTimeNewMsg both take the message's created time, which was set
                // to its local creation time above.
                updateAt = message.getCreatedAt();
                lastTimeNewMsg = updateAt;
                lastMsgState = Message.State.SENDING;

                // Lưu thông tin tin nhắn cuối của cuộc trò chuyện vào DB
                ConversationStore conversationStore = ConversationStore.getInstance(client.context);
                Conversation conversation = Conversation.this;
                ContentValues values = new ContentValues();
                values.put("last_update_time", conversation.getUpdateAt());
                values.put("last_message_text", conversation.getText());
                values.put("last_sender_id", conversation.getLastMsgSender());
                values.put("last_sender_name", conversation.getLastMsgSenderName());
                values.put("last_sender_avatar", conversation.getLastMsgSenderAvatar());
                // Both last-message type and state were set just above, so getValue() is called on
                // values this method assigned itself.
                values.put("last_message_type", conversation.getLastMsgType().getValue());
                values.put("last_message_state", conversation.getLastMsgState().getValue());
                values.put("last_time_new_message", conversation.getLastTimeNewMsg());
                values.put("last_message", conversation.getLastMsg());
                values.put("last_msg_seq_received", conversation.getLastMsgSeqReceived());
                values.put("pinned_msg_id", conversation.getPinnedMsgId());
                // The update matches the row by conversation id and owning user, the same keys the
                // local queries use.
                conversationStore.writableDatabase.update("conversations", values, "conversation_id = ? AND user_id = ?",
                        new String[]{String.valueOf(conversation.getId()), clientId});

                //Tạo request id
                int newReqId;
                // The request id is taken only after the local writes are done, and the same id is
                // used by the upload task or the direct send.
                synchronized (ListenerRegistry.lock) {
                    newReqId = ++ListenerRegistry.requestCounter;
                }

                //Thêm listener gửi tin
                ListenerRegistry.statusListeners.put(newReqId, callback);

                //Gửi tin nhắn
                if (type == Message.Type.PHOTO || type == Message.Type.AUDIO
                        || type == Message.Type.VIDEO || type == Message.Type.FILE) {
                    String fileUrl = message.getFileUrl();
                    if (fileUrl == null || fileUrl.trim().length() <= 0) {
                        FileUploadTask messagingAsyncTask = new FileUploadTask(client, newReqId, message);
                        // From Honeycomb onward AsyncTask.execute() runs tasks one at a time, so
                        // the thread pool executor is chosen to let uploads run side by side.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            messagingAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            messagingAsyncTask.execute();
                        }
                    } else {
                        MessageRequests.sendMessage(client, newReqId, message);
                    }
                } else {
                    MessageRequests.sendMessage(client, newReqId, message);
                }
            }
        });
    }

    /**
     * Kết thúc cuộc trò chuyện
     *
     * @param client   MilatroClient
     * @param callback Hàm callback trả về kết quả
     */
    public void endChat(MilatroClient client, StatusListener callback) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        //Tạo request id
        int newReqId;
        synchronized (ListenerRegistry.lock) {
            newReqId = ++ListenerRegistry.requestCounter;
        }
        //Map listener
        ListenerRegistry.statusListeners.put(newReqId, callback);

        ApiRequest endChat = new ApiRequest(ChatAction.END_CHAT);
        endChat.put("requestId", newReqId);
        endChat.put("convId", id);

        ChatConnection chc = client.connection;
        if (chc != null) {
            chc.send(endChat);
        } else {
            ListenerRegistry.fail(client, endChat, "Not connected");
        }
    }

    /**
     * Chuyển hội thoại đến người dùng khác trong hệ thống
     *
     * @param client         MilatroClient
     * @param agentId        Người dùng muốn chuyển tới
     * @param customEmail    Id của khách hàng
     * @param customName     Tên của khách hàng
     * @param systemCallback Hàm callback trả về kết quả
     */
    public void transferTo(final MilatroClient client, String agentId, String customEmail, String customName, StatusListener systemCallback) {
        // The client check comes first, so a missing client throws even for a NORMAL conversation.
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        // Only non-NORMAL channel conversations can be transferred; a null channelType also passes
        // this check, because it is not equal to NORMAL.
        if (channelType != ChannelType.NORMAL) {
            //Tạo request id
            int newReqId;
            synchronized (ListenerRegistry.lock) {
                newReqId = ++ListenerRegistry.requestCounter;
            }
            //Map listener
            ListenerRegistry.statusListeners.put(newReqId, systemCallback);

            ApiRequest transferChat = new ApiRequest(ChatAction.CHAT_TRANSFER);
            transferChat.put("requestId", newReqId);
            transferChat.put("convId", id);
            transferChat.put("toUserId", agentId);
            // The customEmail argument is sent under the key "customerId" and customName under
            // "customerName".
            transferChat.put("customerId", customEmail);
            transferChat.put("customerName", customName);

            ChatConnection chc = client.connection;
            if (chc != null) {
                chc.send(transferChat);
            } else {
                ListenerRegistry.fail(client, transferChat, "Not connected");
            }
        } else {
            // A NORMAL conversation fails at once with error -1, without taking a request id or
            // contacting the server.
            systemCallback.onError(new MilatroError(-1, "This conversation cannot transfer"));
        }
    }

    /**
     * Gửi thông tin cuộc trò chuyện lên email
     *
     * @param client         MilatroClient
     * @param toEmail        người nhận
     * @param optionalEmail  domain
     * @param systemCallback Hàm callback trả về kết quả
     */
    public void sendChatTranscriptTo(final MilatroClient client, String toEmail, String optionalEmail, StatusListener systemCallback) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }
        //Tạo request id
        int newReqId;
        synchronized (ListenerRegistry.lock) {
            newReqId = ++ListenerRegistry.requestCounter;
        }
        //Map listener
        ListenerRegistry.statusListeners.put(newReqId, systemCallback);

        ApiRequest sendChatTranscriptReq = new ApiRequest(ChatAction.CHAT_SEND_TRANSCRIPT);
        sendChatTranscriptReq.put("requestId", newReqId);
        sendChatTranscriptReq.put("convId", id);
        sendChatTranscriptReq.put("email", toEmail);
        // The optionalEmail argument is sent under the key "domain".
        sendChatTranscriptReq.put("domain", optionalEmail);

        ChatConnection chc = client.connection;
        if (chc != null) {
            chc.send(sendChatTranscriptReq);
        } else {
            ListenerRegistry.fail(client, sendChatTranscriptReq, "Not connected");
        }
    }

    // Conversation kind, kept as a small numeric code.
    public enum Type {

        DEFAULT(0),
        SUPPORT(1);

        private final short value;

        Type(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }

        /**
         * Only code 1 maps to SUPPORT; 0 and any unknown code fall back to DEFAULT.
         */
        public static Type getType(int value) {
            switch (value) {
                case 1:
                    return SUPPORT;
                default:
                    return DEFAULT;
            }
        }
    }

    // Whether the user is still part of the conversation, kept as a small numeric code.
    public enum State {

        DEFAULT(0),
        LEFT(1);

        private final short value;

        State(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }

        /**
         * Only code 1 maps to LEFT; every other code, including unknown ones, gives DEFAULT.
         */
        public static State getState(int value) {
            switch (value) {
                case 1:
                    return LEFT;
                default:
                    return DEFAULT;
            }
        }
    }

    // Channel the conversation came through; transferTo refuses to transfer NORMAL conversations.
    public enum ChannelType {
        NORMAL(0),
        LIVECHAT(1),
        FACEBOOK(2),
        ZALO(3);

        private final short value;

        ChannelType(int value) {
            this.value = (short) value;
        }

        /**
         * Codes 1 to 3 map to their channel constants, and 0 or any unknown code falls back to
         * NORMAL.
         */
        public static ChannelType getType(int value) {
            switch (value) {
                case 1:
                    return LIVECHAT;
                case 2:
                    return FACEBOOK;
                case 3:
                    return ZALO;
                default:
                    return NORMAL;
            }
        }

        public short getValue() {
            return value;
        }
    }
}
