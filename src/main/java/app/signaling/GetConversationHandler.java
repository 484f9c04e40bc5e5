/*
 * Answers getConversationFromServer on the client's executor. It takes the callback registered
 * under the reply's requestId and, when r = 0, builds a Conversation from the reply. Participants
 * become User objects, and the conversation's state depends on whether this client's user is among
 * them. The last message's fields are copied when present. An error reply calls onError with the
 * server's message or a fixed fallback.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import protocol.ApiRequest;

public class GetConversationHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ApiRequest apiRequest) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                apiRequest.parse();
                try {
                    int r = apiRequest.data != null ? apiRequest.data.getInt("r") : -1;
                    int requestId = apiRequest.data != null ? apiRequest.data.getInt("requestId") : -1;
                    // Removed so the callback is answered only once.
                    CallbackListener<Conversation> listener = client.callbackListeners.remove(requestId);
                    if (listener == null) {
                        return;
                    }
                    if (r != 0) {
                        listener.onError(new MilatroError(r, apiRequest.data.optString("message", "Failed to get the conversation")));
                        return;
                    }
                    JSONObject data = apiRequest.data;
                    Conversation conv = new Conversation();
                    // convId is required: getString throws when it is absent, which lands in the
                    // catch below without calling the callback.
                    conv.id = data.getString("convId");
                    conv.clientId = client.getUserId();
                    conv.name = data.optString("name");
                    conv.group = data.optBoolean("isGroup");
                    conv.distinct = data.optBoolean("distinct");
                    conv.creator = data.optString("creator");
                    conv.createAt = data.optLong("created");
                    conv.updateAt = data.optLong("lastUpdate");
                    conv.pinnedMsgId = data.optString("pinnedMsgId");
                    conv.channelType = Conversation.ChannelType.getType(data.optInt("channelType"));
                    // Only NORMAL channels map to DEFAULT; every other channel type maps to
                    // SUPPORT.
                    conv.type = conv.channelType == Conversation.ChannelType.NORMAL ? Conversation.Type.DEFAULT : Conversation.Type.SUPPORT;
                    // Starts as LEFT and turns DEFAULT only if the loop finds this client's user
                    // among the participants; with no participants array it stays LEFT.
                    conv.state = Conversation.State.LEFT;
                    conv.participants = new ArrayList<>();
                    JSONArray participants = data.optJSONArray("participants");
                    for (int i = 0; participants != null && i < participants.length(); i++) {
                        JSONObject participant = participants.getJSONObject(i);
                        User user = new User(participant.optString("user"));
                        user.setName(participant.optString("displayName"));
                        user.setAvatarUrl(participant.optString("avatarUrl"));
                        user.setRole(User.Role.getRole(participant.optString("role")));
                        conv.participants.add(user);
                        // When this client has no user id yet, equals gets null and the state
                        // stays LEFT.
                        if (user.getUserId().equals(client.getUserId())) {
                            conv.state = Conversation.State.DEFAULT;
                        }
                    }
                    JSONObject lastMsg = data.optJSONObject("lastMsg");
                    if (lastMsg != null) {
                        conv.lastMsgId = lastMsg.optString("id");
                        conv.lastMsgSeqReceived = lastMsg.optLong("seq");
                        conv.lastMsgType = Message.Type.getType(lastMsg.optInt("type"));
                        conv.lastMsgSender = lastMsg.optString("user");
                        conv.lastTimeNewMsg = lastMsg.optLong("created");
                        JSONObject content = lastMsg.optJSONObject("content");
                        // lastMsg keeps the whole content object as JSON text, while text keeps
                        // only its content field; without a content object both are empty.
                        conv.lastMsg = content != null ? content.toString() : "";
                        conv.text = content != null ? content.optString("content") : "";
                    }
                    listener.onSuccess(conv);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
