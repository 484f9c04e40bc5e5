package app.signaling;

import com.milatro.MilatroClient;

import connection.ChatConnection;
import protocol.ApiRequest;
import protocol.ChatAction;

public class PingHandler extends MessageHandler {

    @Override
    public void handle(MilatroClient client, final ApiRequest apiRequest) {
        ApiRequest res = new ApiRequest(ChatAction.PING);
        ChatConnection chatConnection = client.f_3;
        if (chatConnection != null) {
            chatConnection.send(res);
        }
    }
}
