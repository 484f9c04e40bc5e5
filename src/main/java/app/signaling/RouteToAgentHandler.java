/*
 * Records a conversation routed to this agent and announces it. On the client's executor the reply
 * fields become a ChatRequest, which is stored in client.chatRequests under its convId and then
 * passed to the live chat listener.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.listeners.LiveChatEventListener;

import protocol.ApiRequest;

public class RouteToAgentHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ApiRequest apiRequest) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                apiRequest.parse();
                // optString without a default gives an empty string for a missing key, and a null
                // data keeps the empty defaults, so no field here throws and no try block is
                // needed.
                String convId = "";
                if (apiRequest.data != null) {
                    convId = apiRequest.data.optString("convId");
                }
                String accountId = "";
                if (apiRequest.data != null) {
                    accountId = apiRequest.data.optString("customerId");
                }
                String accountName = "";
                if (apiRequest.data != null) {
                    accountName = apiRequest.data.optString("customerName");
                }
                ChatRequest.ChannelType channelType = ChatRequest.ChannelType.getType(apiRequest.getValue("channelType"));
                ChatRequest chatRequest = new ChatRequest();
                chatRequest.convId = convId;
                chatRequest.customerId = accountId;
                // userId is the local client's own id, while customerId comes from the message.
                chatRequest.userId = client.getUserId();
                chatRequest.name = accountName;
                chatRequest.channelType = channelType;
                client.chatRequests.put(convId, chatRequest);
                LiveChatEventListener liveChatListener = client.liveChatListener;
                if (liveChatListener != null) {
                    liveChatListener.onReceiveChatRequest(chatRequest);
                }
            }
        });
    }

}
