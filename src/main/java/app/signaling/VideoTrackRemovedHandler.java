/*
 * Removes a video track a room reports as gone. It finds the first track in the room whose id
 * equals the payload's serverId and drops it from the room under both the serverId and its own
 * key. The track is also removed from its remote participant, released, and reported to the room
 * listener.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;
import com.milatro.video.MilatroVideoTrack;

import protocol.ApiRequest;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoTrackRemovedHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ApiRequest payload) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                payload.parse();
                try {
                    String roomId = payload.data != null ? payload.data.optString("roomId") : "";
                    JSONObject trackJson = null;
                    try {
                        trackJson = (JSONObject) payload.data.get("track");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    String id = trackJson.getString("serverId");
                    MilatroRoom room = client.rooms.get(roomId);
                    if (room != null) {
                        List<MilatroVideoTrack> tracks = room.getVideoTracks();
                        // An empty list, an unknown room or a serverId matching no track leaves
                        // everything unchanged.
                        if (tracks.size() > 0) {
                            for (int i = 0; i < tracks.size(); i++) {
                                MilatroVideoTrack track = tracks.get(i);
                                // Local and remote tracks both match here. The loop stops at the
                                // first match, so each message removes at most one track.
                                if (track.getId() != null && track.getId().equals(id)) {
                                    room.videoTracks.remove(id);
                                    // The track is removed under its own key as well, so an entry
                                    // stored under that key rather than the serverId is also
                                    // dropped.
                                    room.videoTracks.remove(track.key);
                                    RemoteParticipant participant = room.getRemoteParticipant(track.getUserId());
                                    if (participant != null)
                                        participant.tracks.remove(track.getId());
                                    // Release happens before the listener call, so the listener is
                                    // handed a track that is already released.
                                    track.release();
                                    if (room.roomListener != null)
                                        room.roomListener.onVideoTrackRemoved(room, track);
                                    break;
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
