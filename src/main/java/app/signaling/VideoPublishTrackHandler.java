/*
 * Finishes publishing a local video track after the server accepts it. On the client's executor
 * the reply's requestId finds both the StatusListener and the MilatroVideoTrack held in
 * client.pendingTracks. The server's track id, roomId and serverPcId are copied onto the track,
 * the track publishes itself, and the listener is told.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroVideoTrack;

import protocol.ApiRequest;
import requests.ListenerRegistry;

import org.json.JSONException;

public class VideoPublishTrackHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ApiRequest apiRequest) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                apiRequest.parse();
                try {
                    // a reply without data fails here with a NullPointerException
                    int r = apiRequest.data.getInt("r");
                    int requestId = apiRequest.data.getInt("requestId");
                    StatusListener listener = ListenerRegistry.statusListeners.get(requestId);
                    if (r == 0) {
                        // The track is taken out of pendingTracks as soon as success is known,
                        // before the ids below are read.
                        MilatroVideoTrack localVideoTrack = client.pendingTracks.get(requestId);
                        client.pendingTracks.remove(requestId);
                        // serverTrackId, roomId and serverPcId use getString, so a missing key
                        // throws JSONException here: the track is already out of pendingTracks but
                        // is neither published nor reported to the listener.
                        String serverTrackId = null;
                        if (apiRequest.data != null) {
                            serverTrackId = apiRequest.data.getString("serverTrackId");
                        }
                        String roomId = null;
                        if (apiRequest.data != null) {
                            roomId = apiRequest.data.getString("roomId");
                        }
                        String serverPcId = null;
                        if (apiRequest.data != null) {
                            serverPcId = apiRequest.data.getString("serverPcId");
                        }
                        if (localVideoTrack != null) {
                            // The fields are filled before publish runs, so the track carries the
                            // server's ids, and the local user's id as its publisher, when it
                            // publishes.
                            localVideoTrack.userPublish = client.getUserId();
                            localVideoTrack.roomId = roomId;
                            localVideoTrack.id = serverTrackId;
                            localVideoTrack.serverPcId = serverPcId;
                            localVideoTrack.publish(client.context);
                        }
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }
                    else {
                        if (listener != null) {
                            // On failure the default text is kept unless the reply carries a
                            // message.
                            String message = "Failed to publish the video track";
                            if (apiRequest.data != null) {
                                message = apiRequest.data.optString("message", "Failed to publish the video track");
                            }
                            listener.onError(new MilatroError(r, message));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
