/*
 * Parses a call status payload on the client's executor and reads its r code and callId; a JSON
 * error is printed and dropped.
 */
package app.signaling;

import com.milatro.MilatroClient;

import protocol.ApiRequest;

import org.json.JSONException;

public class CallStatusHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ApiRequest payload) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                payload.parse();
                try {
                    // A missing data object gives r of -1 and a null callId rather than an
                    // exception.
                    int r = payload.data != null ? payload.data.getInt("r") : -1;
                    String callId = payload.data != null ? payload.data.getString("callId") : null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
