/*
 * Serves byte arrays registered by path from a loopback socket on a free port. A daemon thread
 * accepts connections, and each connection gets its own daemon thread that reads the request line
 * and headers, then writes one response and closes. Open-ended byte ranges get a 206, and every
 * Range value received is recorded for tests to inspect. Per-resource switches can ignore ranges,
 * cut a 206 short or slow the transfer down.
 */
package com.norvaren.downloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A small HTTP/1.1 server on 127.0.0.1 for the tests and the example; one response per connection. */
final class LocalHttpServer implements AutoCloseable {

    /**
     * The switches are plain fields that callers set after serve() returns, such as
     * serve(...).chunkDelayMs = 25.
     */
    static final class Resource {
        final byte[] body;
        /** Answers a Range request with the whole body and 200. */
        boolean ignoreRange;
        /** When positive, a 206 promises its span through Content-Range alone and closes after this many bytes. */
        int sendOnly;
        /** Pause between 8 KB chunks, to keep a transfer running for a while. */
        int chunkDelayMs;

        Resource(byte[] body) {
            this.body = body;
        }
    }

    private final ServerSocket mServer;
    /**
     * Tests can register paths while connection threads read this map, so it is concurrent.
     */
    private final Map<String, Resource> mResources = new ConcurrentHashMap<>();
    /**
     * Each Range value in the order it arrived, including those a resource ignores. Tests read the
     * list while handler threads append to it.
     */
    final List<String> rangeHeaders = new CopyOnWriteArrayList<>();

    LocalHttpServer() throws IOException {
        // Port 0 lets the system pick a free port; url() reports it, and the socket accepts only
        // loopback connections.
        mServer = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "local-http");
        // Daemon threads let the JVM exit even if close() is never called.
        t.setDaemon(true);
        t.start();
    }

    Resource serve(String path, byte[] body) {
        Resource r = new Resource(body);
        mResources.put(path, r);
        return r;
    }

    String url(String path) {
        return "http://127.0.0.1:" + mServer.getLocalPort() + path;
    }

    /**
     * A fixed pattern, so tests can compare bytes. The i/251 term keeps it from repeating every
     * 256 bytes: i = 251 gives 7,781 + 1 = 7,782, stored as 102. A misplaced offset therefore
     * shows up as a mismatch.
     */
    static byte[] bytes(int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) b[i] = (byte) (i * 31 + i / 251);
        return b;
    }

    /**
     * close() makes accept throw an IOException, which ends the loop.
     */
    private void acceptLoop() {
        while (!mServer.isClosed()) {
            try {
                Socket s = mServer.accept();
                Thread t = new Thread(() -> handle(s), "local-http-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            // The request line is "METHOD PATH VERSION", so token 1 is the path used for the
            // lookup.
            String path = readLine(in).split(" ")[1];
            String range = null;
            // Headers end at the blank line. readLine also returns "" when the stream ends, so a
            // truncated request ends the loop too.
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                // The prefix match ignores case, and a later Range line replaces an earlier one.
                if (line.regionMatches(true, 0, "Range:", 0, 6)) range = line.substring(6).trim();
            }
            if (range != null) rangeHeaders.add(range);
            OutputStream out = s.getOutputStream();
            Resource r = mResources.get(path);
            if (r == null) {
                out.write(ascii("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"));
                return;
            }
            int start = 0;
            StringBuilder head = new StringBuilder();
            // Only the "bytes=N-" form is honoured, and the span always runs to the end.
            // bytes=300000- on 1,500,000 bytes gives "bytes 300000-1499999/1500000". A value with
            // no number before the dash fails to parse, and the connection closes without a reply.
            if (range != null && !r.ignoreRange && range.startsWith("bytes=")) {
                start = Integer.parseInt(range.substring(6, range.indexOf('-')));
                head.append("HTTP/1.1 206 Partial Content\r\nContent-Range: bytes ").append(start).append('-')
                    .append(r.body.length - 1).append('/').append(r.body.length).append("\r\n");
            } else {
                head.append("HTTP/1.1 200 OK\r\n");
            }
            int end = r.body.length;
            // sendOnly applies only to a ranged reply past offset 0. It sends no Content-Length
            // and closes after sendOnly bytes, so start 1,000 with sendOnly 500 delivers bytes
            // 1,000 to 1,499 while Content-Range promises the rest.
            if (r.sendOnly > 0 && start > 0) {
                end = start + r.sendOnly;
            } else {
                head.append("Content-Length: ").append(end - start).append("\r\n");
            }
            out.write(ascii(head.append("Connection: close\r\n\r\n").toString()));
            // Each 8 KB chunk is flushed before the delay, so the client sees progress during a
            // slowed transfer.
            for (int pos = start; pos < end; pos += 8192) {
                out.write(r.body, pos, Math.min(8192, end - pos));
                out.flush();
                if (r.chunkDelayMs > 0) Thread.sleep(r.chunkDelayMs);
            }
        } catch (IOException | InterruptedException | RuntimeException ignored) {
            // The client went away.
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads one byte at a time up to LF and drops every CR; ISO-8859-1 maps each byte to one
        // char.
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Only the listening socket closes; connections in progress go on until their response ends or
     * fails.
     */
    @Override
    public void close() throws IOException {
        mServer.close();
    }
}
