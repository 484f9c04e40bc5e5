/*
 * Adds a remote participant, with no tracks yet, to a room found in client.rooms by roomId, then
 * tells the room listener; notices for rooms that are not in client.rooms are dropped.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.RemoteParticipant;

import protocol.ApiRequest;

/** Another user joined one of this user's rooms. */
public class VideoRoomJoinedFromServerHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ApiRequest apiRequest) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                apiRequest.parse();
                // Only rooms that VideoEndpointJoinRoomHandler has connected are in client.rooms.
                MilatroRoom room = apiRequest.data != null ? client.rooms.get(apiRequest.data.optString("roomId")) : null;
                if (room == null) {
                    return;
                }
                RemoteParticipant participant = new RemoteParticipant(apiRequest.data.optString("userId"));
                room.addRemoteParticipant(participant);
                if (room.roomListener != null) {
                    room.roomListener.onParticipantConnected(room, participant);
                }
            }
        });
    }
}
