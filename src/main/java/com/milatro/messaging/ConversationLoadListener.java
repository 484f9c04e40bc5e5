/*
 * Finishes a transfer acceptance once the conversation arrives: it first hands the conversation to
 * the caller's callback, then reconciles it with the local conversation store for the current
 * user. If the store already holds the conversation, an UPDATE change event is raised; otherwise
 * the conversation is inserted and an INSERT event is raised. Change events reach the client's
 * change listener only when one is set.
 */
package com.milatro.messaging;

import storage.ConversationStore;

import com.milatro.MilatroClient;
import com.milatro.messaging.listeners.CallbackListener;
import com.milatro.messaging.listeners.ChangeEventListener;

public class ConversationLoadListener extends CallbackListener {
    public final AcceptStatusListener acceptListener;

    public ConversationLoadListener(AcceptStatusListener acceptListener) {
        this.acceptListener = acceptListener;
    }

    @Override
    public void onSuccess(final Object o) {
        Conversation conv = (Conversation) o;
        if (acceptListener.listener != null) {
            acceptListener.listener.onSuccess(conv);
        }
        ConversationStore store = ConversationStore
                .getInstance(acceptListener.client.context);
        Conversation oldConv = store.getConversation(acceptListener.request.getConvId(),
                acceptListener.client.getUserId());
        ChangeEventListener changeListener = acceptListener.client.changeEventListener;
        if (oldConv != null) {
            if (changeListener != null) {
                changeListener.onChangeEvent(new MilatroChange(
                        MilatroChange.Type.UPDATE, conv));
            }
        } else {
            long id = ConversationStore
                    .getInstance(acceptListener.client.context)
                    .insertConversation(conv);
            // The id returned by the insert becomes the conversation's position, narrowed to int,
            // before the INSERT event carries it.
            conv.position = (int) id;
            if (changeListener != null) {
                changeListener.onChangeEvent(new MilatroChange(
                        MilatroChange.Type.INSERT, conv));
            }
        }
    }
}
