/*
 * Waits for the server's answer to an accepted transfer request, then fetches the accepted
 * conversation; errors go straight to the caller's callback, which may be null.
 */
package com.milatro.messaging;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

public class AcceptStatusListener extends StatusListener {

    public final ChatRequest request;
    public final MilatroClient client;
    public final CallbackListener listener;

    public AcceptStatusListener(final ChatRequest request, final MilatroClient client,
                                CallbackListener listener) {
        this.request = request;
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void onError(MilatroError e) {
        super.onError(e);
        if (listener != null) {
            listener.onError(e);
        }
    }

    @Override
    public void onSuccess() {
        // The conversation is loaded only after the answer succeeds. The load listener keeps this
        // object so it can reach the request, the client and the caller's callback through its
        // public fields.
        client.getConversationFromServer(request.getConvId(),
                new ConversationLoadListener(AcceptStatusListener.this));
    }
}
