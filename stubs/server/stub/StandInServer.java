/*
 * Listens on a loopback TCP port where each frame is a short action code, an int length and a
 * UTF-8 JSON body, in both directions. Each accepted socket becomes a Session read on its own
 * daemon thread, and handling is serialized by locking the server. Replies mostly carry the
 * request's requestId and an r code. Handling shares the maps of conversations, rooms, calls and
 * blocks, and one counter numbers conversation, room, track, pc and file ids. Session.send is also
 * used to push frames to the other sessions of the users concerned. A separate HTTP server on
 * another loopback port stores uploaded bytes under a numbered name and serves them back by path.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import protocol.ApiRequest;
import protocol.ChatAction;

/**
 * STAND-IN for the Milatro server, which can't be had here. It speaks the library's wire format on
 * a free localhost port, takes a token as the user's id, keeps conversations, participants,
 * messages with their seqs and receipts, calls and rooms with their tracks, answers each request
 * from that state and forwards to the other users what they would receive. What starts outside the
 * library (a customer routed to an agent, an incoming call or invite, its end, a topic message, a
 * PING) is sent by its methods. Media files are uploaded to it over HTTP and served back.
 */
public class StandInServer {
    public final ServerSocket serverSocket;
    public final HttpServer http;
    public final String host;
    public final List<Session> sessions = new CopyOnWriteArrayList<>();
    public final Map<String, Conv> conversations = new ConcurrentHashMap<>();
    public final Map<String, Map<String, JSONObject>> rooms = new ConcurrentHashMap<>();
    public final Map<String, Set<String>> calls = new ConcurrentHashMap<>();
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final Set<String> blocked = ConcurrentHashMap.newKeySet();
    public final AtomicInteger ids = new AtomicInteger();
    public final AtomicInteger pingsReceived = new AtomicInteger();

    /** A conversation as the server keeps it. */
    public static class Conv {
        public String id;
        public String name = "";
        public String creator;
        public boolean group;
        public boolean distinct;
        public boolean ended;
        public int channelType;
        public long created;
        public long lastUpdate;
        public String pinnedMsgId;
        /** Each participant: user, role, lastMsgSeqReceived, lastMsgSeqSeen. */
        public final Map<String, JSONObject> participants = new LinkedHashMap<>();
        public final List<JSONObject> messages = new ArrayList<>();
    }

    /** One connected client. */
    public class Session {
        public final Socket socket;
        public final DataOutputStream out;
        public volatile String userId;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
        }

        public void send(ChatAction action, JSONObject data) {
            byte[] body = data.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            try {
                synchronized (out) {
                    out.writeShort(action.value);
                    out.writeInt(body.length);
                    out.write(body);
                    out.flush();
                }
            } catch (IOException e) {
                sessions.remove(this);
            }
        }
    }

    public StandInServer() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        host = loopback.getHostAddress();
        serverSocket = new ServerSocket(0, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange);
            }
        });
        http.start();
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "stand-in-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public String uploadUrl() {
        return "http://" + host + ":" + http.getAddress().getPort() + "/upload";
    }

    public void stop() throws IOException {
        http.stop(0);
        serverSocket.close();
        for (Session session : sessions) {
            session.socket.close();
        }
    }

    // Events that start outside the library

    /** Routes a customer's new live chat to the agent; @return its conversation id. */
    public String routeToAgent(String agentId, String customerId, String customerName, int channelType) {
        Conv conv = newConversation(customerId, Arrays.asList(customerId), customerName, false, false);
        conv.channelType = channelType;
        sendTo(agentId, ChatAction.CHAT_ROUTE_TO_AGENT, json("convId", conv.id, "customerId", customerId,
                "customerName", customerName, "channelType", channelType));
        return conv.id;
    }

    public void timeoutRouteToAgent(String agentId, String convId) {
        sendTo(agentId, ChatAction.TIMEOUT_ROUTE_TO_AGENT, json("convId", convId));
    }

    public void startCall(String callId, String from, String to, boolean video) {
        calls.put(callId, new HashSet<>(Arrays.asList(from, to)));
        sendTo(to, ChatAction.CALL_START_FROM_SERVER, json("callId", callId, "fromNumber", from, "toNumber", to,
                "fromAlias", from, "toAlias", to, "video", video));
    }

    public void stopCall(String callId) {
        Set<String> users = calls.remove(callId);
        for (String user : users) {
            sendTo(user, ChatAction.CALL_STOP_FROM_SERVER, json("callId", callId));
        }
    }

    /** Invites the user to a call in a new room; @return the room's id. */
    public String inviteCall(String callId, String from, String to, String customData) {
        String roomId = "room-" + ids.incrementAndGet();
        rooms.put(roomId, new ConcurrentHashMap<String, JSONObject>());
        calls.put(callId, new HashSet<>(Arrays.asList(from, to)));
        sendTo(to, ChatAction.VIDEO_ROOM_CALL_INVITE, json("callId", callId, "fromNumber", from, "toNumber", to,
                "fromAlias", from, "toAlias", to, "video", true, "customDataFromYourServer", customData,
                "roomId", roomId, "roomToken", roomId));
        return roomId;
    }

    /** Ends a call invite: cancelled before it was answered, or ended afterwards. */
    public void endInvite(String callId, String roomId, boolean cancelled) {
        Set<String> users = calls.remove(callId);
        for (String user : users) {
            sendTo(user, cancelled ? ChatAction.VIDEO_ROOM_CALL_INVITE_CANCEL : ChatAction.VIDEO_ROOM_END_CALL_FROM_SERVER,
                    json("callId", callId, "roomId", roomId));
        }
    }

    public void sendTopicMessage(String toUser, String fromUser, JSONObject message) throws JSONException {
        message.put("userId", fromUser);
        sendTo(toUser, ChatAction.SUBSCRIBE_FROM_SERVER, json("message", message));
    }

    public void ping(String userId) {
        sendTo(userId, ChatAction.PING, new JSONObject());
    }

    // The connection

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                final Session session = new Session(serverSocket.accept());
                sessions.add(session);
                Thread reader = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        read(session);
                    }
                }, "stand-in-session");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Session session) {
        try {
            DataInputStream in = new DataInputStream(session.socket.getInputStream());
            while (true) {
                short action = in.readShort();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                ApiRequest request = new ApiRequest(action, body);
                request.parse();
                ChatAction chatAction = ChatAction.values()[action - 1];
                try {
                    synchronized (this) {
                        handle(session, chatAction, request.data);
                    }
                } catch (JSONException | RuntimeException e) {
                    session.send(chatAction, error(request.data.opt("requestId"), e.toString()));
                }
            }
        } catch (IOException e) {
            sessions.remove(session);
        }
    }

    private void handle(Session session, ChatAction action, JSONObject in) throws JSONException {
        String user = session.userId;
        Object requestId = in.opt("requestId");
        Conv conv = conversations.get(in.optString("convId"));
        JSONObject reply = json("r", 0, "requestId", requestId);
        switch (action) {
            case AUTHEN:
                String token = in.optString("token");
                if (token.isEmpty()) {
                    reply = json("r", 1, "message", "Invalid token");
                } else {
                    session.userId = token;
                    reply.put("userId", token);
                }
                break;
            case PING:
                pingsReceived.incrementAndGet();
                return;
            case CHAT_CREATE_CONVERSATION:
                reply = createConversation(user, in);
                break;
            case GET_CONVERSATION:
                if (conv == null) {
                    reply = error(requestId, "Conversation not found");
                } else {
                    reply = describe(conv);
                    reply.put("r", 0).put("requestId", requestId);
                }
                break;
            case CHAT_MESSAGE:
                if (!isParticipant(conv, user)) {
                    reply = error(requestId, "Not a participant");
                    break;
                }
                JSONObject msg = addMessage(conv, user, in.optInt("type"), in.getJSONObject("message"), in.optString("localDbId"));
                reply.put("convId", conv.id).put("msgId", msg.get("id")).put("seq", msg.get("seq"));
                sendToOthers(conv, user, ChatAction.CHAT_MESSAGE_FROM_SERVER, msg);
                break;
            case CHAT_MESSAGE_LOAD:
                if (conv == null) {
                    reply = error(requestId, "Conversation not found");
                    break;
                }
                reply.put("convId", conv.id).put("deletedStatus", 0).put("msgs", load(conv, in));
                break;
            case GET_MESSAGES_INFO:
            case CHAT_CONVERSATION_ATTACHMENT:
                JSONArray found = new JSONArray();
                List<String> msgIds = Arrays.asList(in.optString("msgIds").split(","));
                int skip = in.optInt("start");
                for (JSONObject m : conv.messages) {
                    boolean match = action == ChatAction.GET_MESSAGES_INFO ? msgIds.contains(m.getString("id"))
                            : m.getInt("type") == in.getInt("msgType") && skip-- <= 0 && found.length() < in.getInt("limit");
                    if (match && !m.optBoolean("deleted")) {
                        found.put(m);
                    }
                }
                reply.put("deletedStatus", 0).put("msgs", found);
                break;
            case CHAT_MESSAGE_REPORT:
                if (!isParticipant(conv, user)) {
                    reply = error(requestId, "Not a participant");
                    break;
                }
                JSONObject receipt = conv.participants.get(user);
                String key = in.getInt("status") == 2 ? "lastMsgSeqSeen" : "lastMsgSeqReceived";
                receipt.put(key, Math.max(receipt.optLong(key), in.getLong("seq")));
                if (in.getInt("status") == 2) {
                    receipt.put("lastMsgSeqReceived", Math.max(receipt.optLong("lastMsgSeqReceived"), in.getLong("seq")));
                }
                sendToOthers(conv, user, ChatAction.CHAT_MESSAGE_REPORT_FROM_SERVER, json("convId", conv.id,
                        "status", in.getInt("status"), "lastMsgSeq", in.getLong("seq"), "from", user));
                break;
            case CHAT_EDIT_MESSAGE:
                JSONObject edited = message(conv, in.optString("msgId"));
                if (edited == null || !edited.getString("user").equals(user)) {
                    reply = error(requestId, "Message not found");
                    break;
                }
                edited.getJSONObject("content").put("content", in.getJSONObject("newContent").getString("content"));
                sendToOthers(conv, user, ChatAction.CHAT_EDIT_MESSAGE_FROM_SERVER, json("convId", conv.id,
                        "msgId", edited.get("id"), "newContent", in.getJSONObject("newContent").toString()));
                break;
            case CHAT_PIN_MESSAGE:
                if (message(conv, in.optString("msgId")) == null) {
                    reply = error(requestId, "Message not found");
                    break;
                }
                conv.pinnedMsgId = in.getBoolean("isPin") ? in.getString("msgId") : null;
                reply.put("convId", conv.id);
                break;
            case CHAT_SET_ROLE:
                if (!isParticipant(conv, in.optString("userId"))) {
                    reply = error(requestId, "Not a participant");
                    break;
                }
                conv.participants.get(in.getString("userId")).put("role", in.getString("role"));
                reply.put("convId", conv.id);
                break;
            case DELETE_MESSAGES:
                JSONArray deleted = in.getJSONArray("messageIds");
                for (int i = 0; i < deleted.length(); i++) {
                    JSONObject m = message(conv, deleted.getString(i));
                    if (m != null) {
                        m.put("deleted", true);
                    }
                }
                reply.put("convId", conv.id).put("messageIds", deleted);
                break;
            case UPDATE_CONVERSATION:
                conv.name = in.optString("groupName", conv.name);
                break;
            case ADD_PARTICIPANTS:
            case REMOVE_PARTICIPANTS:
                JSONArray userIds = in.getJSONArray("userIds");
                for (int i = 0; i < userIds.length(); i++) {
                    if (action == ChatAction.ADD_PARTICIPANTS) {
                        addParticipant(conv, userIds.getString(i), "member");
                    } else {
                        conv.participants.remove(userIds.getString(i));
                    }
                }
                reply.put("userIds", userIds);
                break;
            case CHAT_DELETE_CONVERSATION:
                if (conversations.remove(in.optString("convId")) == null) {
                    reply = error(requestId, "Conversation not found");
                }
                reply.put("convId", in.optString("convId"));
                break;
            case END_CHAT:
            case AGENT_CONTINUE_CHATTING:
            case CHAT_SEND_TRANSCRIPT:
            case CHAT_USER_BEGIN_TYPING:
            case CHAT_USER_END_TYPING:
                if (!isParticipant(conv, user)) {
                    reply = error(requestId, "Not a participant");
                } else if (action == ChatAction.CHAT_SEND_TRANSCRIPT && !in.optString("email").contains("@")) {
                    reply = error(requestId, "Invalid email");
                } else if (action == ChatAction.END_CHAT || action == ChatAction.AGENT_CONTINUE_CHATTING) {
                    conv.ended = action == ChatAction.END_CHAT;
                }
                break;
            case CHAT_TRANSFER:
                if (!isParticipant(conv, user)) {
                    reply = error(requestId, "Not a participant");
                    break;
                }
                sendTo(in.getString("toUserId"), ChatAction.CHAT_TRANSFER_FROM_SERVER, json("convId", conv.id,
                        "customerId", in.opt("customerId"), "customerName", in.opt("customerName"), "channelType", conv.channelType));
                break;
            case CHAT_AGENT_RESPONSE:
            case CHAT_TRANSFER_RESPONSE:
                if (conv == null) {
                    reply = error(requestId, "Conversation not found").put("answer", in.getBoolean("answer"));
                    break;
                }
                if (in.getBoolean("answer")) {
                    addParticipant(conv, user, "admin");
                }
                reply.put("answer", in.getBoolean("answer")).put("convId", conv.id);
                if (action == ChatAction.CHAT_AGENT_RESPONSE) {
                    // The agent's other devices hear that the request was answered here.
                    JSONObject elsewhere = new JSONObject(reply.toString()).put("requestId", 0);
                    for (Session other : sessions) {
                        if (other != session && user.equals(other.userId)) {
                            other.send(action, elsewhere);
                        }
                    }
                }
                break;
            case CUSTOM_MESSAGE:
                if (sendTo(in.getString("toUser"), ChatAction.CUSTOM_MESSAGE_FROM_SERVER,
                        json("fromUser", user, "message", in.getJSONObject("message"))) == 0) {
                    reply.put("r", 2);
                }
                break;
            case CHAT_BLOCK_USER:
                if (!blocked.add(user + ">" + in.getString("userId"))) {
                    reply = error(requestId, "Already blocked");
                }
                break;
            case CALL_DTMF:
            case CALL_INFO:
            case HOLD:
            case CALL_STATE:
            case VIDEO_ROOM_CALL_STATE:
                Set<String> callUsers = calls.get(in.optString("callId"));
                if (callUsers == null || !callUsers.contains(user)) {
                    reply = error(requestId, "Call not found");
                }
                reply.put("callId", in.optString("callId"));
                break;
            default:
                reply = room(session, action, in, reply);
        }
        if (reply != null) {
            session.send(action, reply);
        }
    }

    // Video rooms: each holds its users' tracks, by user id.

    private JSONObject room(Session session, ChatAction action, JSONObject in, JSONObject reply) throws JSONException {
        String user = session.userId;
        String roomId = action == ChatAction.VIDEO_ENDPOINT_JOIN_ROOM ? in.optString("roomToken") : in.optString("roomId");
        Map<String, JSONObject> room = rooms.get(roomId);
        if (room == null && action == ChatAction.VIDEO_ENDPOINT_JOIN_ROOM && !roomId.isEmpty()) {
            room = new ConcurrentHashMap<>();
            rooms.put(roomId, room);
        }
        if (room == null || (action != ChatAction.VIDEO_ENDPOINT_JOIN_ROOM && !room.containsKey(user))) {
            return error(in.opt("requestId"), "Room not found").put("roomId", roomId);
        }
        switch (action) {
            case VIDEO_ENDPOINT_JOIN_ROOM:
                JSONArray participants = new JSONArray();
                for (Map.Entry<String, JSONObject> other : room.entrySet()) {
                    JSONArray tracks = new JSONArray();
                    for (java.util.Iterator<String> keys = other.getValue().keys(); keys.hasNext(); ) {
                        tracks.put(other.getValue().get(keys.next()));
                    }
                    participants.put(json("userId", other.getKey(), "tracks", tracks));
                }
                room.put(user, new JSONObject());
                sendToRoom(room, user, ChatAction.VIDEO_ROOM_JOINED_FROM_SERVER, json("roomId", roomId, "userId", user));
                return reply.put("roomId", roomId).put("recorded", false).put("participants", participants);
            case VIDEO_PUBLISH_TRACK:
                int n = ids.incrementAndGet();
                JSONObject track = json("serverId", "track-" + n, "audio", in.getBoolean("audio"), "video", in.getBoolean("video"),
                        "screen", in.getBoolean("screen"), "userPublish", user);
                room.get(user).put(track.getString("serverId"), track);
                session.send(action, reply.put("serverTrackId", track.get("serverId")).put("roomId", roomId).put("serverPcId", "pc-" + n));
                sendToRoom(room, user, ChatAction.VIDEO_TRACK_ADDED_FROM_SERVER, json("roomId", roomId, "track", track));
                return null;
            case VIDEO_SUBSCRIBE_TRACK:
            case VIDEO_UNSUBSCRIBE_TRACK:
            case VIDEO_UNPUBLISH_TRACK:
                String trackId = in.optString(action == ChatAction.VIDEO_SUBSCRIBE_TRACK ? "subscribeTrackId" : "serverTrackId");
                JSONObject owner = null;
                for (JSONObject tracks : room.values()) {
                    owner = tracks.has(trackId) ? tracks : owner;
                }
                if (owner == null || (action == ChatAction.VIDEO_UNPUBLISH_TRACK && owner != room.get(user))) {
                    return error(in.opt("requestId"), "Track not found");
                }
                if (action == ChatAction.VIDEO_UNPUBLISH_TRACK) {
                    sendToRoom(room, user, ChatAction.VIDEO_TRACK_REMOVED_FROM_SERVER, json("roomId", roomId, "track", owner.remove(trackId)));
                }
                return reply;
            case VIDEO_ROOM_SEND_MSG:
                sendToRoom(room, user, ChatAction.VIDEO_ROOM_MSG_FROM_SERVER, json("roomId", roomId, "msg", in.getJSONObject("msg"),
                        "fromUser", json("userId", user)));
                return reply;
            case VIDEO_LEFT_ROOM:
                room.remove(user);
                sendToRoom(room, user, ChatAction.VIDEO_ROOM_LEFT_FROM_SERVER, json("roomId", roomId, "userId", user));
                return reply.put("roomId", roomId);
            default:
                return error(in.opt("requestId"), "Not supported");
        }
    }

    private void sendToRoom(Map<String, JSONObject> room, String except, ChatAction action, JSONObject data) {
        for (String member : room.keySet()) {
            if (!member.equals(except)) {
                sendTo(member, action, data);
            }
        }
    }

    // Conversations and messages

    private JSONObject createConversation(String user, JSONObject in) throws JSONException {
        List<String> members = new ArrayList<>();
        members.add(user);
        JSONArray invited = in.getJSONArray("participants");
        for (int i = 0; i < invited.length(); i++) {
            if (!members.contains(invited.getString(i))) {
                members.add(invited.getString(i));
            }
        }
        boolean distinct = in.optBoolean("distinct");
        for (Conv existing : conversations.values()) {
            if (distinct && existing.distinct && existing.participants.keySet().equals(new HashSet<>(members))) {
                // The distinct conversation exists: r 2, described as the reply to an old request.
                JSONObject description = describe(existing);
                JSONObject last = description.getJSONObject("lastMsg");
                return json("r", 2, "requestId", in.opt("requestId"), "localDbId", in.opt("localDbId"), "group", existing.id,
                        "distinct", true, "isGroup", existing.group, "lastMsg", last.getJSONObject("content"),
                        "lastMsgId", last.get("id"), "seq", last.get("seq"), "lastMsgSender", last.get("user"),
                        "lastMsgSenderInfo", json("user", last.get("user"), "display_name", last.get("user")),
                        "info", json("lastUpdate", existing.lastUpdate, "creator", existing.creator, "created", existing.created,
                                "name", existing.name, "isGroup", existing.group, "participants", description.get("participants")));
            }
        }
        Conv conv = newConversation(user, members, in.optString("name"), in.optBoolean("isGroup"), distinct);
        JSONObject description = describe(conv);
        JSONObject last = description.getJSONObject("lastMsg");
        last.put("senderInfo", json("user", user));
        return json("r", 0, "requestId", in.opt("requestId"), "localDbId", in.opt("localDbId"), "convId", conv.id,
                "lastMsg", last, "participants", description.get("participants"), "lastUpdate", conv.lastUpdate,
                "isGroup", conv.group, "distinct", distinct, "lastMsgSender", user);
    }

    private Conv newConversation(String creator, List<String> members, String name, boolean group, boolean distinct) {
        Conv conv = new Conv();
        conv.id = "conv-" + ids.incrementAndGet();
        conv.creator = creator;
        conv.name = name;
        conv.group = group;
        conv.distinct = distinct;
        conv.created = System.currentTimeMillis();
        for (String member : members) {
            addParticipant(conv, member, member.equals(creator) ? "admin" : "member");
        }
        conversations.put(conv.id, conv);
        addMessage(conv, creator, 7, json("creator", creator, "groupName", name, "participants", new JSONArray(members)), null);
        return conv;
    }

    private void addParticipant(Conv conv, String userId, String role) {
        if (!conv.participants.containsKey(userId)) {
            conv.participants.put(userId, json("user", userId, "displayName", userId, "avatarUrl", "", "role", role,
                    "lastMsgSeqReceived", 0, "lastMsgSeqSeen", 0));
        }
    }

    private JSONObject addMessage(Conv conv, String user, int type, JSONObject content, String localDbId) {
        long seq = conv.messages.size() + 1;
        String id = conv.id + "-msg-" + seq;
        conv.lastUpdate = System.currentTimeMillis() + seq;
        JSONObject msg = json("convId", conv.id, "id", id, "localDbId", localDbId == null || localDbId.isEmpty() ? id : localDbId,
                "created", conv.lastUpdate, "user", user, "seq", seq, "type", type, "content", content,
                "senderInfo", json("display_name", user, "avatar_url", ""));
        conv.messages.add(msg);
        return msg;
    }

    /** @return the conversation as GET_CONVERSATION answers it. */
    private JSONObject describe(Conv conv) {
        JSONObject last = null;
        for (JSONObject m : conv.messages) {
            last = m.optBoolean("deleted") ? last : m;
        }
        return json("convId", conv.id, "name", conv.name, "isGroup", conv.group, "distinct", conv.distinct,
                "creator", conv.creator, "created", conv.created, "lastUpdate", conv.lastUpdate, "channelType", conv.channelType,
                "pinnedMsgId", conv.pinnedMsgId, "participants", new JSONArray(conv.participants.values()), "lastMsg", last);
    }

    /** @return up to count messages with a seq between seqFrom and seqTo, the newest ones for DESC, oldest first. */
    private JSONArray load(Conv conv, JSONObject in) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject m : conv.messages) {
            long seq = m.getLong("seq");
            if (seq > in.getLong("seqFrom") && seq < in.getLong("seqTo") && (in.optBoolean("includeDeleted") || !m.optBoolean("deleted"))) {
                found.add(m);
            }
        }
        int count = Math.min(in.getInt("count"), found.size());
        return new JSONArray("DESC".equals(in.optString("order")) ? found.subList(found.size() - count, found.size()) : found.subList(0, count));
    }

    private JSONObject message(Conv conv, String msgId) {
        for (JSONObject m : conv != null ? conv.messages : new ArrayList<JSONObject>()) {
            if (m.optString("id").equals(msgId)) {
                return m;
            }
        }
        return null;
    }

    private boolean isParticipant(Conv conv, String user) {
        return conv != null && conv.participants.containsKey(user);
    }

    private void sendToOthers(Conv conv, String except, ChatAction action, JSONObject data) {
        for (String member : conv.participants.keySet()) {
            if (!member.equals(except)) {
                sendTo(member, action, data);
            }
        }
    }

    /** @return how many of the user's sessions it was sent to. */
    public int sendTo(String userId, ChatAction action, JSONObject data) {
        int sent = 0;
        for (Session session : sessions) {
            if (userId.equals(session.userId)) {
                session.send(action, data);
                sent++;
            }
        }
        return sent;
    }

    private static JSONObject error(Object requestId, String message) {
        return json("r", 1, "requestId", requestId, "message", message);
    }

    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    // Uploads: POST /upload?name=N stores the body and answers its URL; GET /files/N serves it back.

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if ("POST".equals(exchange.getRequestMethod()) && path.equals("/upload")) {
            String name = ids.incrementAndGet() + "-" + exchange.getRequestURI().getQuery().replaceFirst("^name=", "");
            files.put(name, readAll(exchange.getRequestBody()));
            body = ("http://" + host + ":" + http.getAddress().getPort() + "/files/" + name).getBytes("UTF-8");
        } else {
            body = files.get(path.replaceFirst("^/files/", ""));
        }
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
