package com.milatro.messaging.listeners;

import com.milatro.messaging.ChatRequest;

/** Hears the live-chat requests routed to this agent. */
public interface LiveChatEventListener {
    void onReceiveChatRequest(ChatRequest request);

    void onHandleOnAnotherDevice(ChatRequest request, ChatRequest.State state);
}
