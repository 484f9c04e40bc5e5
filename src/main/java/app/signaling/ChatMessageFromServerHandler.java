/*
 * Builds a received Message from a server push on the client's executor. It maps the top-level
 * fields, marks the message as RECEIVE and DELIVERED for this client, and adds sender info and
 * content when those objects are present. For media it copies the file details from a nested
 * object. The message is inserted into the ConversationStore before the change listener hears of
 * it.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;

import java.util.Locale;

import org.json.JSONObject;

import protocol.ApiRequest;
import storage.ConversationStore;

/** A message of another participant, as it arrives: stored, and told to the change listener. */
public class ChatMessageFromServerHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ApiRequest apiRequest) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                apiRequest.parse();
                JSONObject data = apiRequest.data;
                if (data == null) {
                    return;
                }
                Message message = new Message();
                // Missing fields become empty strings or 0 through optString, optLong and optInt,
                // not null, and raise no exception.
                message.conversationId = data.optString("convId");
                message.messageId = data.optString("id");
                message.localId = data.optString("localDbId");
                message.setCreatedAt(data.optLong("created"));
                message.senderId = data.optString("user");
                message.sequence = data.optLong("seq");
                message.type = Message.Type.getType(data.optInt("type"));
                // clientId records the receiving user; the sender stays in senderId.
                message.clientId = client.getUserId();
                message.msgType = Message.MsgType.RECEIVE;
                message.setState(Message.State.DELIVERED);
                JSONObject senderInfo = data.optJSONObject("senderInfo");
                if (senderInfo != null) {
                    message.senderName = senderInfo.optString("display_name");
                    message.senderAvatar = senderInfo.optString("avatar_url");
                }
                JSONObject content = data.optJSONObject("content");
                if (content != null) {
                    message.text = content.optString("content");
                    message.setCustomData(content.optJSONObject("metadata"));
                    // A media message holds its file under its type's name: photo, video, audio or file.
                    JSONObject media = content.optJSONObject(message.getType().name().toLowerCase(Locale.ROOT));
                    // The type name is lowercased with Locale.ROOT so the key does not depend on
                    // the device locale; in a Turkish locale, for example, "FILE".toLowerCase()
                    // would not give "file".
                    if (media != null) {
                        message.setFileUrl(media.optString("filePath"));
                        message.setThumbnailUrl(media.optString("thumbnail"));
                        // ratio falls back to 0 when it is absent, and the double is narrowed to
                        // float.
                        message.setImageRatio((float) media.optDouble("ratio", 0));
                        message.setDuration(media.optInt("duration"));
                        message.setFileName(media.optString("filename"));
                        message.setFileLength(media.optLong("length"));
                    }
                }
                // The message is stored first, so the INSERT change refers to a message that the
                // store already holds.
                ConversationStore.getInstance(client.context).insertMessage(message);
                if (client.changeEventListener != null) {
                    client.changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, message));
                }
            }
        });
    }
}
