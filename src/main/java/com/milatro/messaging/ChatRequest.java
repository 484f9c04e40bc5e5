/*
 * Holds an incoming chat request and sends the user's accept or reject answer. Each answer first
 * takes a new request id by incrementing the shared counter under ListenerRegistry.lock, registers
 * a listener under that id, and only then sends the answer. Normal requests are answered with
 * sendAnswer, which also carries the channel type value; transfer requests use sendTransferAnswer.
 * A timed-out request is refused locally with error code -3, and nothing is sent.
 */
package com.milatro.messaging;

import requests.ListenerRegistry;
import requests.MessageRequests;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.listeners.CallbackListener;

import java.io.Serializable;

public class ChatRequest implements Serializable {
    public String convId;
    public RequestType requestType;
    public String userId;
    public String name;
    public String customerId;
    public ChannelType channelType;
    /**
     * When true, accept and reject report a -3 error to the listener instead of sending anything;
     * the constructor starts it false.
     */
    public boolean timedOut;

    public enum ChannelType {
        SUPPORT(1),
        FACEBOOK(2),
        ZALO(3);

        private final short value;

        ChannelType(int v) {
            value = (short) v;
        }

        /**
         * Unknown codes fall back to SUPPORT, so getType(7) returns SUPPORT; code 1 also reaches
         * SUPPORT through the default branch.
         */
        public static ChannelType getType(int value) {
            switch (value) {
                case 2:
                    return FACEBOOK;
                case 3:
                    return ZALO;
                default:
                    return SUPPORT;
            }
        }

        public short getValue() {
            return value;
        }
    }

    public enum RequestType {
        NORMAL(0),
        TRANSFER(1);

        private final short value;

        RequestType(int v) {
            value = (short) v;
        }

        /**
         * Any code other than 1 maps to NORMAL, so getType(0) and getType(5) both return NORMAL.
         */
        public static RequestType getType(int value) {
            switch (value) {
                case 1:
                    return TRANSFER;
                default:
                    return NORMAL;
            }
        }

        public short getValue() {
            return value;
        }
    }

    public enum State {
        ACCEPTED(0),
        REJECTED(1);

        private final short value;

        State(int v) {
            value = (short) v;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * requestType defaults to NORMAL, so a request whose type is never set is answered through
     * sendAnswer.
     */
    public ChatRequest() {
        requestType = ChatRequest.RequestType.NORMAL;
        timedOut = false;
    }

    public String getConvId() {
        return convId;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getCustomerId() {
        return customerId;
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public void reject(final MilatroClient client, StatusListener listener) {
        if (timedOut) {
            listener.onError(new MilatroError(-3, "Request timeout"));
        } else {
            int requestId;
            synchronized (ListenerRegistry.lock) {
                // Pre-incrementing under the lock gives each call its own id; starting from a
                // counter of 0, the first id handed out is 1.
                requestId = ++ListenerRegistry.requestCounter;
            }
            ListenerRegistry.statusListeners.put(requestId, listener);
            if (requestType == RequestType.NORMAL) {
                // false marks this answer as a rejection; accept sends the same request with true.
                MessageRequests.sendAnswer(client, requestId, convId, false,
                        channelType.getValue());
            } else {
                MessageRequests.sendTransferAnswer(client, requestId, convId, false);
            }
        }
    }

    public void accept(final MilatroClient client, final CallbackListener<Conversation> listener) {
        if (timedOut) {
            listener.onError(new MilatroError(-3, "Request timeout"));
        } else {
            int requestId;
            synchronized (ListenerRegistry.lock) {
                requestId = ++ListenerRegistry.requestCounter;
            }
            // For normal requests the caller's callback is stored on the client and matched to the
            // reply by requestId. Transfer requests instead register an AcceptStatusListener,
            // which loads the conversation before it calls back.
            client.callbackListeners.put(requestId, listener);
            if (requestType == ChatRequest.RequestType.NORMAL) {
                MessageRequests.sendAnswer(client, requestId, convId, true,
                        channelType.getValue());
            } else {
                AcceptStatusListener acceptListener = new AcceptStatusListener(this, client,
                        listener);
                ListenerRegistry.statusListeners.put(requestId, acceptListener);
                MessageRequests.sendTransferAnswer(client, requestId, convId, true);
            }
        }
    }
}
