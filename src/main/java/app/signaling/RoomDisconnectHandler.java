/*
 * Handles the server's confirmation that the client left a room. On the client's executor it
 * notifies the StatusListener registered under the reply's requestId, marks the matching
 * MilatroRoom DISCONNECTED and tells that room's listener. It then drops the room from the
 * client's room map.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;

import protocol.ApiRequest;
import requests.ListenerRegistry;

public class RoomDisconnectHandler extends MessageHandler {
    @Override
    public void handle(final MilatroClient client, final ApiRequest apiRequest) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                apiRequest.parse();
                try {
                    int requestId = apiRequest.data != null ? apiRequest.data.getInt("requestId") : 0;
                    String roomId = apiRequest.data != null ? apiRequest.data.getString("roomId") : null;
                    StatusListener statusListener = ListenerRegistry.statusListeners.get(requestId);
                    // Success is reported without checking any result code in the reply.
                    if (statusListener != null) {
                        statusListener.onSuccess();
                    }
                    MilatroRoom room = client.rooms.get(roomId);
                    if (room != null) {
                        room.state = MilatroRoom.State.DISCONNECTED;
                        if (room.roomListener != null) {
                            room.roomListener.onDisconnected(room);
                        }
                    }
                    // Removal runs even when no room was found, so an unknown room id leaves the
                    // map unchanged.
                    client.rooms.remove(roomId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
