/*
 * Completes the sign-in that MilatroClient.connect starts, on the client's executor. A reply with
 * r = 0 stores the user id on the client and reports the connection as made; any other reply
 * reports a connection error.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;

import protocol.ApiRequest;

public class AuthenHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ApiRequest apiRequest) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                apiRequest.parse();
                // optInt with -1 makes a reply without r, or without data, count as a failure with
                // code -1.
                int r = apiRequest.data != null ? apiRequest.data.optInt("r", -1) : -1;
                if (r == 0) {
                    // userId is set before onConnectionConnected, so the listener can already read
                    // getUserId().
                    client.userId = apiRequest.data.optString("userId");
                    if (client.connectionListener != null) {
                        client.connectionListener.onConnectionConnected(client);
                    }
                } else {
                    String message = apiRequest.data != null ? apiRequest.data.optString("message", "Failed to authenticate") : "Failed to authenticate";
                    if (client.connectionListener != null) {
                        client.connectionListener.onConnectionError(client, new MilatroError(r, message));
                    }
                }
            }
        });
    }
}
