/*
 * Exercises the chat API of two connected clients, a and b, against the test server that
 * ServerTest provides. Each test checks up to three things: the result each call hands to its
 * callback or status, the change events each client's Events recorder receives, and what
 * ConversationStore or the server's maps hold afterwards. Tests build conversations through create
 * and drive sends and loads through send and last. create and send consume the client's own INSERT
 * change before returning, so a later awaitChange in the test looks past that insert. Failures are
 * checked by the code or message the recorder reports.
 */
package com.milatro.messaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.milatro.Events;
import com.milatro.MilatroClient;
import com.milatro.ServerTest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import protocol.ChatAction;
import requests.ListenerRegistry;
import storage.ConversationStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Conversations and messages, between users a and b. */
public class ChatTest extends ServerTest {
    MilatroClient a;
    MilatroClient b;
    Events aEvents;
    Events bEvents;
    /**
     * Read directly to check what each client persisted; getConversation and getMessage also take
     * the user id, so a's and b's copies of one conversation are looked up separately.
     */
    ConversationStore store;

    @Before
    public void connectUsers() throws Exception {
        // Runs before each test; the recorders come from the base class's events map, keyed by
        // client.
        a = connect("a");
        b = connect("b");
        aEvents = events.get(a);
        bEvents = events.get(b);
        store = ConversationStore.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Creates a conversation named "talk" from client with the listed user ids. The fourth
     * argument is always the negation of group, so a one-to-one conversation passes true there and
     * a group passes false. Returns the conversation from the callback only after the client's
     * INSERT change has also arrived.
     */
    Conversation create(MilatroClient client, boolean group, String... others) throws InterruptedException {
        Events recorder = events.get(client);
        List<User> users = new java.util.ArrayList<>();
        for (String other : others) {
            users.add(new User(other));
        }
        Events.Callback<Conversation> callback = recorder.callback();
        client.createConversation(users, "talk", group, !group, callback);
        Conversation conversation = (Conversation) recorder.ok(callback);
        recorder.awaitChange(MilatroChange.Type.INSERT);
        return conversation;
    }

    /**
     * Waits for the status to succeed and then for the sender's own INSERT. The returned Message
     * is the object passed to sendMessage, not a copy loaded back from the server.
     */
    Message send(MilatroClient client, Conversation conversation, String text) throws InterruptedException {
        Message message = new Message(text);
        Events.Status status = events.get(client).status();
        conversation.sendMessage(client, message, status);
        events.get(client).ok(status);
        events.get(client).awaitChange(MilatroChange.Type.INSERT);
        return message;
    }

    /**
     * Loads the newest count messages through client. Results come oldest first: after sending
     * one, two and three, count 2 gives "two three".
     */
    @SuppressWarnings("unchecked")
    List<Message> last(MilatroClient client, Conversation conversation, int count) throws InterruptedException {
        Events.Callback<List<Message>> callback = events.get(client).callback();
        conversation.getLastMessages(client, count, callback);
        return (List<Message>) events.get(client).ok(callback);
    }

    /**
     * Joins texts with single spaces and trims the trailing one, so ["two", "three"] gives "two
     * three" and an empty list gives "".
     */
    String texts(List<Message> messages) {
        StringBuilder texts = new StringBuilder();
        for (Message message : messages) {
            texts.append(message.getText()).append(' ');
        }
        return texts.toString().trim();
    }

    @Test
    public void createConversation() throws Exception {
        Conversation conversation = create(a, false, "b");
        // Two participants means the creator is counted along with b.
        assertTrue(conversation.getId().startsWith("conv-"));
        assertEquals(2, conversation.getParticipants().size());
        assertNotNull(store.getConversation(conversation.getId(), "a"));
        // Creating the same one-to-one pair again, from either side, returns the existing id
        // rather than a new conversation.
        assertEquals(conversation.getId(), create(a, false, "b").getId());
        assertEquals(conversation.getId(), create(b, false, "a").getId());
    }

    @Test
    public void getConversationFromServer() throws Exception {
        Conversation created = create(a, true, "b");
        Events.Callback<Conversation> callback = aEvents.callback();
        a.getConversationFromServer(created.getId(), callback);
        Conversation conversation = (Conversation) aEvents.ok(callback);
        assertEquals("talk", conversation.getName());
        assertEquals(2, conversation.getParticipants().size());
        // The server's copy reports the creation itself as the last message, with sequence 1.
        assertEquals(Message.Type.CREATE_CONVERSATION, conversation.getLastMsgType());
        assertEquals(1, conversation.getLastMsgSeqReceived());
    }

    @Test
    public void sendTextMessage() throws Exception {
        Conversation conversation = create(a, false, "b");
        Message message = new Message("hello");
        Events.Status status = aEvents.status();
        conversation.sendMessage(a, message, status);
        // The INSERT is reported while the message is still SENDING, before the status settles.
        Message inserted = (Message) aEvents.awaitChange(MilatroChange.Type.INSERT);
        assertEquals(Message.State.SENDING, inserted.getState());
        aEvents.ok(status);
        // Even after the status succeeds, the stored copy, fetched by local id with true as the
        // last argument, still reads SENDING. The conversation's preview text already shows the
        // new message.
        assertEquals(Message.State.SENDING, store.getMessage(conversation.getId(), message.getLocalId(), "a", true).getState());
        assertEquals("hello", store.getConversation(conversation.getId(), "a").getText());
    }

    @Test
    public void sendPhotoUploadsItFirst() throws Exception {
        Conversation conversation = create(a, false, "b");
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a 2560×1280 JPEG, so the expected width to height ratio is 2560 / 1280 = 2.
            Bitmap.createBitmap(2560, 1280, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Message message = new Message(Message.Type.PHOTO);
        message.setFilePath(photo.getPath());
        Events.Status status = aEvents.status();
        conversation.sendMessage(a, message, status);
        aEvents.ok(status);
        // The file on disk is now 1280 wide, so the client scaled the photo in place before upload
        // while keeping the ratio of 2.0.
        assertEquals(1280, BitmapFactory.decodeFile(photo.getPath()).getWidth());
        assertEquals(2.0f, message.getImageRatio(), 0.01);
        assertTrue(new File(message.getThumbnail()).exists());
        Message received = (Message) bEvents.awaitChange(MilatroChange.Type.INSERT);
        assertEquals(message.getFileUrl(), received.getFileUrl());
        // b's copy points at the same URL, which sits under the server's files path derived from
        // its upload URL. Two files reach the server, matching the photo and thumbnail URLs.
        assertTrue(received.getFileUrl().startsWith(server.uploadUrl().replace("/upload", "/files/")));
        assertEquals(message.getThumbnailUrl(), received.getThumbnailUrl());
        assertEquals(2, server.files.size());
    }

    @Test
    public void failedUploadReachesListener() throws Exception {
        Conversation conversation = create(a, false, "b");
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        // Creates a zero-byte file; it is still sent as a FILE message.
        new FileOutputStream(file).close();
        Message message = new Message(Message.Type.FILE);
        message.setFilePath(file.getPath());
        // Points a's upload URL at a path the test server doesn't serve. The upload fails with
        // code -2, the file name is still taken from the path, and the server stores no file.
        a.uploadUrl = server.uploadUrl().replace("/upload", "/elsewhere");
        Events.Status status = aEvents.status();
        conversation.sendMessage(a, message, status);
        assertEquals(-2, aEvents.error(status).getCode());
        assertEquals("notes.txt", message.getFileName());
        assertTrue(server.files.isEmpty());
    }

    @Test
    public void receiveMessageAsItArrives() throws Exception {
        Conversation conversation = create(a, false, "b");
        send(a, conversation, "hi b");
        Message received = (Message) bEvents.awaitChange(MilatroChange.Type.INSERT);
        assertEquals("hi b", received.getText());
        // b's copy is typed RECEIVE and is stored under b, keyed by its server id with false as
        // the last argument.
        assertEquals(Message.MsgType.RECEIVE, received.getMsgType());
        assertEquals("hi b", store.getMessage(conversation.getId(), received.getId(), "b", false).getText());

        Locale locale = Locale.getDefault();
        // Switches the default locale to Turkish, whose case rules for the letter i differ from
        // English, while a FILE message with a preset URL goes through. b must get the URL
        // unchanged. The finally block restores the old locale so later tests are unaffected.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            Message file = new Message(Message.Type.FILE);
            file.setFileUrl(server.uploadUrl().replace("/upload", "/files/notes.txt"));
            Events.Status status = aEvents.status();
            conversation.sendMessage(a, file, status);
            aEvents.ok(status);
            assertEquals(file.getFileUrl(), ((Message) bEvents.awaitChange(MilatroChange.Type.INSERT)).getFileUrl());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loadMessagesReportsThemDelivered() throws Exception {
        Conversation aConversation = create(a, false, "b");
        // b opens the same one-to-one pair, so it gets the same conversation id as a.
        Conversation bConversation = create(b, false, "a");
        for (String text : new String[]{"one", "two", "three"}) {
            send(a, aConversation, text);
        }
        List<Message> aCopies = last(a, aConversation, 2);
        assertEquals("two three", texts(aCopies));
        // a's own copy is SENT here, because b hasn't loaded anything yet.
        assertEquals(Message.State.SENT, aCopies.get(1).getState());

        // Loading on b's side reports the messages delivered. a gets an UPDATE for its newest
        // message, now DELIVERED, and a's store holds that state.
        assertEquals("two three", texts(last(b, bConversation, 2)));
        Message delivered = (Message) aEvents.awaitChange(MilatroChange.Type.UPDATE);
        assertEquals(Message.State.DELIVERED, delivered.getState());
        assertEquals(aCopies.get(1).getId(), delivered.getId());
        assertEquals(Message.State.DELIVERED, store.getMessage(aConversation.getId(), delivered.getId(), "a", false).getState());

        Events.Callback<List<Message>> before = bEvents.callback();
        // Per the expected texts, the creation holds sequence 1 and one, two and three hold 2 to
        // 4. Two messages before 4 gives sequences 2 and 3. One message after 3 gives 4. After 4
        // there is nothing, which is reported as error -3.
        bConversation.getMessagesBefore(b, 4, 2, before);
        assertEquals("one two", texts((List<Message>) bEvents.ok(before)));
        Events.Callback<List<Message>> after = bEvents.callback();
        bConversation.getMessagesAfter(b, 3, 1, false, false, false, after);
        assertEquals("three", texts((List<Message>) bEvents.ok(after)));
        Events.Callback<List<Message>> none = bEvents.callback();
        bConversation.getMessagesAfter(b, 4, 5, none);
        assertEquals(-3, bEvents.error(none).getCode());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void getMessagesByIdAndAttachments() throws Exception {
        Conversation conversation = create(a, false, "b");
        send(a, conversation, "one");
        send(a, conversation, "two");
        // Three are asked for after only two sends, and index 2 holds "two", so the creation
        // message fills the first slot.
        List<Message> loaded = last(a, conversation, 3);
        Events.Callback<List<Message>> byId = aEvents.callback();
        conversation.getMessages(a, new String[]{loaded.get(2).getId()}, byId);
        assertEquals("two", texts((List<Message>) aEvents.ok(byId)));
        Events.Callback<List<Message>> texts = aEvents.callback();
        // Only "two" matches TEXT with these bounds. Asking for PHOTO when none exists yields -3,
        // the same code as an empty range.
        conversation.getAttachmentMessages(a, Message.Type.TEXT, 1, 5, texts);
        assertEquals("two", texts((List<Message>) aEvents.ok(texts)));
        Events.Callback<List<Message>> photos = aEvents.callback();
        conversation.getAttachmentMessages(a, Message.Type.PHOTO, 0, 5, photos);
        assertEquals(-3, aEvents.error(photos).getCode());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void getLocalMessagesInOrder() throws Exception {
        Conversation conversation = create(a, false, "b");
        send(a, conversation, "one");
        send(a, conversation, "two");
        Events.Callback<List<Message>> local = aEvents.callback();
        // Local messages come oldest first and don't include the creation message. A new group
        // with nothing sent yields -3.
        conversation.getLocalMessages(a, 10, local);
        assertEquals("one two", texts((List<Message>) aEvents.ok(local)));
        Conversation empty = create(a, true, "b");
        Events.Callback<List<Message>> none = aEvents.callback();
        empty.getLocalMessages(a, 10, none);
        assertEquals(-3, aEvents.error(none).getCode());
    }

    @Test
    public void markAsReadTurnsSenderCopyRead() throws Exception {
        Conversation conversation = create(a, false, "b");
        send(a, conversation, "read me");
        Message bCopy = (Message) bEvents.awaitChange(MilatroChange.Type.INSERT);
        Message aCopy = last(a, conversation, 1).get(0);
        Events.Status status = bEvents.status();
        // b marking its copy read turns a's copy, matched by id, to READ through an UPDATE change.
        bCopy.markAsRead(b, status);
        bEvents.ok(status);
        Message read = (Message) aEvents.awaitChange(MilatroChange.Type.UPDATE);
        assertEquals(aCopy.getId(), read.getId());
        assertEquals(Message.State.READ, read.getState());
        assertEquals("loads keep the receipt", Message.State.READ, last(a, conversation, 1).get(0).getState());
        // Injects a delivery report with status 1 from b for the same sequence. send then consumes
        // its own INSERT, so any other event raised in between would remain in a's recorder. The
        // empty list shows there was none.
        server.sendTo("a", protocol.ChatAction.CHAT_MESSAGE_REPORT_FROM_SERVER, new JSONObject().put("convId", conversation.getId())
                .put("status", 1).put("lastMsgSeq", aCopy.getSequence()).put("from", "b"));
        send(a, conversation, "after");
        assertEquals("a late delivery report doesn't lower READ", "[]", aEvents.names().toString());

        Events.Status noSeq = bEvents.status();
        // A message that was never sent has no sequence, so markAsRead fails locally with -1.
        new Message("not sent").markAsRead(b, noSeq);
        assertEquals(-1, bEvents.error(noSeq).getCode());
    }

    @Test
    public void editMessage() throws Exception {
        Conversation conversation = create(a, false, "b");
        send(a, conversation, "typo");
        bEvents.awaitChange(MilatroChange.Type.INSERT);
        Message aCopy = last(a, conversation, 1).get(0);
        Events.Status status = aEvents.status();
        aCopy.edit(a, "fixed", status);
        aEvents.ok(status);
        assertEquals("fixed", ((Message) aEvents.awaitChange(MilatroChange.Type.UPDATE)).getText());
        // Both sides receive an UPDATE with the new text, and b's stored copy changes too.
        Message bCopy = (Message) bEvents.awaitChange(MilatroChange.Type.UPDATE);
        assertEquals("fixed", bCopy.getText());
        assertEquals("fixed", store.getMessage(conversation.getId(), aCopy.getId(), "b", false).getText());

        Events.Status nothing = aEvents.status();
        // A null text fails locally with -1.
        aCopy.edit(a, null, nothing);
        assertEquals(-1, aEvents.error(nothing).getCode());

        // Once a is disconnected, edit fails with -1 and leaves the local text as it was.
        a.disconnect();
        Events.Status offline = aEvents.status();
        aCopy.edit(a, "offline", offline);
        assertEquals(-1, aEvents.error(offline).getCode());
        assertEquals("fixed", aCopy.getText());
    }

    @Test
    public void pinAndSetRoles() throws Exception {
        Conversation conversation = create(a, true, "b");
        send(a, conversation, "pin me");
        Message message = last(a, conversation, 1).get(0);
        Events.Status pin = aEvents.status();
        message.pinOrUnpin(a, true, pin);
        aEvents.ok(pin);
        Conversation pinned = (Conversation) aEvents.awaitChange(MilatroChange.Type.UPDATE);
        assertEquals(conversation.getId(), pinned.getId());
        assertEquals(message.getId(), pinned.getPinnedMsgId());
        Events.Status unpin = aEvents.status();
        message.pinOrUnpin(a, false, unpin);
        aEvents.ok(unpin);
        // Unpinning reports an empty pinned id, not null.
        assertEquals("", ((Conversation) aEvents.awaitChange(MilatroChange.Type.UPDATE)).getPinnedMsgId());
        Events.Status admin = aEvents.status();
        conversation.setAsAdmin(a, "b", admin);
        aEvents.ok(admin);
        assertEquals(User.Role.ADMIN, role((Conversation) aEvents.awaitChange(MilatroChange.Type.UPDATE), "b"));
        Events.Status stranger = aEvents.status();
        conversation.setAsAdmin(a, "nobody", stranger);
        // Naming a user outside the conversation fails with the server's positive code 1, unlike
        // the local -1 failures.
        assertEquals(1, aEvents.error(stranger).getCode());

        // Once a is disconnected, pinOrUnpin fails with -1.
        a.disconnect();
        Events.Status offline = aEvents.status();
        message.pinOrUnpin(a, true, offline);
        assertEquals(-1, aEvents.error(offline).getCode());
    }

    /**
     * Returns null when userId isn't a participant.
     */
    User.Role role(Conversation conversation, String userId) {
        for (User user : conversation.getParticipants()) {
            if (user.getUserId().equals(userId)) {
                return user.getRole();
            }
        }
        return null;
    }

    @Test
    public void deleteNewestMessageFallsBackInPreview() throws Exception {
        Conversation conversation = create(a, false, "b");
        send(a, conversation, "keep");
        send(a, conversation, "drop");
        List<Message> loaded = last(a, conversation, 2);
        Events.Status status = aEvents.status();
        // Deleting the newest message makes the conversation's preview fall back to the one before
        // it, both in the change event and in the store.
        conversation.deleteMessages(a, Arrays.asList(loaded.get(1)), status);
        aEvents.ok(status);
        assertEquals("keep", ((Conversation) aEvents.awaitChange(MilatroChange.Type.UPDATE)).getText());
        assertNull(store.getMessage(conversation.getId(), loaded.get(1).getId(), "a", false));
        assertEquals("keep", store.getConversation(conversation.getId(), "a").getText());
    }

    @Test
    public void updateConversationName() throws Exception {
        Conversation conversation = create(a, true, "b");
        Events.Status status = aEvents.status();
        conversation.updateConversation(a, "renamed", null, status);
        aEvents.ok(status);
        assertEquals("renamed", ((Conversation) aEvents.awaitChange(MilatroChange.Type.UPDATE)).getName());
        assertEquals("renamed", store.getConversation(conversation.getId(), "a").getName());
        Events.Status avatar = aEvents.status();
        // A null name leaves the name as it is, so the avatar-only update still reports "renamed",
        // both in the event and in the store.
        conversation.updateConversation(a, null, "http://avatar", avatar);
        aEvents.ok(avatar);
        assertEquals("renamed", ((Conversation) aEvents.awaitChange(MilatroChange.Type.UPDATE)).getName());
        assertEquals("renamed", store.getConversation(conversation.getId(), "a").getName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void addAndRemoveParticipants() throws Exception {
        Conversation conversation = create(a, true, "b");
        Events.Callback<List<User>> add = aEvents.callback();
        // Each callback returns the users it changed, and the server's participant map shows the
        // same addition or removal.
        conversation.addParticipants(a, Arrays.asList(new User("c")), add);
        assertEquals("c", ((List<User>) aEvents.ok(add)).get(0).getUserId());
        assertTrue(server.conversations.get(conversation.getId()).participants.containsKey("c"));
        Events.Callback<List<User>> remove = aEvents.callback();
        conversation.removeParticipants(a, Arrays.asList(new User("b")), remove);
        assertEquals("b", ((List<User>) aEvents.ok(remove)).get(0).getUserId());
        assertFalse(server.conversations.get(conversation.getId()).participants.containsKey("b"));
    }

    @Test
    public void deleteConversation() throws Exception {
        Conversation group = create(a, true, "b");
        Events.Status stillIn = aEvents.status();
        // Deleting a group that a still belongs to fails with -3.
        group.delete(a, stillIn);
        assertEquals(-3, aEvents.error(stillIn).getCode());

        Conversation conversation = create(a, false, "b");
        Events.Status status = aEvents.status();
        // A one-to-one conversation deletes fully: a DELETE change arrives, a's store row is gone
        // and the server no longer has it.
        conversation.delete(a, status);
        aEvents.ok(status);
        assertEquals(conversation.getId(), ((Conversation) aEvents.awaitChange(MilatroChange.Type.DELETE)).getId());
        assertNull(store.getConversation(conversation.getId(), "a"));
        assertFalse(server.conversations.containsKey(conversation.getId()));
    }

    @Test
    public void liveChatConversationCalls() throws Exception {
        Conversation conversation = create(a, false, "b");
        Events.Status typing = aEvents.status();
        conversation.beginTyping(a, typing);
        aEvents.ok(typing);
        Events.Status stopped = aEvents.status();
        conversation.endTyping(a, stopped);
        aEvents.ok(stopped);
        Events.Status ended = aEvents.status();
        conversation.endChat(a, ended);
        aEvents.ok(ended);
        // endChat sets the server's ended flag, and continueChatting returns the same
        // conversation.
        assertTrue(server.conversations.get(conversation.getId()).ended);
        Events.Callback<Conversation> continued = aEvents.callback();
        conversation.continueChatting(a, continued);
        assertEquals(conversation.getId(), ((Conversation) aEvents.ok(continued)).getId());
        Events.Status transcript = aEvents.status();
        conversation.sendChatTranscriptTo(a, "not an address", "", transcript);
        assertEquals("Invalid email", aEvents.error(transcript).getMessage());
        Events.Status transfer = aEvents.status();
        // Here transfer fails locally with -1. In LiveChatTest the same call succeeds once
        // channelType is LIVECHAT.
        conversation.transferTo(a, "c", "customer", "Customer", transfer);
        assertEquals(-1, aEvents.error(transfer).getCode());

        // Registers a status under a fresh request id directly, then has the server push an
        // END_CHAT reply with r = 1 and that id but no message. The registered status gets code 1.
        int requestId = ListenerRegistry.newRequestId();
        Events.Status bare = aEvents.status();
        ListenerRegistry.statusListeners.put(requestId, bare);
        server.sendTo("a", ChatAction.END_CHAT, new JSONObject().put("r", 1).put("requestId", requestId));
        assertEquals("an error reply without a message", 1, aEvents.error(bare).getCode());

        Events.Status endedAgain = aEvents.status();
        conversation.endChat(a, endedAgain);
        aEvents.ok(endedAgain);
        // Holds a's executor with a task blocked on the latch.
        final CountDownLatch hold = new CountDownLatch(1);
        a.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        Events.Callback<Conversation> gone = aEvents.callback();
        conversation.continueChatting(a, gone);
        // Waits up to 1000 × 10 ms for the server to clear ended, then removes the conversation
        // before releasing the executor. Whatever the client runs on the executor after that finds
        // the conversation missing, and the callback gets "Conversation not found".
        for (int i = 0; i < 1000 && server.conversations.get(conversation.getId()).ended; i++) {
            Thread.sleep(10);
        }
        server.conversations.remove(conversation.getId());
        hold.countDown();
        assertEquals("Conversation not found", aEvents.error(gone).getMessage());

        // With the socket closed, endChat fails with -1.
        a.connection.socket.close();
        Events.Status broken = aEvents.status();
        conversation.endChat(a, broken);
        assertEquals(-1, aEvents.error(broken).getCode());
    }
}
