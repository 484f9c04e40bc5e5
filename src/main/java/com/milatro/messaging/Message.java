package com.milatro.messaging;

import requests.ListenerRegistry;
import requests.MessageRequests;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.exception.MilatroException;
import com.milatro.listener.StatusListener;

import network.ChatConnection;

import protocol.ApiRequest;
import protocol.ChatAction;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Message class represents an message in a Conversation.
 */

public class Message implements Serializable, MilatroObject {

    public String messageId;
    public long sequence;
    public String conversationId;
    public long createdAt;
    public String senderId;
    public String localId;
    public String conversationLocalId;
    public long updateAt;
    public Type type;
    public String text;
    public String customData;
    public boolean deleted;
    public long localCreatedAt;
    public State state;
    public MsgType msgType;
    public String contact;
    public String stickerCategory;
    public String stickerName;
    public String clientId;
    public String fileUrl;
    public String thumbnailUrl;
    public String thumbnail;
    public String filePath;
    public double latitude;
    public double longitude;
    public String address;
    public int duration;
    public float imageRatio;
    public long fileLength;
    public String fileName;
    public String senderName;
    public String senderAvatar;

    /**
     * The state of a Message.
     */
    public enum State {
        /**
         * The state of a Message that has been initialized but has not yet been sent
         * to the message server.
         */
        INITIALIZE(0),
        /**
         * The state of a Message that is currently being sent to the message server.
         */
        SENDING(1),
        /**
         * The state of a Message that has been sent to the message server but has not yet
         * been received by the receiver.
         */
        SENT(2),
        /**
         * The state of a Message that has already received by the receiver.
         */
        DELIVERED(3),
        /**
         * The state of a Message that has been already read by the receiver.
         */
        READ(4);

        private final short value;

        private State(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }

        public static State getState(int value) {
            switch (value) {
                case 1:
                    return SENDING;
                case 2:
                    return SENT;
                case 3:
                    return DELIVERED;
                case 4:
                    return READ;
                default:
                    return INITIALIZE;
            }
        }
    }

    /**
     * The type of a Message.
     */
    public enum Type {
        TEXT(1),
        PHOTO(2),
        VIDEO(3),
        AUDIO(4),
        FILE(5),
        LINK(6),
        CREATE_CONVERSATION(7),
        RENAME_CONVERSATION(8),
        LOCATION(9),
        CONTACT(10),
        STICKER(11),
        RATING(14),
        NOTIFICATION(100),
        TEMP_DATE(1000);

        private final short value;

        private Type(int v) {
            value = (short) v;
        }

        public short getValue() {
            return value;
        }

        public static Type getType(int value) {
            switch (value) {
                case 2:
                    return PHOTO;
                case 3:
                    return VIDEO;
                case 4:
                    return AUDIO;
                case 5:
                    return FILE;
                case 6:
                    return LINK;
                case 7:
                    return CREATE_CONVERSATION;
                case 8:
                    return RENAME_CONVERSATION;
                case 9:
                    return LOCATION;
                case 10:
                    return CONTACT;
                case 11:
                    return STICKER;
                case 14:
                    return RATING;
                case 100:
                    return NOTIFICATION;
                case 1000:
                    return TEMP_DATE;
                default:
                    return TEXT;
            }
        }
    }

    /**
     * The message type which depends on who owns the message.
     */
    public enum MsgType {
        /**
         * The message is sent by the user.
         */
        SEND(0),
        /**
         * The message is sent by another user to the user.
         */
        RECEIVE(1);

        private final short value;

        private MsgType(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }

        public static MsgType getType(int value) {
            switch (value) {
                case 1:
                    return RECEIVE;
                default:
                    return SEND;
            }
        }
    }

    public Message() {
        state = State.INITIALIZE;
        msgType = MsgType.SEND;
    }

    public Message(final Type type) {
        state = State.INITIALIZE;
        msgType = MsgType.SEND;
        localCreatedAt = System.currentTimeMillis();
        this.type = type;
    }

    public Message(final String text) {
        this(Type.TEXT);
        this.text = text;
    }

    /**
     * @return The id of the message.
     */
    public String getId() {
        return messageId;
    }

    /**
     * @return The server-generated sequence number which indicates the position of the message
     * in a conversation.
     */
    public long getSequence() {
        return sequence;
    }

    /**
     * @return The id of the Conversation that includes the message.
     */
    public String getConversationId() {
        return conversationId;
    }

    /**
     * @return The time since the message is created, in ms.
     */
    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * @return The id of the sender.
     */
    public String getSenderId() {
        return senderId;
    }

    /**
     * @return The local id of the message.
     */
    public String getLocalId() {
        return localId;
    }

    /**
     * @return The local id of the Conversation that includes the message.
     */
    public String getConversationLocalId() {
        return conversationLocalId;
    }

    /**
     * @return The last time since the message is updated, in ms.
     */
    public long getUpdateAt() {
        return updateAt;
    }

    /**
     * @return The type of the message.
     */
    public Type getType() {
        return type;
    }

    /**
     * @return The content of a text message or the caption of a media message.
     */
    public String getText() {
        return text;
    }

    /**
     * @return The custom data of the message.
     */
    public JSONObject getCustomData() {
        if (customData != null) {
            try {
                return new JSONObject(customData);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * @return true if the message is deleted.
     */
    public boolean isDeleted() {
        return deleted;
    }

    /**
     * @return The state of the message.
     */
    public State getState() {
        return state;
    }

    /**
     * @return The type of the message (SEND or RECEIVE).
     */
    public MsgType getMsgType() {
        return msgType;
    }

    /**
     * Marks the message as read.
     *
     * @param client The MilatroClient currently being used by the user.
     */
    public void markAsRead(final MilatroClient client, final StatusListener listener) {
        if (client == null) {
            throw new MilatroException("MilatroClient is not initialized");
        }

        if (conversationId == null || sequence == 0) {
            listener.onError(new MilatroError(-1,
                    "Conversation's id is null or message sequence is undefined."));
            return;
        }

        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                int requestId;
                synchronized (ListenerRegistry.lock) {
                    requestId = ++ListenerRegistry.requestCounter;
                }

                ListenerRegistry.statusListeners.put(requestId, listener);
                client.messages.put(requestId, Message.this);
                MessageRequests.sendMessageReport(client, requestId, Message.this, 2);
            }
        });
    }

    /**
     * Edit the message.
     *
     * @param client   The MilatroClient currently being used by the user.
     * @param content  The new content of the message.
     * @param listener StatusListener indicating whether {@code edit} succeeded.
     */
    public void edit(final MilatroClient client, String content, StatusListener
            listener) {
        if (content == null) {
            if (listener != null) {
                listener.onError(new MilatroError(-1, "Content can not be null."));
            }
            return;
        }

        String oldText = text;
        text = content;
        int requestId;
        synchronized (ListenerRegistry.lock) {
            requestId = ++ListenerRegistry.requestCounter;
        }

        ListenerRegistry.statusListeners.put(requestId, listener);
        client.messages.put(requestId, this);

        ApiRequest request = new ApiRequest(ChatAction.CHAT_EDIT_MESSAGE);
        request.put("requestId", requestId);
        request.put("convId", getConversationId());
        request.put("msgId", getId());

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        request.put("newContent", jsonObject);

        ChatConnection connection = client.connection;
        if (connection != null) {
            connection.send(request);
        } else {
            text = oldText;
            ListenerRegistry.fail(client, request, "Not connected");
        }
    }

    /**
     * Pin or unpin the message
     *
     * @param client  The MilatroClient currently being used by the user
     * @param isPin   true if pin the message, otherwise unpin the message.
     * @param listener The StatusListener indicating whether {@code pinOrUnpin} succeeded.
     */
    public void pinOrUnpin(final MilatroClient client, boolean isPin, StatusListener listener) {
        int requestId;
        synchronized (ListenerRegistry.lock) {
            requestId = ++ListenerRegistry.requestCounter;
        }

        ListenerRegistry.statusListeners.put(requestId, listener);
        client.messages.put(requestId, this);

        ApiRequest request = new ApiRequest(ChatAction.CHAT_PIN_MESSAGE);
        request.put("requestId", requestId);
        request.put("convId", getConversationId());
        request.put("msgId", getId());
        request.put("isPin", isPin);

        ChatConnection connection = client.connection;
        if (connection != null) {
            connection.send(request);
        } else {
            ListenerRegistry.fail(client, request, "Not connected");
        }
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setLatitude(double lat) {
        this.latitude = lat;
    }

    public void setLongitude(double lng) {
        this.longitude = lng;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setCustomData(JSONObject data) {
        if (data != null) {
            customData = data.toString();
        }
    }

    public String getClientId() {
        return clientId;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getContact() {
        return contact;
    }

    public void setState(State state) {
        this.state = state;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public float getImageRatio() {
        return imageRatio;
    }

    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getSenderAvatar() {
        return senderAvatar;
    }

    public void setStickerCategory(String category) {
        this.stickerCategory = category;
    }

    public void setStickerName(String name) {
        this.stickerName = name;
    }

    public String getStickerCategory() {
        return stickerCategory;
    }

    public String getStickerName() {
        return stickerName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
