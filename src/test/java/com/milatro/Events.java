/*
 * Records every callback that a test client's listeners receive, so a test thread can wait for
 * them. Each event is an Object array whose first element is a name and whose other elements are
 * the callback's arguments, and it is appended under this object's monitor. await and answer scan
 * that list, remove the first match they find, and otherwise wait in 100 ms steps for up to ten
 * seconds before failing the test. Status and Callback are inner listeners that record themselves
 * with their answer, so ok and error can find the reply meant for one particular request.
 */
package com.milatro;

import com.milatro.call.MilatroCall;
import com.milatro.call.MilatroCall2;
import com.milatro.exception.MilatroError;
import com.milatro.listener.MilatroConnectionListener;
import com.milatro.listener.MilatroRoomListener;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.ChatRequest;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;
import com.milatro.messaging.listeners.LiveChatEventListener;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.RemoteParticipant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import static org.junit.Assert.fail;

/** Records what each listener of a client hears, for a test to wait for. */
public class Events implements MilatroConnectionListener, ChangeEventListener, LiveChatEventListener, MilatroRoomListener,
        MilatroCall.MilatroCallListener, MilatroCall2.MilatroCallListener {
    /**
     * Shared between the client's callback threads and the test thread; element 0 of each entry is
     * the event name, and the synchronized methods below guard every read and write.
     */
    public final List<Object[]> events = new ArrayList<>();

    public synchronized void add(Object... event) {
        events.add(event);
        // Wakes any thread blocked in await or answer so that it scans the list again.
        notifyAll();
    }

    /** @return the first event of that name not taken yet: its arguments after the name. */
    public synchronized Object[] await(String name) throws InterruptedException {
        // The deadline is ten seconds from the first call, and it does not restart when an
        // unrelated event arrives.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Object[] event : events) {
                if (event[0].equals(name)) {
                    // The loop returns straight after this removal, so the for-each never advances
                    // over the changed list.
                    events.remove(event);
                    // Drops the name, so for add("callState", ENDED) the caller gets the
                    // one-element array holding ENDED.
                    return Arrays.copyOfRange(event, 1, event.length);
                }
            }
            // Releases the monitor while waiting, which lets add run and wake this loop early.
            wait(100);
        }
        // fail throws AssertionError, so the return below exists only to satisfy the compiler.
        fail("no " + name + " among " + names());
        return null;
    }

    /** @return the object of the first change of that type not taken yet. */
    public Object awaitChange(MilatroChange.Type type) throws InterruptedException {
        // onChangeEvent records each change under its enum constant's name, so this matches it,
        // and element 0 is the change's object.
        return await(type.name())[0];
    }

    public synchronized List<String> names() {
        List<String> names = new ArrayList<>();
        for (Object[] event : events) {
            // String.valueOf keeps the failure message readable even when an event name is null.
            names.add(String.valueOf(event[0]));
        }
        return names;
    }

    public Status status() {
        return new Status();
    }

    public <T> Callback<T> callback() {
        return new Callback<>();
    }

    /** A StatusListener whose answer is the event "ok" or "error". */
    public class Status extends StatusListener {
        @Override
        public void onSuccess() {
            // Passing this as the second element lets answer match the reply to this very listener
            // by identity.
            add("ok", this);
        }

        @Override
        public void onError(MilatroError error) {
            add("error", this, error);
        }
    }

    /** A CallbackListener whose answer is the event "ok" or "error". */
    public class Callback<T> extends CallbackListener<T> {
        @Override
        public void onSuccess(T result) {
            // Unlike Status, a success here carries the result as a third element, which ok
            // returns.
            add("ok", this, result);
        }

        @Override
        public void onError(MilatroError error) {
            add("error", this, error);
        }
    }

    /** Waits for the listener's answer: @return the callback's result, failing on an error. */
    public Object ok(Object listener) throws InterruptedException {
        // A plain Status success has only two elements, so ok then returns null; an error always
        // has the MilatroError at index 2.
        Object[] answer = answer(listener);
        if (!answer[0].equals("ok")) {
            MilatroError error = (MilatroError) answer[2];
            fail("error " + error.getCode() + " " + error.getMessage());
        }
        return answer.length > 2 ? answer[2] : null;
    }

    /** Waits for the listener's answer: @return its error, failing on a success. */
    public MilatroError error(Object listener) throws InterruptedException {
        Object[] answer = answer(listener);
        if (!answer[0].equals("error")) {
            fail("no error");
        }
        return (MilatroError) answer[2];
    }

    private synchronized Object[] answer(Object listener) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            for (Object[] event : events) {
                // Identity (==) and not equals is used, so two listeners that are equal still get
                // separate answers; length-1 events such as a name alone are skipped.
                if (event.length > 1 && event[1] == listener && (event[0].equals("ok") || event[0].equals("error"))) {
                    events.remove(event);
                    // The whole array is returned, with the name still at index 0 and the listener
                    // at index 1, which is unlike await.
                    return event;
                }
            }
            wait(100);
        }
        fail("no answer among " + names());
        return null;
    }

    @Override
    public void onConnectionConnected(MilatroClient client) {
        add("connected", client);
    }

    @Override
    public void onConnectionError(MilatroClient client, MilatroError error) {
        // The client is not recorded, so element 0 of this event is the error itself.
        add("connectionError", error);
    }

    @Override
    public void onIncomingCall(MilatroCall call) {
        add("incomingCall", call);
    }

    @Override
    public void onIncomingCall2(MilatroCall2 call) {
        add("incomingCall2", call);
    }

    @Override
    public void onCustomMessage(String from, JSONObject message) {
        add("customMessage", from, message);
    }

    @Override
    public void onTopicMessage(String from, JSONObject message) {
        add("topicMessage", from, message);
    }

    @Override
    public void onChangeEvent(MilatroChange change) {
        // The name comes from the change type, so it can be awaited by the constant's name through
        // awaitChange.
        add(change.getChangeType().name(), change.getObject());
    }

    @Override
    public void onReceiveChatRequest(ChatRequest request) {
        add("chatRequest", request);
    }

    @Override
    public void onHandleOnAnotherDevice(ChatRequest request, ChatRequest.State state) {
        add("anotherDevice", request, state);
    }

    @Override
    public void onConnected(MilatroRoom room) {
        add("roomConnected", room);
    }

    @Override
    public void onDisconnected(MilatroRoom room) {
        add("roomDisconnected", room);
    }

    @Override
    public void onParticipantConnected(MilatroRoom room, RemoteParticipant participant) {
        add("participantConnected", participant);
    }

    @Override
    public void onParticipantDisconnected(MilatroRoom room, RemoteParticipant participant) {
        add("participantDisconnected", participant);
    }

    @Override
    public void onVideoTrackAdded(MilatroRoom room, MilatroVideoTrack track) {
        add("trackAdded", track);
    }

    @Override
    public void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack track) {
        add("trackRemoved", track);
    }

    @Override
    public void onMessage(MilatroRoom room, JSONObject msg, RemoteParticipant from) {
        add("roomMessage", msg, from);
    }

    @Override
    public void onSignalingStateChange(MilatroCall call, MilatroCall.SignalingState state, String reason, int sipCode, String sipReason) {
        // Only the new state is kept; the reason and SIP code and text are dropped.
        add("callState", state);
    }

    @Override
    public void onSignalingStateChange(MilatroCall2 call, MilatroCall2.SignalingState state, String reason, int sipCode, String sipReason) {
        add("call2State", state);
    }
}
