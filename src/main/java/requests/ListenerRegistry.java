/*
 * A static registry of what waits for a server reply: StatusListeners and conversations being
 * updated, keyed by request ids taken from a shared counter. fail clears a request's entries when
 * it never reached the server and reports the error to whichever listener was waiting.
 */
package requests;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import protocol.ApiRequest;

/** The listeners of the requests waiting for the server's reply, by request id. */
public class ListenerRegistry {
    public static final Object lock = new Object();
    public static int requestCounter;
    public static final Map<Integer, StatusListener> statusListeners = Collections.synchronizedMap(new HashMap<Integer, StatusListener>());
    public static final Map<Integer, Conversation> updatingConversations = Collections.synchronizedMap(new HashMap<Integer, Conversation>());

    public static int newRequestId() {
        synchronized (lock) {
            // Pre-incrementing under the lock makes ids start at 1 and makes each call get a
            // distinct id until the int overflows.
            return ++requestCounter;
        }
    }

    /** The request didn't reach the server: its listener hears the error and is forgotten. */
    public static void fail(MilatroClient client, ApiRequest request, String reason) {
        // A request without a requestId looks up -1.
        int requestId = request.data.optInt("requestId", -1);
        client.messages.remove(requestId);
        StatusListener listener = statusListeners.remove(requestId);
        CallbackListener callback = client.callbackListeners.remove(requestId);
        // The request's entries are removed from both maps, but only one listener is told, and a
        // StatusListener takes precedence over a callback.
        if (listener != null) {
            listener.onError(new MilatroError(-1, reason));
        } else if (callback != null) {
            callback.onError(new MilatroError(-1, reason));
        }
    }
}
