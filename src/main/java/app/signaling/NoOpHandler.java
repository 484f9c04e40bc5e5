package app.signaling;

import com.milatro.MilatroClient;

public class NoOpHandler extends MessageHandler {

    @Override
    public void handle(MilatroClient client, SocketResponses.SocketPayload message) {
        // no-op
    }
}
