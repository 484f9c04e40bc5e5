package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;

import protocol.ApiRequest;
import requests.ListenerRegistry;

import org.json.JSONException;

public class DtmfHandler extends MessageHandler {

    @Override
    public void handle(final MilatroClient client, final ApiRequest apiRequest) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                apiRequest.parse();
                try {
                    // a reply without data fails here with a NullPointerException
                    int requestId = apiRequest.data != null ? apiRequest.data.getInt("requestId") : (Integer) null;
                    int r = apiRequest.data != null ? apiRequest.data.getInt("r") : (Integer) null;
                    StatusListener listener = ListenerRegistry.statusListeners.get(requestId);
                    if (listener != null) {
                        if (r == 0) {
                            listener.onSuccess();
                        } else {
                            listener.onError(new MilatroError(r, "Failed to send a DTMF"));
                        }
                        ListenerRegistry.statusListeners.remove(Integer.valueOf(requestId));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
