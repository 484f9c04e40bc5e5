/*
 * Accepts any signaling message and ignores it without parsing.
 */
package app.signaling;

import com.milatro.MilatroClient;

import protocol.ApiRequest;

public class NoOpHandler extends MessageHandler {

    @Override
    public void handle(MilatroClient client, ApiRequest message) {
        // no-op
    }
}
