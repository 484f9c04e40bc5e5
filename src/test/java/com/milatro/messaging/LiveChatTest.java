/*
 * Tests the agent side of live chat against the test server. route asks the server to route a
 * customer, and the agent's recorder yields the resulting ChatRequest, which the tests answer with
 * accept or reject. Other tests cover the same request on a second device of the agent, a request
 * that times out, and transfer to another agent. The last test covers custom and topic messages,
 * blocking, and the reply to the server's ping. Outcomes are read from the callbacks and from
 * named recorder events such as chatRequest and anotherDevice.
 */
package com.milatro.messaging;

import com.milatro.Events;
import com.milatro.MilatroClient;
import com.milatro.ServerTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import storage.ConversationStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Live chat requests, custom and topic messages, blocking and the server's PING. */
public class LiveChatTest extends ServerTest {
    MilatroClient agent;
    Events agentEvents;

    @Before
    public void connectAgent() throws Exception {
        agent = connect("agent");
        agentEvents = events.get(agent);
    }

    /**
     * Returns the ChatRequest carried as the first argument of the next chatRequest event on
     * recorder.
     */
    ChatRequest route(Events recorder) throws InterruptedException {
        server.routeToAgent("agent", "customer", "Carol", 3);
        return (ChatRequest) recorder.await("chatRequest")[0];
    }

    @Test
    public void acceptRoutedChat() throws Exception {
        ChatRequest request = route(agentEvents);
        assertEquals("customer", request.getCustomerId());
        assertEquals("Carol", request.getName());
        assertEquals(ChatRequest.ChannelType.ZALO, request.getChannelType());
        Events.Callback<Conversation> callback = agentEvents.callback();
        request.accept(agent, callback);
        Conversation conversation = (Conversation) agentEvents.ok(callback);
        assertEquals(request.getConvId(), conversation.getId());
        assertEquals(2, conversation.getParticipants().size());
        assertEquals(Conversation.ChannelType.ZALO, conversation.getChannelType());
    }

    @Test
    public void answersTheServerRefuses() throws Exception {
        // A request built by hand for a conversation the server doesn't know. accept gets
        // "Conversation not found", and reject, typed TRANSFER, gets code 1.
        ChatRequest unknown = new ChatRequest();
        unknown.convId = "gone";
        unknown.channelType = ChatRequest.ChannelType.SUPPORT;
        Events.Callback<Conversation> accept = agentEvents.callback();
        unknown.accept(agent, accept);
        assertEquals("Conversation not found", agentEvents.error(accept).getMessage());
        unknown.requestType = ChatRequest.RequestType.TRANSFER;
        Events.Status reject = agentEvents.status();
        unknown.reject(agent, reject);
        assertEquals(1, agentEvents.error(reject).getCode());
    }

    @Test
    public void answeredOnAnotherDevice() throws Exception {
        // A second connection of the same user receives the same request. Answering on one device
        // gives the other an anotherDevice event whose second argument is the new state.
        MilatroClient otherDevice = connect("agent");
        Events otherEvents = events.get(otherDevice);
        ChatRequest request = route(agentEvents);
        otherEvents.await("chatRequest");
        Events.Status status = agentEvents.status();
        request.reject(agent, status);
        agentEvents.ok(status);
        assertEquals(ChatRequest.State.REJECTED, otherEvents.await("anotherDevice")[1]);

        ChatRequest second = route(agentEvents);
        otherEvents.await("chatRequest");
        // The callback is never awaited; only the other device's event is checked.
        second.accept(agent, agentEvents.<Conversation>callback());
        assertEquals(ChatRequest.State.ACCEPTED, otherEvents.await("anotherDevice")[1]);
    }

    @Test
    public void timedOutRequestCanNotBeAnswered() throws Exception {
        ChatRequest request = route(agentEvents);
        server.timeoutRouteToAgent("agent", request.getConvId());
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s until the client marks the request timed out. After that, accept
        // fails with "Request timeout" and reject fails with -3.
        while (!request.timedOut && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Events.Callback<Conversation> accept = agentEvents.callback();
        request.accept(agent, accept);
        assertEquals("Request timeout", agentEvents.error(accept).getMessage());
        Events.Status reject = agentEvents.status();
        request.reject(agent, reject);
        assertEquals(-3, agentEvents.error(reject).getCode());
    }

    @Test
    public void acceptTransferStoresConversation() throws Exception {
        ChatRequest routed = route(agentEvents);
        Events.Callback<Conversation> accepted = agentEvents.callback();
        routed.accept(agent, accepted);
        Conversation conversation = (Conversation) agentEvents.ok(accepted);
        // Sets the channel type to LIVECHAT directly before the transfer. ChatTest shows the same
        // call failing with -1 on a conversation left as created.
        conversation.channelType = Conversation.ChannelType.LIVECHAT;

        MilatroClient other = connect("other");
        Events otherEvents = events.get(other);
        Events.Status transfer = agentEvents.status();
        conversation.transferTo(agent, "other", "customer", "Carol", transfer);
        agentEvents.ok(transfer);
        ChatRequest request = (ChatRequest) otherEvents.await("chatRequest")[0];
        assertEquals(ChatRequest.RequestType.TRANSFER, request.getRequestType());
        Events.Callback<Conversation> callback = otherEvents.callback();
        request.accept(other, callback);
        assertEquals(request.getConvId(), ((Conversation) otherEvents.ok(callback)).getId());
        // Accepting the TRANSFER request also raises an INSERT for the conversation on "other" and
        // stores it under that user.
        assertEquals(request.getConvId(), ((Conversation) otherEvents.awaitChange(MilatroChange.Type.INSERT)).getId());
        assertNotNull(ConversationStore.getInstance(RuntimeEnvironment.getApplication()).getConversation(request.getConvId(), "other"));
    }

    @Test
    public void customAndTopicMessagesBlockAndPing() throws Exception {
        MilatroClient b = connect("b");
        Events bEvents = events.get(b);
        Events.Status sent = agentEvents.status();
        // The recipient's customMessage event carries the sender id and the JSON. Sending to an
        // unconnected user fails with code 2.
        agent.sendCustomMessage("b", new JSONObject().put("kind", "wave"), sent);
        agentEvents.ok(sent);
        Object[] custom = bEvents.await("customMessage");
        assertEquals("agent", custom[0]);
        assertEquals("wave", ((JSONObject) custom[1]).getString("kind"));
        Events.Status offline = agentEvents.status();
        agent.sendCustomMessage("nobody", new JSONObject(), offline);
        assertEquals(2, agentEvents.error(offline).getCode());

        server.sendTopicMessage("b", "news", new JSONObject().put("title", "hello"));
        assertEquals("news", bEvents.await("topicMessage")[0]);

        Events.Status block = agentEvents.status();
        agent.blockUser("b", block);
        agentEvents.ok(block);
        Events.Status again = agentEvents.status();
        // Blocking the same user a second time fails.
        agent.blockUser("b", again);
        assertEquals("Fail to block", agentEvents.error(again).getMessage());

        server.ping("b");
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to 5 s for the server to count a ping reply, then requires exactly one.
        while (server.pingsReceived.get() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(server.pingsReceived.get() == 1);
    }
}
