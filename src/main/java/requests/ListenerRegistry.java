package requests;

import com.milatro.listener.StatusListener;
import com.milatro.messaging.Conversation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The listeners of the requests waiting for the server's reply, by request id. */
public class ListenerRegistry {
    public static final Object lock = new Object();
    public static int requestCounter;
    public static final Map<Integer, StatusListener> statusListeners = Collections.synchronizedMap(new HashMap<Integer, StatusListener>());
    public static final Map<Integer, Conversation> updatingConversations = Collections.synchronizedMap(new HashMap<Integer, Conversation>());

    public static int newRequestId() {
        synchronized (lock) {
            return ++requestCounter;
        }
    }
}
