/*
 * Holds one AirPlay event connection on a daemon thread. run() does the upgrade handshake, then
 * loops over the receiver's requests, reading the request line, headers and body from one buffered
 * stream. close() may come from another thread while run() blocks in a read: closing the socket
 * ends that read with an IOException, which run() does not print because closed is set. Every way
 * out of run(), end of stream included, closes the channel.
 */
package com.belbefen.apps.chrome.services.airplay;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * The AirPlay reverse event channel on a receiver's port. open() connects on its own thread and
 * sends POST /reverse with Upgrade: PTTH/1.0; after the receiver's 101 the socket turns round and
 * the receiver sends HTTP requests (POST /event with a plist body) on it. Each body goes to the
 * listener and each request gets a 200.
 */
public class ReverseChannel implements Runnable {

    private final int port;
    private final AirPlayListener listener;
    private InetAddress host;
    private String sessionId;
    private volatile Socket socket;
    private volatile boolean closed;

    public ReverseChannel(int port, AirPlayListener listener) {
        this.port = port;
        this.listener = listener;
    }

    void open(InetAddress host, String sessionId) {
        this.host = host;
        this.sessionId = sessionId;
        Thread thread = new Thread(this, "AirPlay events");
        thread.setDaemon(true);
        thread.start();
    }

    void close() {
        closed = true;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            socket = new Socket(host, port);
            // close() may have run while the connect blocked and socket was still null; this check
            // closes the new socket instead of keeping it.
            if (closed) {
                socket.close();
                return;
            }
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            out.write(("POST /reverse HTTP/1.1\r\n"
                    + "Upgrade: PTTH/1.0\r\n"
                    + "Connection: Upgrade\r\n"
                    + "X-Apple-Purpose: event\r\n"
                    + "Content-Length: 0\r\n"
                    + "User-Agent: MediaControl/1.0\r\n"
                    + "X-Apple-Session-ID: " + sessionId + "\r\n\r\n").getBytes("UTF-8"));
            out.flush();
            String status = readLine(in);
            // Consumes the 101 reply's headers so the stream stands at the receiver's first
            // request.
            readHeaders(in);
            if (status == null || !status.contains(" 101")) {
                throw new IOException("reverse: " + status);
            }
            // The request line is not inspected; null means the receiver ended the stream.
            while (readLine(in) != null) {
                byte[] body = new byte[readHeaders(in)];
                int read = 0;
                // read may return fewer bytes than asked, so it repeats until the body is full.
                while (read < body.length) {
                    int n = in.read(body, read, body.length - read);
                    if (n < 0) {
                        throw new IOException("reverse: body cut short");
                    }
                    read += n;
                }
                // The 200 goes out before the listener runs, so the receiver's answer does not
                // wait on it.
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes("UTF-8"));
                out.flush();
                if (listener != null) {
                    listener.onPlayerEvent(new String(body, "UTF-8"));
                }
            }
        } catch (IOException e) {
            if (!closed) {
                e.printStackTrace();
            }
        } finally {
            close();
        }
    }

    /** Reads the header lines up to the blank one and returns the Content-Length (0 if none). */
    private static int readHeaders(InputStream in) throws IOException {
        int length = 0;
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        return length;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Bytes are read one at a time so no body bytes are taken past the line; CR is dropped, so
        // CRLF and bare LF end a line alike.
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        // null only at end of stream with nothing read; a blank line gives "", which readHeaders
        // takes as the end of the headers.
        return c == -1 && line.size() == 0 ? null : line.toString("UTF-8");
    }
}
