/*
 * Records a transferred live chat as a ChatRequest of type TRANSFER, keyed by conversation id in
 * client.chatRequests, then hands it to the live chat listener on the client's executor.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.messaging.ChatRequest;

import protocol.ApiRequest;

/** A live chat that another agent transfers to this one. */
public class ChatTransferFromServerHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ApiRequest apiRequest) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                apiRequest.parse();
                if (apiRequest.data == null) {
                    return;
                }
                ChatRequest chatRequest = new ChatRequest();
                chatRequest.requestType = ChatRequest.RequestType.TRANSFER;
                chatRequest.convId = apiRequest.data.optString("convId");
                chatRequest.customerId = apiRequest.data.optString("customerId");
                chatRequest.name = apiRequest.data.optString("customerName");
                // userId is this agent, the one who receives the transfer; the customer is kept in
                // customerId and name.
                chatRequest.userId = client.getUserId();
                chatRequest.channelType = ChatRequest.ChannelType.getType(apiRequest.getValue("channelType"));
                // Keyed by convId, so TimeoutRouteToAgentHandler can mark this same request as
                // timed out; a second transfer of the same conversation replaces the first.
                client.chatRequests.put(chatRequest.convId, chatRequest);
                if (client.liveChatListener != null) {
                    client.liveChatListener.onReceiveChatRequest(chatRequest);
                }
            }
        });
    }
}
