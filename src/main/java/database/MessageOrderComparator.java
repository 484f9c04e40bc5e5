package database;

import com.milatro.messaging.Message;

import java.util.Comparator;

import storage.ConversationStore;

/**
 * Orders the messages of a conversation oldest first: by the server's sequence where both have
 * one, else by time, a message not yet on the server by its local time.
 */
public class MessageOrderComparator implements Comparator<Message> {
    public MessageOrderComparator(ConversationStore store) {
    }

    @Override
    public int compare(Message m1, Message m2) {
        if (m1.getSequence() > 0 && m2.getSequence() > 0) {
            return Long.compare(m1.getSequence(), m2.getSequence());
        }
        long time1 = m1.getCreatedAt() == 0 ? m1.localCreatedAt : m1.getCreatedAt();
        long time2 = m2.getCreatedAt() == 0 ? m2.localCreatedAt : m2.getCreatedAt();
        return Long.compare(time1, time2);
    }
}
