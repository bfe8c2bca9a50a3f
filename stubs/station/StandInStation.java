/*
 * Stand-in for an outside radio station (a Shoutcast-style server), for runs and tests on this machine.
 * It serves the audio files of its files/ folder: one as an endless live stream (/stream), the Shoutcast
 * status line of that stream (/7.html), .pls and .m3u playlists that list its streams, and each file
 * for download (/files/NAME). Paths under /web/ are an ordinary web site: they answer a web page.
 *
 * Run from the project folder: java stubs/station/StandInStation.java [port]
 * (port 8642 by default, the one the app's settings name).
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public class StandInStation {
    public static final int DEFAULT_PORT = 8642;
    private static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final File folder;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    public StandInStation(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new StandInStation(port, new File("stubs/station/files")).start();
        System.out.println("Stand-in station on http://127.0.0.1:" + port + "/stream");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private File streamFile() {
        String[] names = folder.list();
        java.util.Arrays.sort(names);
        return new File(folder, names[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        try {
            // Unlike a Shoutcast v1 server, which answers listeners with an ICY 200 OK status
            // line, the JDK HttpServer always answers with an HTTP status line.
            if (path.equals("/stream") || path.equals("/web/stream")) {
                stream(exchange);
            } else if (path.startsWith("/web/")) {
                send(exchange, 200, "text/html", "<html><head><title>Station</title></head>"
                        + "<body><h1>Welcome</h1><p>Listen at <a href=\"/stream\">/stream</a>.</p></body></html>");
            } else if (path.equals("/7.html")) {
                String title = streamFile().getName().replaceFirst("\\.[^.]*$", "");
                String line;
                synchronized (this) {
                    // Stream status is fixed at 1 and bit rate at 64, where a real server reports
                    // whether a source is connected and its real bit rate.
                    line = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                            + uniqueListeners.size() + ",64," + title;
                }
                send(exchange, 200, "text/html", "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                        + line + "</body></html>");
            } else if (path.equals("/station.pls")) {
                send(exchange, 200, "audio/x-scpls", "[playlist]\nNumberOfEntries=2\nFile1=" + base + "/stream\n"
                        + "Title1=Stand-in station\nLength1=-1\nFile2=" + base + "/web/stream\nTitle2=Stand-in station (web)\n"
                        + "Length2=-1\nVersion=2\n");
            } else if (path.equals("/station.m3u")) {
                send(exchange, 200, "audio/x-mpegurl", "#EXTM3U\n#EXTINF:-1,Stand-in station\n" + base + "/stream\n"
                        + "#EXTINF:-1,Stand-in station (web)\n" + base + "/web/stream\n");
            } else if (path.startsWith("/files/") && new File(folder, path.substring(7)).isFile()) {
                File file = new File(folder, path.substring(7));
                exchange.getResponseHeaders().set("Content-Type", typeOf(file));
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            } else {
                send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
            }
        } finally {
            exchange.close();
        }
    }

    /** Sends the stream file over and over, at about its own pace, until the listener goes away. */
    private void stream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(streamFile().toPath());
        // The count is never checked against MAX_LISTENERS, so a listener past 32 is still served,
        // where Shoutcast turns it away.
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        exchange.getResponseHeaders().set("Content-Type", typeOf(streamFile()));
        exchange.getResponseHeaders().set("icy-name", "Stand-in station");
        exchange.getResponseHeaders().set("icy-br", "64");
        // No icy-metaint header or in-stream titles are sent, even when the client asks with
        // Icy-MetaData: 1.
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                for (int i = 0; i < audio.length; i += 8000) {
                    out.write(audio, i, Math.min(8000, audio.length - i));
                    out.flush();
                    Thread.sleep(1000);
                }
            }
        } catch (IOException | InterruptedException gone) {
            // the listener closed the connection
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static String typeOf(File file) {
        String name = file.getName();
        return name.endsWith(".wav") ? "audio/wav" : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
