/*
 * Tests video rooms between a and b. Before each test, both users connect and a joins room-1,
 * waiting for roomConnected. Each test then publishes a's track, joins b or leaves, and compares
 * the events each recorder gets against the room's state. Those events include
 * participantConnected, trackAdded, trackRemoved, roomMessage and roomDisconnected. The compared
 * state is the client's rooms map, the remote participants and their track maps.
 */
package com.milatro.video;

import android.content.Intent;

import com.milatro.Events;
import com.milatro.MilatroClient;
import com.milatro.ServerTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.webrtc.ScreenCapturerAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Video rooms between users a and b. */
public class RoomTest extends ServerTest {
    MilatroClient a;
    MilatroClient b;
    Events aEvents;
    Events bEvents;
    MilatroRoom aRoom;

    @Before
    public void joinA() throws Exception {
        a = connect("a");
        b = connect("b");
        aEvents = events.get(a);
        bEvents = events.get(b);
        aRoom = join(a, aEvents);
    }

    MilatroRoom join(MilatroClient client, Events recorder) throws InterruptedException {
        // The room returned by joinRoom must be the same object the recorder receives with
        // roomConnected.
        MilatroRoom room = MilatroVideo.joinRoom(client, "room-1", recorder);
        assertEquals(room, recorder.await("roomConnected")[0]);
        return room;
    }

    /** @return a's published camera track, with a capturer that publishing starts. */
    MilatroVideoTrack publish(boolean withOptions) throws InterruptedException {
        // A local, enabled track at 640×480 with a screen capturer built from an empty Intent and
        // a null second argument. The capturer is started by publish itself, as publishBothForms
        // checks.
        MilatroVideoTrack track = new MilatroVideoTrack();
        track.setIsLocal(true);
        track.setVideoEnable(true);
        track.capturer = new ScreenCapturerAndroid(new Intent(), null);
        track.dimensions = new VideoDimensions(640, 480);
        Events.Status status = aEvents.status();
        if (withOptions) {
            MilatroVideoTrack.Options options = new MilatroVideoTrack.Options();
            options.video = true;
            aRoom.publish(track, options, status);
        } else {
            aRoom.publish(track, status);
        }
        aEvents.ok(status);
        return track;
    }

    @Test
    public void joinAndLeaveAsParticipants() throws Exception {
        assertEquals(MilatroRoom.State.CONNECTED, aRoom.getState());
        assertEquals(aRoom, a.rooms.get("room-1"));
        MilatroVideoTrack track = publish(false);
        MilatroRoom bRoom = join(b, bEvents);
        assertEquals("b", ((RemoteParticipant) aEvents.await("participantConnected")[0]).getId());
        // The track was published before b joined, yet b still finds it under a's remote
        // participant.
        assertEquals(track.getId(), bRoom.getRemoteParticipant("a").tracks.get(track.getId()).getId());
        assertEquals(1, bRoom.getRemoteTracks().size());

        Events.Status left = bEvents.status();
        bRoom.leave(false, left);
        bEvents.ok(left);
        assertEquals("b", ((RemoteParticipant) aEvents.await("participantDisconnected")[0]).getId());
        assertNull(aRoom.getRemoteParticipant("b"));
    }

    @Test
    public void publishBothForms() throws Exception {
        MilatroRoom bRoom = join(b, bEvents);
        aEvents.await("participantConnected");
        for (boolean withOptions : new boolean[]{false, true}) {
            MilatroVideoTrack track = publish(withOptions);
            // Each publish, with or without Options, gives a track- id, the room id and a's user
            // id, starts the capturer at width 640, and hands b a non-local copy stored in a's
            // participant map.
            assertTrue(track.getId().startsWith("track-"));
            assertEquals("room-1", track.roomId);
            assertEquals("a", track.getUserId());
            assertTrue(track.capturer.isCapturing());
            assertEquals(640, track.capturer.width);
            MilatroVideoTrack added = (MilatroVideoTrack) bEvents.await("trackAdded")[0];
            assertEquals(track.getId(), added.getId());
            assertFalse(added.isLocal());
            assertEquals(added, bRoom.getRemoteParticipant("a").tracks.get(track.getId()));
        }
        assertEquals(2, aRoom.getVideoTracks().size());
        // After both publishes, a has two tracks and no leftover events in its recorder.
        assertEquals("[]", aEvents.names().toString());
    }

    @Test
    public void subscribeAndUnsubscribe() throws Exception {
        MilatroVideoTrack track = publish(false);
        MilatroRoom bRoom = join(b, bEvents);
        MilatroVideoTrack remote = bRoom.getRemoteTracks().get(0);
        Events.Status subscribed = bEvents.status();
        bRoom.subscribe(remote, null, subscribed);
        bEvents.ok(subscribed);
        Events.Status unsubscribed = bEvents.status();
        bRoom.unsubscribe(remote, unsubscribed);
        bEvents.ok(unsubscribed);
        Events.Status unknown = bEvents.status();
        // Unsubscribing a track the room never saw fails with "Track not found".
        bRoom.unsubscribe(new MilatroVideoTrack(), unknown);
        assertEquals("Track not found", bEvents.error(unknown).getMessage());
        assertEquals(track.getId(), remote.getId());
    }

    @Test
    public void unpublishRemovesRemoteTrack() throws Exception {
        MilatroRoom bRoom = join(b, bEvents);
        MilatroVideoTrack track = publish(false);
        bEvents.await("trackAdded");
        Events.Status status = aEvents.status();
        aRoom.unpublish(track, status);
        aEvents.ok(status);
        // Unpublishing removes the track both from b's room list and from a's participant entry on
        // b.
        assertEquals(track.getId(), ((MilatroVideoTrack) bEvents.await("trackRemoved")[0]).getId());
        assertTrue(bRoom.getVideoTracks().isEmpty());
        assertTrue(bRoom.getRemoteParticipant("a").tracks.isEmpty());
    }

    @Test
    public void roomMessage() throws Exception {
        join(b, bEvents);
        Events.Status status = aEvents.status();
        aRoom.sendMessage(new JSONObject().put("text", "hello room"), status);
        aEvents.ok(status);
        Object[] message = bEvents.await("roomMessage");
        assertEquals("hello room", ((JSONObject) message[0]).getString("text"));
        // The roomMessage event carries the JSON first and the sending participant second.
        assertEquals("a", ((RemoteParticipant) message[1]).getId());
    }

    @Test
    public void joinRefused() throws Exception {
        // An empty room id gets roomDisconnected instead of roomConnected, and the room never
        // enters b's rooms map.
        MilatroRoom room = MilatroVideo.joinRoom(b, "", bEvents);
        assertEquals(room, bEvents.await("roomDisconnected")[0]);
        assertEquals(MilatroRoom.State.DISCONNECTED, room.getState());
        assertTrue(b.rooms.isEmpty());
    }

    @Test
    public void leaveDisconnects() throws Exception {
        Events.Status status = aEvents.status();
        aRoom.leave(false, status);
        aEvents.ok(status);
        assertEquals(aRoom, aEvents.await("roomDisconnected")[0]);
        assertEquals(MilatroRoom.State.DISCONNECTED, aRoom.getState());
        // The rooms map is checked only after settle(a), not right after the event. Leaving a
        // second time still succeeds.
        settle(a);
        assertFalse(a.rooms.containsKey("room-1"));
        Events.Status again = aEvents.status();
        aRoom.leave(false, again);
        aEvents.ok(again);
    }
}
