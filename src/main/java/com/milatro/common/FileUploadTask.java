/*
 * Runs off the main thread as an AsyncTask: it uploads a media message's file, then its thumbnail
 * if it has one, each by an HTTP POST whose reply body becomes the stored URL. On success the
 * message, now holding its URLs, is written to ConversationStore and sent as a chat message under
 * the caller's request id. If either upload throws IOException, the StatusListener registered
 * under that id is removed and told error -2, and nothing is stored or sent.
 */
package com.milatro.common;

import android.os.AsyncTask;

import com.milatro.MilatroClient;
import com.milatro.exception.MilatroError;
import com.milatro.listener.StatusListener;
import com.milatro.messaging.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import requests.ListenerRegistry;
import requests.MessageRequests;
import storage.ConversationStore;

/**
 * Uploads a media message's file (and its thumbnail) over HTTP to the client's upload address,
 * then sends the message with the URLs that the upload returned.
 */
public class FileUploadTask extends AsyncTask<Void, Void, Void> {
    public final MilatroClient client;
    public final int requestId;
    public final Message message;

    public FileUploadTask(MilatroClient client, int requestId, Message message) {
        this.client = client;
        this.requestId = requestId;
        this.message = message;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // The file goes first; if its upload fails, the thumbnail is not tried.
            message.setFileUrl(upload(message.getFilePath()));
            if (message.getThumbnail() != null) {
                message.setThumbnailUrl(upload(message.getThumbnail()));
            }
        } catch (IOException e) {
            // Removing the listener as it is told takes it out of the registry, so it is not left
            // waiting under this id.
            StatusListener listener = ListenerRegistry.statusListeners.remove(requestId);
            if (listener != null) {
                listener.onError(new MilatroError(-2, "Failed to upload the file: " + e.getMessage()));
            }
            return null;
        }
        // The row is updated before the send, so the stored message already holds the URLs that
        // the server gets.
        ConversationStore.getInstance(client.context).updateMessage(message);
        MessageRequests.sendMessage(client, requestId, message);
        return null;
    }

    /** POSTs the file's bytes; the reply's body is the file's URL. */
    public String upload(String filePath) throws IOException {
        File file = new File(filePath);
        // The file's name goes in the query string, URL-encoded as UTF-8; for example "my
        // photo.jpg" is sent as name=my+photo.jpg.
        URL url = new URL(client.uploadUrl + "?name=" + URLEncoder.encode(file.getName(), "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        // Fixed-length mode sends the length from file.length() up front and streams the body
        // rather than buffering the whole file in memory.
        connection.setFixedLengthStreamingMode(file.length());
        try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(file)) {
            copy(in, out);
        }
        // Any status but 200, including another 2xx code, counts as a failed upload.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            copy(in, body);
        }
        // Trimming strips surrounding whitespace, such as a trailing newline, from the returned
        // URL.
        return body.toString(StandardCharsets.UTF_8.name()).trim();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
