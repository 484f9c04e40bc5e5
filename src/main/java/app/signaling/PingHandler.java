/*
 * Answers a server ping with a new PING request on the caller's thread, without parsing the
 * incoming one; when client.connection is null the answer is skipped.
 */
package app.signaling;

import com.milatro.MilatroClient;

import network.ChatConnection;
import protocol.ApiRequest;
import protocol.ChatAction;

public class PingHandler extends MessageHandler {

    @Override
    public void handle(MilatroClient client, final ApiRequest apiRequest) {
        ApiRequest res = new ApiRequest(ChatAction.PING);
        ChatConnection chatConnection = client.connection;
        if (chatConnection != null) {
            chatConnection.send(res);
        }
    }
}
