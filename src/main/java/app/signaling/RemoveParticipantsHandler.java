package app.signaling;

/** Hands the users that the server removed from a conversation to the request's callback. */
public class RemoveParticipantsHandler extends AddParticipantsHandler {
    public RemoveParticipantsHandler() {
        super("Failed to remove the participants");
    }
}
