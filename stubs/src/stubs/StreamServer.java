/*
 * Stand-in for the app's streaming server (SHOUTcast-style), written for local runs and tests.
 * It is not part of the app. It serves the shipped audio files (stubs/files, src/main/assets),
 * a live stream at /live (the live source file sent in a loop, paced to its bitrate) and, for
 * that stream, the SHOUTcast v1 status page /7.html computed from its own listener state.
 * Port: system property stub.port, else env STUB_PORT, else 18642.
 * Alone: java stubs/src/stubs/StreamServer.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StreamServer {

    public static final int DEFAULT_PORT = 18642;
    /**
     * This limit is only reported on the status page and never enforced here; a SHOUTcast server
     * turns listeners away once it is full.
     */
    private static final int MAX_LISTENERS = 32;
    private static final String LIVE_SOURCE = "tracks/live.mp3";
    /**
     * The live stream ends after 30 seconds in this stub, whereas a SHOUTcast server keeps sending
     * for as long as its source is connected.
     */
    private static final long LIVE_LIMIT_MS = 30_000;
    private static StreamServer shared;

    private final int port;
    private final File[] roots;
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private HttpServer server;
    private ExecutorService executor;
    private int listeners;
    private int peakListeners;
    private int passes;

    public StreamServer(int port, File... roots) {
        this.port = port;
        this.roots = roots;
    }

    public static int configuredPort() {
        String value = System.getProperty("stub.port", System.getenv("STUB_PORT"));
        return value == null || value.isEmpty() ? DEFAULT_PORT : Integer.parseInt(value.trim());
    }

    public static synchronized StreamServer shared() throws IOException {
        if (shared == null) {
            shared = new StreamServer(configuredPort(), new File("stubs/files"), new File("src/main/assets")).start();
        }
        return shared;
    }

    public static void main(String[] args) throws Exception {
        StreamServer server = new StreamServer(configuredPort(), new File("stubs/files"), new File("src/main/assets")).start();
        System.out.println("Streaming server stand-in on http://localhost:" + server.getPort() + "/");
        Thread.currentThread().join();
    }

    public synchronized StreamServer start() throws IOException {
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-stream-server");
            thread.setDaemon(true);
            return thread;
        });
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        // started from a daemon thread, so that the server's dispatcher thread is a daemon too
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            if (!head && !"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
            } else if (path.equals("/live")) {
                live(exchange, head);
            } else if (path.equals("/7.html")) {
                send(exchange, head, "text/html", status().getBytes(StandardCharsets.UTF_8));
            } else if (path.contains("..")) {
                exchange.sendResponseHeaders(403, -1);
            } else {
                File file = find(path.substring(1));
                if (file == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    send(exchange, head, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        }
    }

    private File find(String path) {
        for (File root : roots) {
            File file = new File(root, path);
            if (!path.isEmpty() && file.isFile()) {
                return file;
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, boolean head, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (extension) {
            case "mp3": return "audio/mpeg";
            case "ogg": return "audio/ogg";
            case "wav": return "audio/wav";
            case "m3u": return "audio/x-mpegurl";
            case "html": return "text/html";
            default: return "application/octet-stream";
        }
    }

    /** Sends the live source in a loop, paced to its bitrate, until the client leaves or the time limit. */
    private void live(HttpExchange exchange, boolean head) throws IOException {
        File file = find(LIVE_SOURCE);
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        int bitrate = bitrate(data);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-br", Integer.toString(bitrate));
        exchange.getResponseHeaders().set("icy-name", "Stand-in live stream");
        if (head) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
        }
        uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        try {
            // The reply is a plain HTTP 200 with a chunked body. A SHOUTcast v1 server answers
            // with an "ICY 200 OK" status line and can insert metadata into the stream, which this
            // stub never does.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int chunk = Math.max(1, bitrate * 1000 / 8 / 4);
            long end = System.currentTimeMillis() + LIVE_LIMIT_MS;
            int offset = 0;
            while (System.currentTimeMillis() < end) {
                if (offset == 0) {
                    synchronized (this) {
                        passes++;
                    }
                }
                int length = Math.min(chunk, data.length - offset);
                out.write(data, offset, length);
                out.flush();
                offset = (offset + length) % data.length;
                Thread.sleep(250L * length / chunk);
            }
        } catch (IOException | InterruptedException e) {
            // the client left or the server stops
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    /** Bitrate in kbit/s from the first MPEG audio layer III frame header; 128 when none is found. */
    private static int bitrate(byte[] data) {
        int[] mpeg1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] mpeg2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        for (int i = 0; i + 2 < data.length; i++) {
            int index = (data[i + 2] >> 4) & 0xF;
            if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xE6) == 0xE2 && index > 0 && index < 15) {
                return ((data[i + 1] & 0x18) == 0x18 ? mpeg1 : mpeg2)[index];
            }
        }
        return 128;
    }

    /** SHOUTcast v1 7.html: current, status, peak, max, unique listeners, bitrate, song title. */
    private synchronized String status() throws IOException {
        File file = find(LIVE_SOURCE);
        int bitrate = file == null ? 0 : bitrate(Files.readAllBytes(file.toPath()));
        String name = LIVE_SOURCE.substring(LIVE_SOURCE.lastIndexOf('/') + 1, LIVE_SOURCE.lastIndexOf('.'));
        // The song title field holds the source file's name and a pass count, not the title of the
        // track that is playing as in SHOUTcast.
        return "<html><body>" + listeners + "," + (server != null ? 1 : 0) + "," + peakListeners + ","
                + MAX_LISTENERS + "," + uniqueListeners.size() + "," + bitrate + "," + name + " #" + passes
                + "</body></html>";
    }
}
