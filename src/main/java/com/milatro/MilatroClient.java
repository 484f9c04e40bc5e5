/*
 * Holds one connection's shared state: the address, the user id, the listeners, and the maps that
 * match server replies to whatever waits for them. A request puts a callback or a pending object
 * under a new request id and sends; a handler later removes that entry by the id in the reply.
 * connect must come first, with host and port set, because the connection is created on the
 * executor and the user id arrives with the sign-in reply. The maps are synchronized because
 * requests add to them from the caller's thread while the handlers read them on the executor.
 */
package com.milatro;

import android.content.Context;

import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;
import com.milatro.messaging.listeners.LiveChatEventListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import network.ChatConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import protocol.ApiRequest;
import protocol.ChatAction;
import requests.ListenerRegistry;
import requests.MessageRequests;
import storage.ConversationStore;

/**
 * The app's client of the Milatro server: connect it with a token, then use it with
 * Conversation, Message, ChatRequest and MilatroRoom.
 */
public class MilatroClient {
    /** The server's address, and the HTTP address that media files are uploaded to. */
    public String host;
    /**
     * Read together with host when the connect task runs.
     */
    public int port;
    public String uploadUrl;

    public final Context context;
    /**
     * A single thread: connect and every handler shown run here in the order they were submitted,
     * so no two of them run at the same time.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * A random id for each client object, sent as deviceId on sign-in and used as the prefix of
     * local conversation ids.
     */
    public final String instanceId = UUID.randomUUID().toString();
    /**
     * Set by AuthenHandler; stays null until a sign-in reply with r = 0 arrives.
     */
    public String userId;
    /**
     * Created on the executor by connect and set back to null by disconnect.
     */
    public ChatConnection connection;

    public MilatroConnectionListener connectionListener;
    public ChangeEventListener changeEventListener;
    public LiveChatEventListener liveChatListener;

    /**
     * Keyed by request id; each handler removes its entry when the reply arrives.
     */
    public final Map<Integer, CallbackListener> callbackListeners = Collections.synchronizedMap(new HashMap<Integer, CallbackListener>());
    public final Map<Integer, Message> messages = Collections.synchronizedMap(new HashMap<Integer, Message>());
    public final Map<Integer, MilatroVideoTrack> pendingTracks = Collections.synchronizedMap(new HashMap<Integer, MilatroVideoTrack>());
    public final Map<Integer, MilatroRoom> pendingRooms = Collections.synchronizedMap(new HashMap<Integer, MilatroRoom>());
    /**
     * Rooms by server room id, added once a join succeeds; until then pendingRooms holds them by
     * request id.
     */
    public final Map<String, MilatroRoom> rooms = Collections.synchronizedMap(new HashMap<String, MilatroRoom>());
    /**
     * Chat requests by conversation id, shared by the transfer and timeout handlers.
     */
    public final Map<String, ChatRequest> chatRequests = Collections.synchronizedMap(new HashMap<String, ChatRequest>());
    /**
     * Active calls by callId; MilatroCall.terminate removes them.
     */
    public final Map<String, MilatroCall> calls = Collections.synchronizedMap(new HashMap<String, MilatroCall>());
    public final Map<String, MilatroCall2> calls2 = Collections.synchronizedMap(new HashMap<String, MilatroCall2>());
    /** The conversations being created, by local id. */
    public final Map<String, Conversation> conversations = Collections.synchronizedMap(new HashMap<String, Conversation>());

    public MilatroClient(Context context) {
        this.context = context;
    }

    /** Connects to the server at host:port and signs in with the token; the connection listener hears how it went. */
    public void connect(final String token) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Built on the executor thread, so connect returns at once; host and port are
                    // read at this point, not when connect is called.
                    connection = new ChatConnection(MilatroClient.this, host, port);
                } catch (IOException e) {
                    if (connectionListener != null) {
                        connectionListener.onConnectionError(MilatroClient.this, new MilatroError(-1, "Can not connect: " + e.getMessage()));
                    }
                    // On failure nothing is sent and connection keeps its earlier value.
                    return;
                }
                ApiRequest request = new ApiRequest(ChatAction.AUTHEN);
                request.put("token", token);
                request.put("deviceId", instanceId);
                connection.send(request);
            }
        });
    }

    public void disconnect() {
        // Calling disconnect twice, or before connect, does nothing.
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    public String getUserId() {
        return userId;
    }

    /** @return the stored user, or one that only holds the id. */
    public User getUser(String userId) {
        User user = ConversationStore.getInstance(context).findParticipant(userId);
        // Never returns null: an unknown id gives a bare User that holds only the id.
        return user != null ? user : new User(userId);
    }

    public void getConversationFromServer(String convId, CallbackListener<Conversation> callback) {
        int requestId = ListenerRegistry.newRequestId();
        // The callback is registered before the request goes out, so even a fast reply finds it.
        callbackListeners.put(requestId, callback);
        ApiRequest request = new ApiRequest(ChatAction.GET_CONVERSATION);
        request.put("requestId", requestId);
        request.put("convId", convId);
        MessageRequests.send(this, request);
    }

    /** Creates a conversation of this user with the participants; a distinct one is reused where it exists. */
    public void createConversation(List<User> participants, String name, boolean isGroup, boolean distinct,
                                   CallbackListener<Conversation> callback) {
        int requestId = ListenerRegistry.newRequestId();
        Conversation conversation = new Conversation();
        // For example, instanceId "abc" and request id 7 give "abc-conversation-7".
        conversation.localId = instanceId + "-conversation-" + requestId;
        conversation.name = name;
        conversation.group = isGroup;
        conversation.distinct = distinct;
        // Kept under its local id, which is also sent as localDbId, before the request is sent.
        conversations.put(conversation.localId, conversation);
        callbackListeners.put(requestId, callback);
        JSONArray userIds = new JSONArray();
        for (User user : participants) {
            userIds.put(user.getUserId());
        }
        ApiRequest request = new ApiRequest(ChatAction.CHAT_CREATE_CONVERSATION);
        request.put("requestId", requestId);
        request.put("localDbId", conversation.localId);
        request.put("participants", userIds);
        request.put("name", name);
        request.put("isGroup", isGroup);
        request.put("distinct", distinct);
        MessageRequests.send(this, request);
    }

    /** Sends the user a message that the library doesn't store. */
    public void sendCustomMessage(String toUserId, JSONObject message, StatusListener listener) {
        int requestId = ListenerRegistry.newRequestId();
        // Status listeners go to ListenerRegistry.statusListeners, not to callbackListeners, under
        // a request id taken from the same source.
        ListenerRegistry.statusListeners.put(requestId, listener);
        ApiRequest request = new ApiRequest(ChatAction.CUSTOM_MESSAGE);
        request.put("requestId", requestId);
        request.put("toUser", toUserId);
        request.put("message", message);
        MessageRequests.send(this, request);
    }

    public void blockUser(String userId, StatusListener listener) {
        int requestId = ListenerRegistry.newRequestId();
        ListenerRegistry.statusListeners.put(requestId, listener);
        ApiRequest request = new ApiRequest(ChatAction.CHAT_BLOCK_USER);
        request.put("requestId", requestId);
        request.put("userId", userId);
        MessageRequests.send(this, request);
    }
}
