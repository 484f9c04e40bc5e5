/*
 * Owns one TCP socket to the server: the constructor opens it and starts a reader thread, send
 * writes framed packets, and close shuts the socket. Each frame is a short action, an int body
 * length, then the body. The reader reads frames in a loop and hands each one to the
 * MessageHandler registered for its action, dropping actions that have none; when a read fails or
 * the socket closes, the loop ends quietly.
 */
package network;

import app.signaling.MessageHandler;

import com.milatro.MilatroClient;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import protocol.ApiRequest;
import requests.ListenerRegistry;

/**
 * The TCP connection to the Milatro server. A reader thread hands each packet to the handler
 * of its action.
 */
public class ChatConnection {
    public final MilatroClient client;
    public final Socket socket;
    public final DataOutputStream out;

    public ChatConnection(MilatroClient client, String host, int port) throws IOException {
        this.client = client;
        socket = new Socket(host, port);
        out = new DataOutputStream(socket.getOutputStream());
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }, "milatro-reader");
        // As a daemon thread, the reader does not keep the process alive by itself.
        reader.setDaemon(true);
        reader.start();
    }

    public void send(ApiRequest request) {
        byte[] body = request.toBytes();
        try {
            // Writes are serialized on the stream, so frames sent from several threads never
            // interleave.
            synchronized (out) {
                out.writeShort(request.action);
                out.writeInt(body.length);
                out.write(body);
                out.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write tells the request's waiting listener through ListenerRegistry.fail
            // instead of throwing to the caller.
            ListenerRegistry.fail(client, request, "Can not send: " + e.getMessage());
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void read() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                short action = in.readShort();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                MessageHandler handler = MessageHandler.handlers.get(action);
                if (handler != null) {
                    // The handler runs on the reader thread, so the next frame is read only after
                    // it returns.
                    handler.handle(client, new ApiRequest(action, body));
                }
            }
        } catch (IOException e) {
            // the connection is closed
        }
    }
}
