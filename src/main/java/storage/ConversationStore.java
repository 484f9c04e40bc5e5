/*
 * Keeps the app's SQLite database of conversations, messages, participants' receipts and users.
 * Rows of conversations and messages carry the client's user id in their user_id column, so the
 * data of different client ids stays apart, and most lookups match on it. Reads map a cursor row
 * into Conversation, Message or User fields by column name, and each write builds its columns
 * through a values() method that mirrors those reads. One open database handle serves both reads
 * and writes, and getInstance hands out a single store per application context.
 */
package storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The local store of conversations, their participants, messages and users, in SQLite. */
public class ConversationStore extends SQLiteOpenHelper {
    public static final String NAME = "milatro.db";
    /**
     * The cached store; getInstance replaces it when called with a different application context.
     */
    private static ConversationStore instance;

    public final SQLiteDatabase writableDatabase;
    public final SQLiteDatabase readableDatabase;

    public final Context context;

    /** @return the store of the app: one open database for its application context. */
    public static synchronized ConversationStore getInstance(Context context) {
        // Keying by the application context means calls from different activities share one store.
        Context appContext = context.getApplicationContext();
        // The context is compared by reference, so only a different application context object
        // builds a new store.
        if (instance == null || instance.context != appContext) {
            instance = new ConversationStore(appContext);
        }
        return instance;
    }

    private ConversationStore(Context context) {
        // Version 1: SQLiteOpenHelper runs onCreate only when the database file does not exist
        // yet.
        super(context, NAME, null, 1);
        this.context = context;
        // Opening the database here creates the schema on first use, inside the constructor,
        // rather than on the first query.
        writableDatabase = getWritableDatabase();
        // Reads use the same handle as writes.
        readableDatabase = writableDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Nothing makes (conversation_id, user_id) unique in this table, so each
        // insertConversation call adds a row, and the lookups read the first match; booleans are
        // stored as 0 or 1.
        db.execSQL("CREATE TABLE conversations (id INTEGER PRIMARY KEY AUTOINCREMENT, conversation_id TEXT, user_id TEXT, "
                + "local_id TEXT, name TEXT, is_group INTEGER, is_distinct INTEGER, creator TEXT, created_at INTEGER, "
                + "last_update_time INTEGER, last_message_text TEXT, last_sender_id TEXT, last_sender_name TEXT, "
                + "last_sender_avatar TEXT, last_message_type INTEGER, last_message_state INTEGER, last_time_new_message INTEGER, "
                + "last_message TEXT, last_msg_seq_received INTEGER, last_msg_id TEXT, pinned_msg_id TEXT, total_unread INTEGER, "
                + "custom_data TEXT, state INTEGER, channel_type INTEGER, type INTEGER, oa_id TEXT, ended INTEGER, min_seq INTEGER)");
        // The column order is the one that Conversation.getLocalMessages reads.
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, message_id TEXT, local_id TEXT, "
                + "conversation_local_id TEXT, conversation_id TEXT, sender_id TEXT, local_created_at INTEGER, "
                + "server_created_at INTEGER, sequence INTEGER, state INTEGER, type INTEGER, file_path TEXT, thumbnail TEXT, "
                + "latitude REAL, longitude REAL, address TEXT, update_at INTEGER, msg_type INTEGER, text TEXT, file_url TEXT, "
                + "thumbnail_url TEXT, duration INTEGER, image_ratio REAL, contact TEXT, file_name TEXT, file_length INTEGER, "
                + "user_id TEXT, sticker_category TEXT, sticker_name TEXT, custom_data TEXT, deleted INTEGER, sender_name TEXT, "
                + "sender_avatar TEXT, UNIQUE (user_id, local_id) ON CONFLICT REPLACE)");
        // Participants are keyed by conversation and participant alone, with no column for the
        // client's user id; both receipt sequences default to 0.
        db.execSQL("CREATE TABLE participants (conversation_id TEXT, user_id TEXT, last_msg_received_seq INTEGER DEFAULT 0, "
                + "last_msg_seen_seq INTEGER DEFAULT 0, role TEXT, PRIMARY KEY (conversation_id, user_id))");
        // Users are keyed by user id alone; inserting an id that already exists fails, so an
        // existing user needs updateParticipant.
        db.execSQL("CREATE TABLE users (user_id TEXT PRIMARY KEY, name TEXT, avatar_url TEXT, role TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Conversations

    public Conversation getConversation(String convId, String userId) {
        // String.valueOf turns a null id into the text "null" instead of passing a null bind
        // argument.
        Cursor cursor = readableDatabase.rawQuery("SELECT * FROM conversations WHERE conversation_id = ? AND user_id = ?",
                new String[]{String.valueOf(convId), String.valueOf(userId)});
        Conversation conv = null;
        if (cursor.moveToFirst()) {
            conv = new Conversation();
            // position holds the table's own row id, not a server value.
            conv.position = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
            conv.id = string(cursor, "conversation_id");
            conv.clientId = string(cursor, "user_id");
            conv.localId = string(cursor, "local_id");
            conv.name = string(cursor, "name");
            // Booleans come back as true only for a stored 1.
            conv.group = number(cursor, "is_group") == 1;
            conv.distinct = number(cursor, "is_distinct") == 1;
            conv.creator = string(cursor, "creator");
            conv.createAt = number(cursor, "created_at");
            conv.updateAt = number(cursor, "last_update_time");
            conv.text = string(cursor, "last_message_text");
            conv.lastMsgSender = string(cursor, "last_sender_id");
            conv.lastMsgSenderName = string(cursor, "last_sender_name");
            conv.lastMsgSenderAvatar = string(cursor, "last_sender_avatar");
            // Enums are rebuilt from their stored ints; a 0 written for a null enum goes through
            // the same lookup.
            conv.lastMsgType = Message.Type.getType((int) number(cursor, "last_message_type"));
            conv.lastMsgState = Message.State.getState((int) number(cursor, "last_message_state"));
            conv.lastTimeNewMsg = number(cursor, "last_time_new_message");
            conv.lastMsg = string(cursor, "last_message");
            conv.lastMsgSeqReceived = number(cursor, "last_msg_seq_received");
            conv.lastMsgId = string(cursor, "last_msg_id");
            conv.pinnedMsgId = string(cursor, "pinned_msg_id");
            conv.totalUnread = (int) number(cursor, "total_unread");
            conv.customData = string(cursor, "custom_data");
            conv.state = Conversation.State.getState((int) number(cursor, "state"));
            conv.channelType = Conversation.ChannelType.getType((int) number(cursor, "channel_type"));
            conv.type = Conversation.Type.getType((int) number(cursor, "type"));
            conv.oaId = string(cursor, "oa_id");
            conv.ended = number(cursor, "ended") == 1;
            conv.minSeq = number(cursor, "min_seq");
            // Participants are loaded by conversation id alone, whatever the client's user id.
            conv.participants = getParticipants(convId);
        }
        cursor.close();
        return conv;
    }

    public long insertConversation(Conversation conv) {
        // Returns the new row id, or -1 if SQLite refused the insert.
        return writableDatabase.insert("conversations", null, values(conv));
    }

    public void updateConversation(Conversation conv) {
        // Rewrites every row of this conversation for this client id; if none exists, nothing is
        // written and no row is added.
        writableDatabase.update("conversations", values(conv), "conversation_id = ? AND user_id = ?",
                new String[]{conv.getId(), conv.getClientId()});
    }

    public void deleteConversation(String convId, String userId) {
        writableDatabase.delete("conversations", "conversation_id = ? AND user_id = ?", new String[]{convId, userId});
    }

    private static ContentValues values(Conversation conv) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", conv.getId());
        values.put("user_id", conv.getClientId());
        values.put("local_id", conv.getLocalId());
        values.put("name", conv.getName());
        values.put("is_group", conv.isGroup());
        values.put("is_distinct", conv.isDistinct());
        values.put("creator", conv.getCreator());
        values.put("created_at", conv.getCreateAt());
        values.put("last_update_time", conv.getUpdateAt());
        values.put("last_message_text", conv.getText());
        values.put("last_sender_id", conv.getLastMsgSender());
        values.put("last_sender_name", conv.getLastMsgSenderName());
        values.put("last_sender_avatar", conv.getLastMsgSenderAvatar());
        // A null enum is written as 0 here, for the type, state and channel-type columns alike.
        values.put("last_message_type", conv.getLastMsgType() != null ? conv.getLastMsgType().getValue() : 0);
        values.put("last_message_state", conv.getLastMsgState() != null ? conv.getLastMsgState().getValue() : 0);
        values.put("last_time_new_message", conv.getLastTimeNewMsg());
        values.put("last_message", conv.getLastMsg());
        values.put("last_msg_seq_received", conv.getLastMsgSeqReceived());
        values.put("last_msg_id", conv.getLastMsgId());
        values.put("pinned_msg_id", conv.getPinnedMsgId());
        values.put("total_unread", conv.getTotalUnread());
        values.put("custom_data", conv.getCustomData());
        values.put("state", conv.getState() != null ? conv.getState().getValue() : 0);
        values.put("channel_type", conv.getChannelType() != null ? conv.getChannelType().getValue() : 0);
        values.put("type", conv.getType() != null ? conv.getType().getValue() : 0);
        values.put("oa_id", conv.getOaId());
        values.put("ended", conv.isEnded());
        values.put("min_seq", conv.minSeq);
        return values;
    }

    // Messages

    public Message getMessage(String convId, String msgId, String userId, boolean byLocalId) {
        // Only the column name is concatenated, from two fixed literals; the ids are bound as
        // arguments.
        return firstMessage("conversation_id = ? AND user_id = ? AND " + (byLocalId ? "local_id" : "message_id") + " = ?",
                convId, userId, msgId);
    }

    public Message getMessageBySequence(String convId, String userId, long seq) {
        // The sequence is bound as text, and the INTEGER affinity of the column makes SQLite
        // compare it as a number.
        return firstMessage("conversation_id = ? AND user_id = ? AND sequence = ?", convId, userId, String.valueOf(seq));
    }

    public Message getLastMessage(String convId, String userId) {
        // The ORDER BY and LIMIT ride inside the where string that firstMessage appends. Newest by
        // server time wins, with ties broken by row id, so a message with server time 0 is picked
        // only when no message of the conversation has one.
        return firstMessage("conversation_id = ? AND user_id = ? ORDER BY server_created_at DESC, id DESC LIMIT 1", convId, userId);
    }

    public void insertMessage(Message message) {
        // Inserting a (user_id, local_id) pair that is already stored replaces that row, because
        // the messages table declares that pair UNIQUE ON CONFLICT REPLACE.
        writableDatabase.insert("messages", null, values(message));
    }

    public void updateMessage(Message message) {
        // Matches on the client id and local id, the same pair as the unique key, so this works
        // before the server has given the message an id.
        writableDatabase.update("messages", values(message), "user_id = ? AND local_id = ?",
                new String[]{message.getClientId(), message.getLocalId()});
    }

    public void deleteMessages(String convId, String userId, String[] msgIds) {
        // One DELETE runs per id, outside a transaction; an id that matches no row is skipped
        // without error.
        for (String msgId : msgIds) {
            writableDatabase.delete("messages", "conversation_id = ? AND user_id = ? AND message_id = ?",
                    new String[]{convId, userId, msgId});
        }
    }

    /** @return the newest server time among the given messages. */
    public long getLatestCreatedAt(String convId, String userId, String[] msgIds) {
        // Stays 0 when the list is empty or no listed message is found.
        long latest = 0;
        for (String msgId : msgIds) {
            // false looks the message up by its server id, not its local id.
            Message message = getMessage(convId, msgId, userId, false);
            if (message != null && message.getCreatedAt() > latest) {
                latest = message.getCreatedAt();
            }
        }
        return latest;
    }

    /** Raises the messages of this kind up to seq to DELIVERED (status 1) or READ (status 2). */
    public void updateMessagesState(int status, long seq, String convId, String userId, int msgType) {
        // Status 2 maps to READ; any other status maps to DELIVERED.
        Message.State state = status == 2 ? Message.State.READ : Message.State.DELIVERED;
        // Only messages of this kind with a sequence in (0, seq] and a lower state change, so a
        // state never goes down. For seq 10, messages at 8, 9 and 10 are raised, 11 and 12 are
        // not, and an unsent message with sequence 0 is never touched; a READ message stays READ
        // when a DELIVERED report arrives, given that the State values rise in that order.
        writableDatabase.execSQL("UPDATE messages SET state = ? WHERE conversation_id = ? AND user_id = ? AND msg_type = ? "
                        + "AND sequence > 0 AND sequence <= ? AND state < ?",
                new Object[]{state.getValue(), convId, userId, msgType, seq, state.getValue()});
    }

    /**
     * The where clause is appended as given, with its ? marks bound to args; only the first row of
     * the result is read.
     */
    private Message firstMessage(String where, String... args) {
        Cursor cursor = readableDatabase.rawQuery("SELECT * FROM messages WHERE " + where, args);
        Message message = null;
        if (cursor.moveToFirst()) {
            message = new Message();
            message.messageId = string(cursor, "message_id");
            message.localId = string(cursor, "local_id");
            message.conversationLocalId = string(cursor, "conversation_local_id");
            message.conversationId = string(cursor, "conversation_id");
            message.senderId = string(cursor, "sender_id");
            message.localCreatedAt = number(cursor, "local_created_at");
            message.createdAt = number(cursor, "server_created_at");
            message.sequence = number(cursor, "sequence");
            message.state = Message.State.getState((int) number(cursor, "state"));
            message.type = Message.Type.getType((int) number(cursor, "type"));
            message.filePath = string(cursor, "file_path");
            message.thumbnail = string(cursor, "thumbnail");
            message.latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
            message.longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
            message.address = string(cursor, "address");
            message.updateAt = number(cursor, "update_at");
            message.msgType = Message.MsgType.getType((int) number(cursor, "msg_type"));
            message.text = string(cursor, "text");
            message.fileUrl = string(cursor, "file_url");
            message.thumbnailUrl = string(cursor, "thumbnail_url");
            message.duration = (int) number(cursor, "duration");
            message.imageRatio = cursor.getFloat(cursor.getColumnIndexOrThrow("image_ratio"));
            message.contact = string(cursor, "contact");
            message.fileName = string(cursor, "file_name");
            message.fileLength = number(cursor, "file_length");
            message.clientId = string(cursor, "user_id");
            message.stickerCategory = string(cursor, "sticker_category");
            message.stickerName = string(cursor, "sticker_name");
            message.customData = string(cursor, "custom_data");
            // deleted is true only for a stored 1.
            message.deleted = number(cursor, "deleted") == 1;
            message.senderName = string(cursor, "sender_name");
            message.senderAvatar = string(cursor, "sender_avatar");
        }
        cursor.close();
        return message;
    }

    private static ContentValues values(Message message) {
        ContentValues values = new ContentValues();
        values.put("message_id", message.getId());
        values.put("local_id", message.getLocalId());
        values.put("conversation_local_id", message.getConversationLocalId());
        values.put("conversation_id", message.getConversationId());
        values.put("sender_id", message.getSenderId());
        values.put("local_created_at", message.localCreatedAt);
        values.put("server_created_at", message.getCreatedAt());
        values.put("sequence", message.getSequence());
        // The state and msgType are read without the null guard that the type has, so they must be
        // set before any insert or update.
        values.put("state", message.getState().getValue());
        // A null type is written as 0.
        values.put("type", message.getType() != null ? message.getType().getValue() : 0);
        values.put("file_path", message.getFilePath());
        values.put("thumbnail", message.getThumbnail());
        values.put("latitude", message.getLatitude());
        values.put("longitude", message.getLongitude());
        values.put("address", message.getAddress());
        values.put("update_at", message.getUpdateAt());
        values.put("msg_type", message.getMsgType().getValue());
        values.put("text", message.getText());
        values.put("file_url", message.getFileUrl());
        values.put("thumbnail_url", message.getThumbnailUrl());
        values.put("duration", message.getDuration());
        values.put("image_ratio", message.getImageRatio());
        values.put("contact", message.getContact());
        values.put("file_name", message.getFileName());
        values.put("file_length", message.getFileLength());
        values.put("user_id", message.getClientId());
        values.put("sticker_category", message.getStickerCategory());
        values.put("sticker_name", message.getStickerName());
        // The custom data is read from the field directly.
        values.put("custom_data", message.customData);
        values.put("deleted", message.isDeleted());
        values.put("sender_name", message.getSenderName());
        values.put("sender_avatar", message.getSenderAvatar());
        return values;
    }

    // Participants and their receipts

    public boolean hasParticipant(String convId, String userId) {
        // Checks existence only; no column is read.
        Cursor cursor = readableDatabase.rawQuery("SELECT 1 FROM participants WHERE conversation_id = ? AND user_id = ?",
                new String[]{String.valueOf(convId), String.valueOf(userId)});
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    /** Adds each participant of the server's list that the conversation doesn't hold yet. */
    public void saveParticipants(String convId, JSONArray participants) throws JSONException {
        // A null array makes the loop run zero times.
        for (int i = 0; participants != null && i < participants.length(); i++) {
            JSONObject participant = participants.getJSONObject(i);
            String userId = participant.optString("user");
            // Participants already stored keep their receipts and role; only new ones are
            // inserted, with both sequences at 0.
            if (!hasParticipant(convId, userId)) {
                // A missing or unknown role is stored as MEMBER, through Role.getRole.
                insertParticipantReceipt(convId, userId, 0, 0, User.Role.getRole(participant.optString("role")));
            }
        }
    }

    public void insertParticipantReceipt(String convId, String userId, long received, long seen, User.Role role) {
        ContentValues values = new ContentValues();
        values.put("conversation_id", convId);
        values.put("user_id", userId);
        values.put("last_msg_received_seq", received);
        values.put("last_msg_seen_seq", seen);
        values.put("role", role.getValue());
        // An insert for a (conversation, user) pair already stored fails rather than overwriting
        // it, hence the hasParticipant check in saveParticipants.
        writableDatabase.insert("participants", null, values);
    }

    public void updateReceipt(String convId, String userId, long received, long seen) {
        // Both sequences are overwritten as given, even if they are lower than the stored ones;
        // with no matching row, nothing changes.
        writableDatabase.execSQL("UPDATE participants SET last_msg_received_seq = ?, last_msg_seen_seq = ? "
                + "WHERE conversation_id = ? AND user_id = ?", new Object[]{received, seen, convId, userId});
    }

    public void updateLastReceivedSeq(String convId, String userId, long seq) {
        // Only the received sequence changes; the seen sequence stays as it was.
        writableDatabase.execSQL("UPDATE participants SET last_msg_received_seq = ? WHERE conversation_id = ? AND user_id = ?",
                new Object[]{seq, convId, userId});
    }

    /** @return the highest seq of the user's messages that another participant has received. */
    public long getSentDeliveredSeq(String convId, String userId) {
        // Takes the highest receipt among all the other participants; for example, if others have
        // received up to 5 and 8, this gives 8.
        return seq("SELECT MAX(last_msg_received_seq) FROM participants WHERE conversation_id = ? AND user_id != ?", convId, userId);
    }

    /** @return the highest seq of the user's messages that another participant has read. */
    public long getSentReadSeq(String convId, String userId) {
        return seq("SELECT MAX(last_msg_seen_seq) FROM participants WHERE conversation_id = ? AND user_id != ?", convId, userId);
    }

    /** @return the highest seq that the user has read in the conversation. */
    public long getReceivedReadSeq(String convId, String userId) {
        // Reads the user's own row rather than a maximum; with no row, the result is 0.
        return seq("SELECT last_msg_seen_seq FROM participants WHERE conversation_id = ? AND user_id = ?", convId, userId);
    }

    private long seq(String sql, String convId, String userId) {
        Cursor cursor = readableDatabase.rawQuery(sql, new String[]{convId, userId});
        // Takes the first column of the first row, or 0 when the query returns no row.
        long seq = cursor.moveToFirst() ? cursor.getLong(0) : 0;
        cursor.close();
        return seq;
    }

    private ArrayList<User> getParticipants(String convId) {
        ArrayList<User> users = new ArrayList<>();
        // The LEFT JOIN keeps participants that have no users row; their name and avatar then come
        // back null.
        Cursor cursor = readableDatabase.rawQuery("SELECT p.user_id, u.name, u.avatar_url, p.role FROM participants p "
                + "LEFT JOIN users u ON u.user_id = p.user_id WHERE p.conversation_id = ?", new String[]{convId});
        while (cursor.moveToNext()) {
            User user = new User(cursor.getString(0));
            user.setName(cursor.getString(1));
            user.setAvatarUrl(cursor.getString(2));
            // The role here comes from the participants table, per conversation.
            user.setRole(User.Role.getRole(cursor.getString(3)));
            users.add(user);
        }
        cursor.close();
        return users;
    }

    // Users

    public User findParticipant(String userId) {
        // The role here comes from the users table, not from a conversation.
        Cursor cursor = readableDatabase.rawQuery("SELECT name, avatar_url, role FROM users WHERE user_id = ?",
                new String[]{String.valueOf(userId)});
        User user = null;
        if (cursor.moveToFirst()) {
            user = new User(userId);
            user.setName(cursor.getString(0));
            user.setAvatarUrl(cursor.getString(1));
            user.setRole(User.Role.getRole(cursor.getString(2)));
        }
        cursor.close();
        return user;
    }

    public void insertParticipant(User user) {
        writableDatabase.insert("users", null, values(user));
    }

    public void updateParticipant(User user) {
        writableDatabase.update("users", values(user), "user_id = ?", new String[]{user.getUserId()});
    }

    private static ContentValues values(User user) {
        ContentValues values = new ContentValues();
        values.put("user_id", user.getUserId());
        values.put("name", user.getName());
        values.put("avatar_url", user.getAvatarUrl());
        // A null role is stored as NULL, which reads back as MEMBER through getRole.
        values.put("role", user.getRole() != null ? user.getRole().getValue() : null);
        return values;
    }

    private static String string(Cursor cursor, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the column is missing, so a
        // schema that lacks a read column fails loudly.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    private static long number(Cursor cursor, String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }
}
