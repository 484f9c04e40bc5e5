/*
 * Routes a message sent inside a room to that room's listener on the client's executor. The
 * sender's userId is wrapped as a remote participant.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.video.RemoteParticipant;
import com.milatro.video.MilatroRoom;

import protocol.ApiRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomMessageHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ApiRequest payload) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                payload.parse();
                try {
                    String roomId = payload.data != null ? payload.data.getString("roomId") : null;
                    JSONObject msgJson = null;
                    // A missing msg is printed and left null, so the listener can receive a null
                    // message.
                    try {
                        msgJson = (JSONObject) payload.data.get("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    JSONObject fromUser = null;
                    try {
                        fromUser = (JSONObject) payload.data.get("fromUser");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A missing roomId, or a fromUser without userId, throws to the outer catch,
                    // and no listener is called.
                    String userId = fromUser.getString("userId");
                    // The participant is built fresh from the id alone rather than taken from the
                    // room's known participants.
                    RemoteParticipant participant = new RemoteParticipant(userId);
                    MilatroRoom room = client.rooms.get(roomId);
                    // Messages for a room the client does not hold, or one without a listener, are
                    // dropped.
                    if (room != null && room.roomListener != null) {
                        room.roomListener.onMessage(room, msgJson, participant);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
