/*
 * Maps each protocol action code to the handler object that processes messages of that action. The
 * map is filled once, in a static initializer, when the class loads. Looking up a code yields the
 * handler instance registered for it, or null from the HashMap for a code that was never put. Most
 * of the handlers shown move their work onto client.executor, parse the request, and then complete
 * listeners or update client state from it.
 */
package app.signaling;

import com.milatro.MilatroClient;

import protocol.ApiRequest;
import protocol.ChatAction;

import java.util.HashMap;
import java.util.Map;

public abstract class MessageHandler {
    /**
     * Keys are the short value of a ChatAction, and a code put twice keeps only the later handler,
     * so each code must appear once; every put builds its own instance, so even entries of the
     * same class share no object.
     */
    public static final Map<Short, MessageHandler> handlers = new HashMap<>();

    static {
        // PING and AUTHEN come first; PingHandler answers each PING with a PING of its own.
        handlers.put(ChatAction.PING.value, new PingHandler());
        handlers.put(ChatAction.AUTHEN.value, new AuthenHandler());

        // Call codes: the two DTMF codes share DtmfHandler, CALL_STOP goes to
        // StatusResponseHandler, and CALL_STOP_FROM_SERVER goes to CallEndedHandler.
        handlers.put(ChatAction.CALL_START.value, new NoOpHandler());
        // Many codes, including several FROM_SERVER notifications, are registered with
        // NoOpHandler, so they still have an entry in the map.
        handlers.put(ChatAction.CALL_STATE_FROM_SERVER.value, new NoOpHandler());
        handlers.put(ChatAction.CALL_SDP_CANDIDATE_FROM_SERVER.value, new NoOpHandler());
        // StatusResponseHandler is the most reused class in the table, with 17 codes from calls,
        // push tokens, video, typing, chat ending and transfers, each with its own instance.
        handlers.put(ChatAction.CALL_STOP.value, new StatusResponseHandler());
        handlers.put(ChatAction.CALL_STOP_FROM_SERVER.value, new CallEndedHandler());
        handlers.put(ChatAction.CALL_START_FROM_SERVER.value, new CallStartFromServerHandler());
        handlers.put(ChatAction.CALL_DTMF.value, new DtmfHandler());
        handlers.put(ChatAction.CALL_DTMF2.value, new DtmfHandler());
        handlers.put(ChatAction.CALL_INFO.value, new CallInfoHandler());
        handlers.put(ChatAction.CALL_INFO_FROM_SERVER.value, new NoOpHandler());

        handlers.put(ChatAction.MSG_FROM_OTHER_DEVICE.value, new NoOpHandler());
        handlers.put(ChatAction.PUSH_DEVICE_TOKEN_REGISTER.value, new StatusResponseHandler());
        handlers.put(ChatAction.PUSH_DEVICE_TOKEN_UNREGISTER.value, new StatusResponseHandler());

        // The CUSTOM_MESSAGE code and its FROM_SERVER counterpart are bound to different classes,
        // CustomMessageResponseHandler and CustomMessageHandler.
        handlers.put(ChatAction.CALL_STATE.value, new CallStatusHandler());
        handlers.put(ChatAction.CUSTOM_MESSAGE.value, new CustomMessageResponseHandler());
        handlers.put(ChatAction.CUSTOM_MESSAGE_FROM_SERVER.value, new CustomMessageHandler());
        handlers.put(ChatAction.TRANSFER_CALL.value, new StatusResponseHandler());
        handlers.put(ChatAction.CHANGE_ATTRIBUTE.value, new StatusResponseHandler());

        handlers.put(ChatAction.SUBSCRIBE_FROM_SERVER.value, new TopicMessageHandler());

        handlers.put(ChatAction.CALL_SDP_CANDIDATE.value, new StatusResponseHandler());

        handlers.put(ChatAction.HOLD.value, new HoldCallHandler());

        // Video room codes: VIDEO_PUBLISH_TRACK goes to VideoPublishTrackHandler, which copies the
        // server's ids onto the pending local track before publishing it.
        handlers.put(ChatAction.VIDEO_ENDPOINT_JOIN_ROOM.value, new VideoEndpointJoinRoomHandler());
        handlers.put(ChatAction.VIDEO_PUBLISH_TRACK.value, new VideoPublishTrackHandler());
        handlers.put(ChatAction.VIDEO_ENDPOINT_SDP_FROM_SERVER.value, new NoOpHandler());
        handlers.put(ChatAction.VIDEO_ENDPOINT_CANDIDATE_FROM_SERVER.value, new NoOpHandler());
        handlers.put(ChatAction.VIDEO_LEFT_ROOM.value, new RoomDisconnectHandler());
        handlers.put(ChatAction.VIDEO_SUBSCRIBE_TRACK.value, new StatusResponseHandler());
        handlers.put(ChatAction.VIDEO_UNPUBLISH_TRACK.value, new StatusResponseHandler());
        handlers.put(ChatAction.VIDEO_UNSUBSCRIBE_TRACK.value, new UnsubscribeVideoHandler());
        handlers.put(ChatAction.VIDEO_ROOM_JOINED_FROM_SERVER.value, new VideoRoomJoinedFromServerHandler());
        handlers.put(ChatAction.VIDEO_TRACK_ADDED_FROM_SERVER.value, new VideoTrackAddedHandler());
        handlers.put(ChatAction.VIDEO_TRACK_REMOVED_FROM_SERVER.value, new VideoTrackRemovedHandler());
        handlers.put(ChatAction.VIDEO_ROOM_LEFT_FROM_SERVER.value, new VideoRoomLeftFromServerHandler());
        handlers.put(ChatAction.VIDEO_ROOM_SEND_MSG.value, new StatusResponseHandler());
        handlers.put(ChatAction.VIDEO_ROOM_MSG_FROM_SERVER.value, new RoomMessageHandler());

        // In the chat codes several classes serve two codes: RecallMessageHandler takes both
        // CHAT_EDIT_MESSAGE and CHAT_REVOKE_MESSAGE, ConversationUpdateHandler takes
        // CHAT_PIN_MESSAGE and CHAT_SET_ROLE, and GetMessagesHandler takes
        // CHAT_CONVERSATION_ATTACHMENT and GET_MESSAGES_INFO.
        handlers.put(ChatAction.CHAT_CREATE_CONVERSATION.value, new CreateConversationHandler());
        handlers.put(ChatAction.CHAT_DELETE_CONVERSATION.value, new DeleteConversationHandler());
        handlers.put(ChatAction.CHAT_CONVERSATION_LOAD.value, new NoOpHandler());
        handlers.put(ChatAction.CHAT_MESSAGE.value, new SendMessageAckHandler());
        handlers.put(ChatAction.CHAT_MESSAGE_FROM_SERVER.value, new ChatMessageFromServerHandler());
        handlers.put(ChatAction.CHAT_MESSAGE_LOAD.value, new LoadMessagesHandler());
        handlers.put(ChatAction.CHAT_MESSAGE_REPORT_FROM_SERVER.value, new MessageStatusHandler());
        handlers.put(ChatAction.CHAT_MESSAGE_REPORT.value, new SendReportHandler());
        handlers.put(ChatAction.GET_USER_INFO.value, new NoOpHandler());
        handlers.put(ChatAction.GET_CONVERSATION.value, new GetConversationHandler());
        handlers.put(ChatAction.ADD_PARTICIPANTS.value, new AddParticipantsHandler());
        handlers.put(ChatAction.REMOVE_PARTICIPANTS.value, new RemoveParticipantsHandler());
        handlers.put(ChatAction.CHAT_REMOVE_PARTICIPANT_FROM_SERVER.value, new NoOpHandler());
        handlers.put(ChatAction.DELETE_MESSAGES.value, new DeleteMessagesHandler());
        handlers.put(ChatAction.UPDATE_CONVERSATION.value, new UpdateConversationHandler());
        handlers.put(ChatAction.CHAT_BLOCK_USER.value, new BlockUserHandler());
        handlers.put(ChatAction.CHAT_CONVERSATION_FOR_USERS.value, new NoOpHandler());
        handlers.put(ChatAction.CHAT_UNREAD_CONVERSATION_COUNT.value, new NoOpHandler());
        handlers.put(ChatAction.CHAT_PIN_MESSAGE.value, new ConversationUpdateHandler());
        handlers.put(ChatAction.CHAT_PIN_MESSAGE_FROM_SERVER.value, new NoOpHandler());
        handlers.put(ChatAction.CHAT_EDIT_MESSAGE.value, new RecallMessageHandler());
        handlers.put(ChatAction.CHAT_EDIT_MESSAGE_FROM_SERVER.value, new EditMessageHandler());
        handlers.put(ChatAction.CHAT_REVOKE_MESSAGE.value, new RecallMessageHandler());
        handlers.put(ChatAction.CHAT_REVOKE_MESSAGE_FROM_SERVER.value, new NoOpHandler());
        handlers.put(ChatAction.CHAT_CONVERSATION_ATTACHMENT.value, new GetMessagesHandler());
        handlers.put(ChatAction.CHAT_SET_ROLE.value, new ConversationUpdateHandler());
        handlers.put(ChatAction.GET_MESSAGES_INFO.value, new GetMessagesHandler());
        handlers.put(ChatAction.CHAT_USER_BEGIN_TYPING.value, new StatusResponseHandler());
        handlers.put(ChatAction.CHAT_USER_END_TYPING.value, new StatusResponseHandler());
        handlers.put(ChatAction.CHAT_USER_BEGIN_TYPING_NOTIFICATION.value, new NoOpHandler());
        handlers.put(ChatAction.CHAT_USER_END_TYPING_NOTIFICATION.value, new NoOpHandler());
        handlers.put(ChatAction.CHAT_CONVERSATION_ENDED_NOTIFICATION.value, new NoOpHandler());
        handlers.put(ChatAction.CHAT_JOIN_OA_CONVERSATION.value, new StatusResponseHandler());
        // CHAT_ROUTE_TO_AGENT builds a ChatRequest from the routed conversation and passes it to
        // the live chat listener.
        handlers.put(ChatAction.CHAT_ROUTE_TO_AGENT.value, new RouteToAgentHandler());
        handlers.put(ChatAction.CHAT_AGENT_RESPONSE.value, new LiveChatAnswerHandler());
        handlers.put(ChatAction.END_CHAT.value, new StatusResponseHandler());
        handlers.put(ChatAction.CHAT_USER_UPDATE_INFO.value, new NoOpHandler());

        // Transfer and transcript codes: CHAT_TRANSFER_RESPONSE and CHAT_SEND_TRANSCRIPT both
        // report r and the server's message to the waiting StatusListener.
        handlers.put(ChatAction.TIMEOUT_ROUTE_TO_AGENT.value, new TimeoutRouteToAgentHandler());
        handlers.put(ChatAction.TIMEOUT_ROUTE_TO_QUEUE.value, new NoOpHandler());
        handlers.put(ChatAction.CHAT_TRANSFER.value, new StatusResponseHandler());
        handlers.put(ChatAction.CHAT_TRANSFER_FROM_SERVER.value, new ChatTransferFromServerHandler());
        handlers.put(ChatAction.AGENT_CONTINUE_CHATTING.value, new StatusResponseHandler());
        handlers.put(ChatAction.CHAT_TRANSFER_RESPONSE.value, new TransferResponseHandler());
        handlers.put(ChatAction.CHAT_SEND_TRANSCRIPT.value, new SendTranscriptHandler());
        handlers.put(ChatAction.CHAT_REQUEST_LOAD.value, new NoOpHandler());

        // Room call codes: VIDEO_ROOM_CALL_INVITE creates the call through CallInviteHandler, and
        // both VIDEO_ROOM_END_CALL_FROM_SERVER and VIDEO_ROOM_CALL_INVITE_CANCEL end it through
        // CallInviteCancelHandler.
        handlers.put(ChatAction.VIDEO_ROOM_MAKE_CALL.value, new StatusResponseHandler());
        handlers.put(ChatAction.VIDEO_ROOM_CALL_INVITE.value, new CallInviteHandler());
        handlers.put(ChatAction.VIDEO_ROOM_CALL_STATE_FROM_SERVER.value, new NoOpHandler());
        handlers.put(ChatAction.VIDEO_ROOM_END_CALL_FROM_SERVER.value, new CallInviteCancelHandler());
        handlers.put(ChatAction.VIDEO_ROOM_CALL_INVITE_CANCEL.value, new CallInviteCancelHandler());
        // VideoRoomCallStateHandler reports success for any reply that names a registered
        // requestId, without reading r.
        handlers.put(ChatAction.VIDEO_ROOM_CALL_STATE.value, new VideoRoomCallStateHandler());
        handlers.put(ChatAction.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO.value, new StatusResponseHandler());
        handlers.put(ChatAction.VIDEO_ROOM_ENABLE_DISABLE_AUDIO_VIDEO_NOTIFICATION.value, new NoOpHandler());
    }

    /**
     * Implementations receive the client and the request; the shown ones that read fields call
     * apiRequest.parse() first, inside a task on client.executor, so handle itself returns without
     * waiting for that work.
     */
    public abstract void handle(MilatroClient client, final ApiRequest apiRequest);
}
