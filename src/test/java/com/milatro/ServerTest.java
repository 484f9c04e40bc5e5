package com.milatro;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import stub.StandInServer;

/** Starts the stand-in server for each test and connects the clients that a test asks for. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    public StandInServer server;
    public final Map<MilatroClient, Events> events = new HashMap<>();

    @Before
    public void startServer() throws Exception {
        server = new StandInServer();
    }

    @After
    public void stopServer() throws Exception {
        for (MilatroClient client : events.keySet()) {
            client.disconnect();
        }
        server.stop();
    }

    /** @return a client pointed at the stand-in, whose listeners record into events.get(client). */
    public MilatroClient client() {
        MilatroClient client = new MilatroClient(RuntimeEnvironment.getApplication());
        client.host = server.host;
        client.port = server.port();
        client.uploadUrl = server.uploadUrl();
        Events recorder = new Events();
        client.connectionListener = recorder;
        client.changeEventListener = recorder;
        client.liveChatListener = recorder;
        events.put(client, recorder);
        return client;
    }

    /** Waits until the client has done the work that its handlers queued so far. */
    public void settle(MilatroClient client) throws Exception {
        client.executor.submit(new Runnable() {
            @Override
            public void run() {
            }
        }).get();
    }

    /** @return a client connected as the user. */
    public MilatroClient connect(String userId) throws InterruptedException {
        MilatroClient client = client();
        client.connect(userId);
        events.get(client).await("connected");
        return client;
    }
}
