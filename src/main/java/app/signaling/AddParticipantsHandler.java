/*
 * Handles the server's reply to an add-participants request on the client's executor. It looks up
 * the waiting callback by requestId and turns the reply's userIds array into User objects. The
 * failure string is only the fallback error text, so RemoveParticipantsHandler reuses the same
 * parsing with another message.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import protocol.ApiRequest;

/** Hands the users that the server added to a conversation to the request's callback. */
public class AddParticipantsHandler extends MessageHandler {
    /**
     * Used only when an error reply carries no message field.
     */
    public final String failure;

    public AddParticipantsHandler() {
        this("Failed to add the participants");
    }

    public AddParticipantsHandler(String failure) {
        this.failure = failure;
    }

    @Override
    public void handle(final MilatroClient client, final ApiRequest apiRequest) {
        client.executor.execute(new Runnable() {
            @Override
            public void run() {
                apiRequest.parse();
                try {
                    int r = apiRequest.data != null ? apiRequest.data.getInt("r") : -1;
                    int requestId = apiRequest.data != null ? apiRequest.data.getInt("requestId") : -1;
                    // The callback is removed rather than read, so each one is answered at most
                    // once; a reply without data looks up id -1.
                    CallbackListener<List<User>> listener = client.callbackListeners.remove(requestId);
                    if (listener == null) {
                        return;
                    }
                    // Any nonzero r is an error: r = 3 with no message field gives MilatroError(3,
                    // failure).
                    if (r != 0) {
                        listener.onError(new MilatroError(r, apiRequest.data.optString("message", failure)));
                        return;
                    }
                    List<User> users = new ArrayList<>();
                    JSONArray userIds = apiRequest.data.getJSONArray("userIds");
                    for (int i = 0; i < userIds.length(); i++) {
                        users.add(new User(userIds.getString(i)));
                    }
                    listener.onSuccess(users);
                } catch (JSONException e) {
                    // A missing field is only printed here, and the callback then gets neither
                    // onSuccess nor onError.
                    e.printStackTrace();
                }
            }
        });
    }
}
