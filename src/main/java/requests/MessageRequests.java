/*
 * Builds chat requests as JSON ApiRequests and sends them over the client's connection. Each
 * request carries the caller's requestId so that the reply, or a failure, can be matched to its
 * waiting listener. Every builder here ends in send, which hands the request to
 * ListenerRegistry.fail with "Not connected" instead of throwing when the client has no
 * connection. Field names such as convId, seq and localDbId are the keys the server reads, so they
 * must not change.
 */
package requests;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;

import network.ChatConnection;

import org.json.JSONException;
import org.json.JSONObject;

import protocol.ApiRequest;
import protocol.ChatAction;

/** Builds and sends the chat requests that several classes make. */
public class MessageRequests {

    /**
     * The message body always holds the text and metadata, plus at most one object chosen by the
     * message type; localDbId carries the local id so the server's reply can be tied back to the
     * stored row.
     */
    public static void sendMessage(MilatroClient client, int requestId, Message message) {
        ApiRequest request = new ApiRequest(ChatAction.CHAT_MESSAGE);
        request.put("requestId", requestId);
        request.put("convId", message.getConversationId());
        request.put("localDbId", message.getLocalId());
        request.put("type", message.getType().getValue());
        JSONObject content = new JSONObject();
        try {
            content.put("content", message.getText());
            content.put("metadata", message.getCustomData());
            // The media object is filled for every type, but it is attached only for PHOTO, VIDEO,
            // AUDIO and FILE, each under its own key with the same fields.
            JSONObject media = new JSONObject();
            media.put("filePath", message.getFileUrl());
            media.put("thumbnail", message.getThumbnailUrl());
            media.put("ratio", message.getImageRatio());
            media.put("duration", message.getDuration());
            media.put("filename", message.getFileName());
            media.put("length", message.getFileLength());
            switch (message.getType()) {
                case PHOTO:
                    content.put("photo", media);
                    break;
                case VIDEO:
                    content.put("video", media);
                    break;
                case AUDIO:
                    content.put("audio", media);
                    break;
                case FILE:
                    content.put("file", media);
                    break;
                case LOCATION:
                    // A location sends only latitude and longitude, as lat and lon.
                    content.put("location", new JSONObject().put("lat", message.getLatitude()).put("lon", message.getLongitude()));
                    break;
                case CONTACT:
                    content.put("contact", new JSONObject().put("vcard", message.getContact()));
                    break;
                case STICKER:
                    content.put("sticker", new JSONObject().put("category", message.getStickerCategory()).put("name", message.getStickerName()));
                    break;
                // Any other type sends only the content and metadata.
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        request.put("message", content);
        send(client, request);
    }

    public static void sendMessageReport(MilatroClient client, int requestId, Message message, int status) {
        ApiRequest request = new ApiRequest(ChatAction.CHAT_MESSAGE_REPORT);
        request.put("requestId", requestId);
        request.put("convId", message.getConversationId());
        // The status is reported against the message's sequence in the conversation, not its id.
        request.put("seq", message.getSequence());
        request.put("status", status);
        send(client, request);
    }

    /**
     * Unlike the other builders, this one takes requestId before client, so callers must keep that
     * order; the range, count and order are passed to the server as given.
     */
    public static void getMessages(int requestId, MilatroClient client, String convId, long seqFrom, long seqTo, int count,
                                   String order, int includeFile, int includeInternal, boolean includeDeleted) {
        ApiRequest request = new ApiRequest(ChatAction.CHAT_MESSAGE_LOAD);
        request.put("requestId", requestId);
        request.put("convId", convId);
        request.put("seqFrom", seqFrom);
        request.put("seqTo", seqTo);
        request.put("count", count);
        request.put("order", order);
        request.put("includeFile", includeFile);
        request.put("includeInternal", includeInternal);
        request.put("includeDeleted", includeDeleted);
        send(client, request);
    }

    public static void setRole(MilatroClient client, int requestId, String convId, String userId, User.Role role) {
        ApiRequest request = new ApiRequest(ChatAction.CHAT_SET_ROLE);
        request.put("requestId", requestId);
        request.put("convId", convId);
        request.put("userId", userId);
        // The role goes as its string value, "admin" or "member".
        request.put("role", role.getValue());
        send(client, request);
    }

    public static void sendAnswer(MilatroClient client, int requestId, String convId, boolean answer, short channelType) {
        ApiRequest request = new ApiRequest(ChatAction.CHAT_AGENT_RESPONSE);
        request.put("requestId", requestId);
        request.put("convId", convId);
        request.put("answer", answer);
        // channelType is sent as a plain JSON number.
        request.put("channelType", channelType);
        send(client, request);
    }

    public static void sendTransferAnswer(MilatroClient client, int requestId, String convId, boolean answer) {
        ApiRequest request = new ApiRequest(ChatAction.CHAT_TRANSFER_RESPONSE);
        request.put("requestId", requestId);
        request.put("convId", convId);
        request.put("answer", answer);
        send(client, request);
    }

    public static void send(MilatroClient client, ApiRequest request) {
        // The connection is read once into a local, so the null check and the send use the same
        // reference.
        ChatConnection connection = client.connection;
        if (connection != null) {
            connection.send(request);
        } else {
            ListenerRegistry.fail(client, request, "Not connected");
        }
    }
}
