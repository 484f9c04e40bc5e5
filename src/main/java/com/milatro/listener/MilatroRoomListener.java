/*
 * Callbacks for one video room: its connecting and disconnecting, remote participants joining and
 * leaving, video tracks appearing and disappearing, and JSON messages from a remote participant.
 * Each callback is given the room, so one listener can serve several rooms.
 */
package com.milatro.listener;

import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.RemoteParticipant;

import org.json.JSONObject;

/** Hears what happens in a video room. */
public interface MilatroRoomListener {
    void onConnected(MilatroRoom room);

    void onDisconnected(MilatroRoom room);

    void onParticipantConnected(MilatroRoom room, RemoteParticipant participant);

    void onParticipantDisconnected(MilatroRoom room, RemoteParticipant participant);

    void onVideoTrackAdded(MilatroRoom room, MilatroVideoTrack track);

    void onVideoTrackRemoved(MilatroRoom room, MilatroVideoTrack track);

    void onMessage(MilatroRoom room, JSONObject msg, RemoteParticipant from);
}
