/*
 * Completes a room join on the client's executor. The room waiting in client.pendingRooms under
 * the reply's requestId is taken out, and an error reply marks it DISCONNECTED and tells its
 * listener. On success the handler fills in the room id, a LocalParticipant for this user, and one
 * RemoteParticipant per listed user with that user's tracks. It then marks the room CONNECTED and
 * registers it in client.rooms, where the joined and left handlers look it up by roomId.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.video.LocalParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;
import com.milatro.video.RemoteParticipant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import protocol.ApiRequest;

/** The server's answer to joining a room: the room, with the participants and tracks already there. */
public class VideoEndpointJoinRoomHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ApiRequest apiRequest) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                apiRequest.parse();
                try {
                    int r = apiRequest.data != null ? apiRequest.data.getInt("r") : -1;
                    int requestId = apiRequest.data != null ? apiRequest.data.getInt("requestId") : -1;
                    // Removed, so a second reply with the same requestId finds nothing and is
                    // ignored.
                    MilatroRoom room = client.pendingRooms.remove(requestId);
                    if (room == null) {
                        return;
                    }
                    if (r != 0) {
                        room.state = MilatroRoom.State.DISCONNECTED;
                        if (room.roomListener != null) {
                            room.roomListener.onDisconnected(room);
                        }
                        return;
                    }
                    // roomId must be set before the tracks are read, because each track is built
                    // with it.
                    room.roomId = apiRequest.data.getString("roomId");
                    room.recorded = apiRequest.data.optBoolean("recorded");
                    room.localParticipant = new LocalParticipant(client.getUserId());
                    JSONArray participants = apiRequest.data.getJSONArray("participants");
                    for (int i = 0; i < participants.length(); i++) {
                        JSONObject participantJson = participants.getJSONObject(i);
                        RemoteParticipant participant = new RemoteParticipant(participantJson.getString("userId"));
                        JSONArray tracks = participantJson.getJSONArray("tracks");
                        for (int j = 0; j < tracks.length(); j++) {
                            MilatroVideoTrack track = MilatroVideoTrack.fromJson(client, room.roomId, tracks.getJSONObject(j));
                            // Each track goes into two maps under the same id: the participant's
                            // own map and the room-wide map, which VideoRoomLeftFromServerHandler
                            // clears participant by participant.
                            participant.tracks.put(track.getId(), track);
                            room.videoTracks.put(track.getId(), track);
                        }
                        room.addRemoteParticipant(participant);
                    }
                    // State and client.rooms are set only after every participant has been parsed,
                    // so a JSONException above leaves the room out of client.rooms and its
                    // listener is not told.
                    room.state = MilatroRoom.State.CONNECTED;
                    client.rooms.put(room.roomId, room);
                    if (room.roomListener != null) {
                        room.roomListener.onConnected(room);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
