/*
 * Checks that connecting to the test server succeeds for a named user and that an empty user id is
 * refused with error code 1 and no user set.
 */
package com.milatro;

import com.milatro.exception.MilatroError;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class StartTest extends ServerTest {

    @Test
    public void connectsWithTokenAsUser() throws Exception {
        MilatroClient client = client();
        client.connect("alice");
        // await drops the event name, so element 0 is the client that onConnectionConnected
        // reported.
        assertEquals(client, events.get(client).await("connected")[0]);
        assertEquals("alice", client.getUserId());
    }

    @Test
    public void emptyTokenIsRefused() throws Exception {
        MilatroClient client = client();
        client.connect("");
        // onConnectionError records only the error, so element 0 is the MilatroError.
        MilatroError error = (MilatroError) events.get(client).await("connectionError")[0];
        assertEquals(1, error.getCode());
        assertNull(client.getUserId());
    }
}
