/*
 * Starts joining a video room: the room is built with its listener in CONNECTING state, parked in
 * the client's pendingRooms under a fresh request id, and a join request carrying that id and the
 * room token is sent. The request id is what lets the server's reply find the waiting room again.
 */
package com.milatro.video;

import com.milatro.MilatroClient;
import com.milatro.listener.MilatroRoomListener;

import protocol.ApiRequest;
import protocol.ChatAction;
import requests.ListenerRegistry;
import requests.MessageRequests;

/** Joins video rooms. */
public class MilatroVideo {

    /** @return the room, CONNECTING until the server answers; its listener hears when it is connected. */
    public static MilatroRoom joinRoom(MilatroClient client, String roomToken, MilatroRoomListener listener) {
        MilatroRoom room = new MilatroRoom(client);
        room.setListener(listener);
        room.state = MilatroRoom.State.CONNECTING;
        int requestId = ListenerRegistry.newRequestId();
        // The room is parked before the request is sent, so a reply cannot arrive before the room
        // is findable.
        client.pendingRooms.put(requestId, room);
        ApiRequest request = new ApiRequest(ChatAction.VIDEO_ENDPOINT_JOIN_ROOM);
        request.put("requestId", requestId);
        request.put("roomToken", roomToken);
        MessageRequests.send(client, request);
        return room;
    }
}
