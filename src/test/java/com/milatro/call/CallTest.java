/*
 * Drives calls from the test server's side to callee "b" and checks how the client tracks, answers
 * and ends them. Classic calls arrive as MilatroCall through incomingCall, and invites arrive as
 * MilatroCall2 through incomingCall2. Both are ended by the server, and the test then waits for
 * the client's queued work to finish before checking that the call was removed.
 */
package com.milatro.call;

import com.milatro.Events;
import com.milatro.MilatroClient;
import com.milatro.ServerTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Incoming calls and call invites, as the server starts and ends them. */
public class CallTest extends ServerTest {
    /**
     * Connected as "b" before each test, so every call in these tests is incoming.
     */
    MilatroClient b;
    Events bEvents;

    @Before
    public void connectCallee() throws Exception {
        b = connect("b");
        bEvents = events.get(b);
    }

    @Test
    public void incomingCallEndedByServer() throws Exception {
        server.startCall("call-1", "a", "b", true);
        MilatroCall call = (MilatroCall) bEvents.await("incomingCall")[0];
        assertEquals("a", call.from);
        assertEquals(call, b.calls.get("call-1"));
        // The call listener is set only after the incoming call is seen, which must happen before
        // stopCall for the ENDED state to be recorded.
        call.setCallListener(bEvents);
        server.stopCall("call-1");
        assertEquals(MilatroCall.SignalingState.ENDED, bEvents.await("callState")[0]);
        assertEquals(487, call.statusCode);
        // The removal from b.calls may still sit on the client's executor, so that queued work is
        // drained before the map is checked.
        settle(b);
        assertFalse(b.calls.containsKey("call-1"));
    }

    @Test
    public void dtmfCallInfoAndHold() throws Exception {
        server.startCall("call-2", "a", "b", false);
        MilatroCall call = (MilatroCall) bEvents.await("incomingCall")[0];
        Events.Status dtmf = bEvents.status();
        call.sendDTMF("5", dtmf);
        bEvents.ok(dtmf);
        Events.Status info = bEvents.status();
        call.sendCallInfo(new JSONObject().put("note", "hi"), info);
        bEvents.ok(info);
        Events.Status hold = bEvents.status();
        call.hold(true, hold);
        bEvents.ok(hold);

        // Once the server forgets the call, the same DTMF and hold requests are expected to answer
        // with errors.
        server.calls.remove("call-2");
        Events.Status failed = bEvents.status();
        call.sendDTMF("5", failed);
        assertEquals(1, bEvents.error(failed).getCode());
        Events.Status failedHold = bEvents.status();
        call.hold(false, failedHold);
        assertEquals("Failed to hold/unhold the call.", bEvents.error(failedHold).getMessage());
    }

    @Test
    public void callInviteCancelled() throws Exception {
        String roomId = server.inviteCall("call-3", "a", "b", "{\"order\":7}");
        MilatroCall2 call = (MilatroCall2) bEvents.await("incomingCall2")[0];
        assertEquals("a", call.fromAlias);
        assertEquals("b", call.toAlias);
        assertEquals(roomId, call.roomToken);
        assertEquals("{\"order\":7}", call.customDataFromYourServer);
        assertEquals(call, b.calls2.get("call-3"));
        // A second invite with the same call id; the names check below expects it to add no event.
        server.inviteCall("call-3", "a", "b", "again");

        Events.Status state = bEvents.status();
        call.sendCallState(MilatroCall2.SignalingState.RINGING, state);
        bEvents.ok(state);
        // All earlier events were taken by await and ok, so an empty list means the repeated
        // invite produced nothing.
        assertEquals("the repeated invite is ignored", "[]", bEvents.names().toString());

        call.setCallListener(bEvents);
        server.endInvite("call-3", roomId, true);
        assertEquals(MilatroCall2.SignalingState.ENDED, bEvents.await("call2State")[0]);
        assertEquals(487, call.statusCode);
        // As with the classic call, drains the executor before checking that the invite was
        // dropped from calls2.
        settle(b);
        assertFalse(b.calls2.containsKey("call-3"));
    }
}
