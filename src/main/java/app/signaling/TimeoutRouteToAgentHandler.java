package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;

import protocol.ApiRequest;

/** The customer's request was not answered in time: it can no longer be accepted or rejected. */
public class TimeoutRouteToAgentHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ApiRequest apiRequest) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                apiRequest.parse();
                String convId = apiRequest.data != null ? apiRequest.data.optString("convId") : null;
                ChatRequest chatRequest = client.chatRequests.get(convId);
                if (chatRequest != null) {
                    chatRequest.timedOut = true;
                }
            }
        });
    }
}
