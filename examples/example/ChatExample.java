/*
 * Runs the client from sign-in to a loaded message. Each asynchronous library call reports through
 * a listener that completes a CompletableFuture. The test blocks on get() before it takes the next
 * step, so the steps run strictly in order even though the callbacks arrive on each client's
 * executor thread. connect wires up the connection listener before it connects. Teardown closes
 * both clients and then stops the server.
 */
package example;

import com.milatro.MilatroClient;
import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StandInServer;

/**
 * The library in use, as an app would use it: two users connect to the stand-in server, alice
 * creates their conversation and sends a message, bob loads it. Robolectric stands in for the
 * device. Run it with: mvn -q test -Dtest=ChatExample
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer();
        // The token goes unchanged into the AUTHEN request; the user id printed in connect comes
        // from the server's reply, not from this string.
        MilatroClient alice = connect(server, "alice");
        MilatroClient bob = connect(server, "bob");

        final CompletableFuture<Conversation> created = new CompletableFuture<>();
        alice.createConversation(Arrays.asList(new User("bob")), "Lunch", false, true, new CallbackListener<Conversation>() {
            @Override
            public void onSuccess(Conversation conversation) {
                created.complete(conversation);
            }
        });
        // Blocks until the callback delivers the conversation; the id used for the message and for
        // bob's lookup is read from that object.
        Conversation conversation = created.get();
        System.out.println("alice created conversation " + conversation.getId() + " with bob");

        final CompletableFuture<Void> sent = new CompletableFuture<>();
        conversation.sendMessage(alice, new Message("Noon at the usual place?"), new StatusListener() {
            @Override
            public void onSuccess() {
                sent.complete(null);
            }
        });
        // Waiting here means the message has been sent before bob asks for the conversation, so
        // his load can include it.
        sent.get();
        System.out.println("alice sent a message");

        final CompletableFuture<Conversation> found = new CompletableFuture<>();
        // bob fetches his own copy by id instead of sharing alice's object, so his Conversation is
        // built with his user id as clientId and with his participant state.
        bob.getConversationFromServer(conversation.getId(), new CallbackListener<Conversation>() {
            @Override
            public void onSuccess(Conversation result) {
                found.complete(result);
            }
        });
        final CompletableFuture<List<Message>> loaded = new CompletableFuture<>();
        // found.get() waits for the GET_CONVERSATION reply before any messages are asked for.
        found.get().getLastMessages(bob, 1, new CallbackListener<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                loaded.complete(messages);
            }
        });
        for (Message message : loaded.get()) {
            System.out.println("bob loaded from " + message.getSenderId() + ": " + message.getText());
        }
        // Both connections are closed before the server stops.
        alice.disconnect();
        bob.disconnect();
        server.stop();
    }

    static MilatroClient connect(StandInServer server, String token) throws Exception {
        // Robolectric's application serves as the Context, which the client keeps for its
        // ConversationStore.
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        // host and port must be set before connect(), because the connect task reads them when it
        // runs on the executor.
        client.host = server.host;
        client.port = server.port();
        final CompletableFuture<MilatroClient> connected = new CompletableFuture<>();
        // The listener is set before connect() so the sign-in reply finds it; only the two
        // connection callbacks matter here, and the others are left empty.
        client.connectionListener = new MilatroConnectionListener() {
            @Override
            public void onConnectionConnected(MilatroClient client) {
                connected.complete(client);
            }

            @Override
            public void onConnectionError(MilatroClient client, MilatroError error) {
                // Turns a failed sign-in into an exception, so connected.get() throws an
                // ExecutionException and the test fails instead of waiting forever.
                connected.completeExceptionally(new IllegalStateException(error.getMessage()));
            }

            @Override
            public void onIncomingCall(MilatroCall call) {
            }

            @Override
            public void onIncomingCall2(MilatroCall2 call) {
            }

            @Override
            public void onCustomMessage(String from, JSONObject message) {
            }

            @Override
            public void onTopicMessage(String from, JSONObject message) {
            }
        };
        client.connect(token);
        // userId is already filled in here because AuthenHandler stores it before it calls
        // onConnectionConnected.
        System.out.println(connected.get().getUserId() + " connected");
        return client;
    }
}
