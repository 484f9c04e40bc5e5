/*
 * Keeps the client-side state of one video room, with remote participants keyed by user id and
 * tracks keyed by their local peer-connection id, and turns room actions into requests to the
 * server. Every action method follows the same steps. It takes a fresh request id from the shared
 * counter in ListenerRegistry while holding its lock, stores the caller's StatusListener under
 * that id, and builds an ApiRequest carrying the action, the id as "requestId" and the roomId. It
 * then sends the request over client.connection, or passes it to ListenerRegistry.fail with "Not
 * connected" when there is no connection. Publishing also records the track in the client's
 * pendingTracks under the request id, and in this room's videoTracks.
 */
package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.listener.MilatroRoomListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import requests.ListenerRegistry;
import network.ChatConnection;
import protocol.ApiRequest;
import protocol.ChatAction;

public class MilatroRoom {
    public MilatroClient client;
    public String roomId;
    /**
     * Keyed by RemoteParticipant.getId(), so adding a participant whose id is already present
     * replaces the earlier entry.
     */
    public ConcurrentHashMap<String, RemoteParticipant> remoteParticipants = new ConcurrentHashMap<>();
    public LocalParticipant localParticipant;
    /**
     * Keyed by localPcId; only the publish methods add entries here, and nothing in this class
     * removes them.
     */
    public ConcurrentHashMap<String, MilatroVideoTrack> videoTracks = new ConcurrentHashMap<>();
    public boolean recorded;
    public MilatroRoomListener roomListener;
    /**
     * Set to DISCONNECTED by the constructor; no method here changes it afterwards.
     */
    public State state;

    public MilatroRoom(MilatroClient client) {
        this.client = client;
        this.state = State.DISCONNECTED;
    }

    public RemoteParticipant getRemoteParticipant(String userId) {
        return remoteParticipants.get(userId);
    }

    public void addRemoteParticipant(RemoteParticipant remoteParticipant) {
        remoteParticipants.put(remoteParticipant.getId(), remoteParticipant);
    }

    /**
     * Returns a new list built from the map's current values, so callers can modify it without
     * affecting the room; the order is the map's iteration order, not insertion order.
     */
    public List<MilatroVideoTrack> getVideoTracks() {
        Collection<MilatroVideoTrack> values = videoTracks.values();
        return new ArrayList<>(values);
    }

    public boolean isRecorded() {
        return recorded;
    }

    public String getId() {
        return roomId;
    }

    public LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    public List<RemoteParticipant> getRemoteParticipants() {
        Collection<RemoteParticipant> values = remoteParticipants.values();
        return new ArrayList<>(values);
    }

    public void leave(boolean allMilatroClient, StatusListener listener) {
        int id;
        // The increment and the read happen under one lock, so two concurrent requests never
        // receive the same id.
        synchronized (ListenerRegistry.lock) {
            ListenerRegistry.requestCounter++;
            id = ListenerRegistry.requestCounter;
        }
        // The listener is registered before the request is sent, so it is already in place by the
        // time anything keyed by this id could come back.
        ListenerRegistry.statusListeners.put(id, listener);

        ApiRequest request = new ApiRequest(ChatAction.VIDEO_LEFT_ROOM);
        request.put("requestId", id);
        request.put("roomId", roomId);
        request.put("allMilatroClient", allMilatroClient);
        ChatConnection connection = client.connection;
        if (connection != null) {
            connection.send(request);
        } else {
            // Without a connection the request is not sent and is handed to fail instead; the
            // listener stays registered under its id.
            ListenerRegistry.fail(client, request, "Not connected");
        }
    }

    public void publish(MilatroVideoTrack track, StatusListener listener) {
        track.client = client;
        // The id is the user id plus the current milliseconds, for example "u7-1700000000000"; two
        // publishes by the same user within one millisecond would get equal ids, and the later one
        // would replace the earlier in videoTracks.
        track.localPcId = client.userId + "-" + System.currentTimeMillis();
        int id;
        synchronized (ListenerRegistry.lock) {
            ListenerRegistry.requestCounter++;
            id = ListenerRegistry.requestCounter;
        }
        ListenerRegistry.statusListeners.put(id, listener);
        // Both maps are filled before sending, so the track shows up in getVideoTracks even when
        // the send falls through to fail.
        client.pendingTracks.put(id, track);
        videoTracks.put(track.localPcId, track);

        ApiRequest request = new ApiRequest(ChatAction.VIDEO_PUBLISH_TRACK);
        request.put("requestId", id);
        request.put("roomId", roomId);
        request.put("localPcId", track.localPcId);
        // This overload takes the audio, video and screen flags from the track itself.
        request.put("audio", track.audioEnabled());
        request.put("video", track.videoEnabled());
        request.put("screen", track.isScreenCapture());
        ChatConnection connection = client.connection;
        if (connection != null) {
            connection.send(request);
        } else {
            ListenerRegistry.fail(client, request, "Not connected");
        }
    }

    public void sendMessage(JSONObject msg, StatusListener listener) {
        int id;
        synchronized (ListenerRegistry.lock) {
            ListenerRegistry.requestCounter++;
            id = ListenerRegistry.requestCounter;
        }
        ListenerRegistry.statusListeners.put(id, listener);

        ApiRequest request = new ApiRequest(ChatAction.VIDEO_ROOM_SEND_MSG);
        request.put("requestId", id);
        request.put("roomId", roomId);
        // The caller's JSON object is embedded whole under "msg".
        request.put("msg", msg);
        ChatConnection connection = client.connection;
        if (connection != null) {
            connection.send(request);
        } else {
            ListenerRegistry.fail(client, request, "Not connected");
        }
    }

    public void setListener(MilatroRoomListener roomListener) {
        this.roomListener = roomListener;
    }

    public void subscribe(MilatroVideoTrack track, MilatroVideoTrack.Options options, StatusListener listener) {
        // Without options a subscription defaults to audio only: audio on, video off, no screen
        // capture.
        boolean audioEnable = true;
        boolean videoEnable = false;
        boolean screenCapture = false;
        if (options != null) {
            audioEnable = options.audioEnabled();
            videoEnable = options.videoEnabled();
            screenCapture = options.isScreenCapture();
        }

        track.audioEnable = audioEnable;
        track.videoEnable = videoEnable;
        track.screenCapture = screenCapture;
        // The id also includes the server track id, for example user "u7" and track "t3" give
        // "u7-t3-<millis>"; a subscribed track is not added to videoTracks.
        String localPcId = client.userId + "-" + track.getId() + "-" + System.currentTimeMillis();
        track.localPcId = localPcId;
        int id;
        synchronized (ListenerRegistry.lock) {
            ListenerRegistry.requestCounter++;
            id = ListenerRegistry.requestCounter;
        }
        ListenerRegistry.statusListeners.put(id, listener);

        ApiRequest request = new ApiRequest(ChatAction.VIDEO_SUBSCRIBE_TRACK);
        request.put("requestId", id);
        request.put("roomId", roomId);
        request.put("subscribeTrackId", track.getId());
        request.put("localPcId", track.localPcId);
        ChatConnection connection = client.connection;
        if (connection != null) {
            connection.send(request);
        } else {
            ListenerRegistry.fail(client, request, "Not connected");
        }
    }

    public void unpublish(MilatroVideoTrack track, StatusListener listener) {
        int id;
        synchronized (ListenerRegistry.lock) {
            ListenerRegistry.requestCounter++;
            id = ListenerRegistry.requestCounter;
        }
        ListenerRegistry.statusListeners.put(id, listener);

        ApiRequest request = new ApiRequest(ChatAction.VIDEO_UNPUBLISH_TRACK);
        request.put("requestId", id);
        request.put("roomId", roomId);
        // The track's own id is sent as the server track id; the track stays in videoTracks after
        // this call.
        request.put("serverTrackId", track.getId());
        ChatConnection connection = client.connection;
        if (connection != null) {
            connection.send(request);
        } else {
            ListenerRegistry.fail(client, request, "Not connected");
        }
    }

    public void unsubscribe(MilatroVideoTrack track, StatusListener listener) {
        int id;
        synchronized (ListenerRegistry.lock) {
            ListenerRegistry.requestCounter++;
            id = ListenerRegistry.requestCounter;
        }
        ListenerRegistry.statusListeners.put(id, listener);

        ApiRequest request = new ApiRequest(ChatAction.VIDEO_UNSUBSCRIBE_TRACK);
        request.put("requestId", id);
        request.put("roomId", roomId);
        request.put("serverTrackId", track.getId());
        // Unlike unpublish, unsubscribe also sends the track's server peer-connection id.
        request.put("serverPcId", track.serverPcId);
        ChatConnection connection = client.connection;
        if (connection != null) {
            connection.send(request);
        } else {
            ListenerRegistry.fail(client, request, "Not connected");
        }
    }

    public State getState() {
        return state;
    }

    public List<MilatroVideoTrack> getRemoteTracks() {
        List<MilatroVideoTrack> tracks = getVideoTracks();
        if (tracks.size() > 0) {
            // The loop walks backwards so that remove(i) shifts only elements already checked; for
            // example [local, remote, local] loses index 2, keeps 1, loses 0, and leaves [remote].
            for (int i = tracks.size() - 1; i >= 0; i--) {
                if (tracks.get(i).isLocal()) {
                    tracks.remove(i);
                }
            }
        }
        return tracks;
    }

    /**
     * Same as the other publish, except the audio, video and screen flags come from options, which
     * is dereferenced without a null check and so must be non-null.
     */
    public void publish(MilatroVideoTrack track, MilatroVideoTrack.Options options, StatusListener listener) {
        track.client = client;
        track.localPcId = client.userId + "-" + System.currentTimeMillis();
        int id;
        synchronized (ListenerRegistry.lock) {
            ListenerRegistry.requestCounter++;
            id = ListenerRegistry.requestCounter;
        }
        ListenerRegistry.statusListeners.put(id, listener);
        client.pendingTracks.put(id, track);
        videoTracks.put(track.localPcId, track);

        ApiRequest request = new ApiRequest(ChatAction.VIDEO_PUBLISH_TRACK);
        request.put("requestId", id);
        request.put("roomId", roomId);
        request.put("localPcId", track.localPcId);
        request.put("audio", options.audioEnabled());
        request.put("video", options.videoEnabled());
        request.put("screen", options.isScreenCapture());
        ChatConnection connection = client.connection;
        if (connection != null) {
            connection.send(request);
        } else {
            ListenerRegistry.fail(client, request, "Not connected");
        }
    }

    public enum State {
        CONNECTING,
        CONNECTED,
        RECONNECTING,
        DISCONNECTED
    }
}
