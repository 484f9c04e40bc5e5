package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.listener.StatusListener;
import com.milatro.video.MilatroRoom;

import org.json.JSONException;

import protocol.ApiRequest;
import requests.ListenerRegistry;

public class RoomDisconnectHandler extends ResponseHandler {
    @Override
    public void handle(final MilatroClient client, final ApiRequest apiRequest) {
        client.l.execute(new Runnable() {
            @Override
            public void run() {
                apiRequest.parse();
                try {
                    int requestId = apiRequest.data != null ? apiRequest.data.getInt("requestId") : 0;
                    String roomId = apiRequest.data != null ? apiRequest.data.getString("roomId") : null;
                    StatusListener statusListener = ListenerRegistry.statusListeners.get(requestId);
                    if (statusListener != null) {
                        statusListener.onSuccess();
                    }
                    MilatroRoom room = client.E.get(roomId);
                    if (room != null) {
                        room.b_4 = MilatroRoom.State.DISCONNECTED;
                        if (room.f_3 != null) {
                            room.f_3.onDisconnected(room);
                        }
                    }
                    client.E.remove(roomId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
