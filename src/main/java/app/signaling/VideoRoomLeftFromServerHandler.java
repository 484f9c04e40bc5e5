/*
 * Removes a remote participant from a known room and drops each of their tracks from the room's
 * track map before it tells the room listener. The listener still gets the participant object with
 * its own tracks.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.video.MilatroRoom;
import com.milatro.video.RemoteParticipant;

import protocol.ApiRequest;

/** Another user left one of this user's rooms, with their tracks. */
public class VideoRoomLeftFromServerHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ApiRequest apiRequest) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                apiRequest.parse();
                MilatroRoom room = apiRequest.data != null ? client.rooms.get(apiRequest.data.optString("roomId")) : null;
                if (room == null) {
                    return;
                }
                // An unknown user id stops here, so a repeated leave notice does not reach the
                // listener twice.
                RemoteParticipant participant = room.remoteParticipants.remove(apiRequest.data.optString("userId"));
                if (participant == null) {
                    return;
                }
                // The same track ids key both maps, as VideoEndpointJoinRoomHandler stores them.
                for (String trackId : participant.tracks.keySet()) {
                    room.videoTracks.remove(trackId);
                }
                if (room.roomListener != null) {
                    room.roomListener.onParticipantDisconnected(room, participant);
                }
            }
        });
    }
}
