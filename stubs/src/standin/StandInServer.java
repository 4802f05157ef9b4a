/*
 * Stand-in for the collector and the inbox servers, which can't be had here. One small HTTPS
 * server on 127.0.0.1:8881 (collector.analytics.example, collector-test.analytics.example) and
 * 127.0.0.1:8886 (inbox.example, inbox-staging.example); the JVM reaches it through
 * -Djdk.net.hosts.file=stubs/hosts and -Djavax.net.ssl.trustStore=stubs/server.p12.
 *
 * POST /event/{key} and /meta/{key}: the body is gunzipped and parsed, kept in order and printed;
 * 200, or 400 for a body that doesn't parse. GET or POST /message/v1.1/fetch/{appKey}/{sphereId}:
 * the campaigns of the file given at start, with Last-Modified (304 for a matching
 * If-Modified-Since) and SPR-Fetch-Interval when one is set; a POST that lists known campaigns
 * gets metadata alone, with is_modified false, for each one whose modified time is unchanged.
 * GET /images/{name}: a file of the image folder given at start.
 *
 * It speaks HTTP/1.1 itself, one request a connection, because the JDK's server changes the case
 * of header names and the SDK looks its headers up by exact name.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    public static final int COLLECTOR_PORT = 8881;
    public static final int INBOX_PORT = 8886;

    /** One request as the server received it; body is null when it had none. */
    public static class Received {
        public final String method;
        public final String path;
        public final JSONObject body;
        public final int status;

        Received(String method, String path, JSONObject body, int status) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.status = status;
        }

        @Override
        public String toString() {
            return method + " " + path + " -> " + status + (body != null ? " " + body : "");
        }
    }

    private final File campaignFile;
    private final File imageDir;
    private final List<Received> received = new ArrayList<>();
    private final List<ServerSocket> sockets = new ArrayList<>();
    private volatile String fetchInterval;
    private volatile boolean available = true;
    private boolean print = true;

    public StandInServer(File campaignFile, File imageDir) {
        this.campaignFile = campaignFile;
        this.imageDir = imageDir;
    }

    public void start(File keyStore, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStore)) {
            store.load(input, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        for (int port : new int[]{COLLECTOR_PORT, INBOX_PORT}) {
            ServerSocket socket = ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            sockets.add(socket);
            Thread acceptor = new Thread(() -> accept(socket), "stand-in-" + port);
            acceptor.setDaemon(true);
            acceptor.start();
        }
    }

    public void stop() {
        for (ServerSocket socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        sockets.clear();
    }

    public void setPrint(boolean print) {
        this.print = print;
    }

    /** The SPR-Fetch-Interval header of fetch replies; null sends none. */
    public void setFetchInterval(String fetchInterval) {
        this.fetchInterval = fetchInterval;
    }

    /** While unavailable the collector refuses every request with 503, as a server that is down. */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    public synchronized List<Received> received(String pathPrefix) {
        List<Received> result = new ArrayList<>();
        for (Received r : received) {
            if (r.path.startsWith(pathPrefix)) {
                result.add(r);
            }
        }
        return result;
    }

    public synchronized void clear() {
        received.clear();
    }

    private synchronized void keep(Received r) {
        received.add(r);
        if (print) {
            System.out.println("[stand-in] " + r);
        }
    }

    private void accept(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread worker = new Thread(() -> serve(socket), "stand-in-request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(10000);
            InputStream input = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(input);
            if (requestLine == null || requestLine.isEmpty()) {
                return;
            }
            String[] parts = requestLine.split(" ");
            Map<String, String> headers = new HashMap<>();
            String line;
            while ((line = readLine(input)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            int read = 0;
            while (read < body.length) {
                int n = input.read(body, read, body.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            if ("gzip".equals(headers.get("content-encoding"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            handle(parts[0], parts.length > 1 ? parts[1] : "/", headers, body, s.getOutputStream());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handle(String method, String target, Map<String, String> headers, byte[] body, OutputStream out) throws IOException {
        String path = target.split("\\?")[0];
        if ("POST".equals(method) && (path.startsWith("/event/") || path.startsWith("/meta/"))) {
            if (!available) {
                keep(new Received(method, path, parse(body), 503));
                respond(out, 503, null, null, null);
                return;
            }
            JSONObject json = parse(body);
            int status = json != null ? 200 : 400;
            keep(new Received(method, path, json, status));
            respond(out, status, "application/json", null, json != null ? "{\"result\":\"ok\"}" : "{\"result\":\"bad request\"}");
        } else if (path.startsWith("/message/v1.1/fetch/")) {
            fetch(method, target, headers, body, out);
        } else if ("GET".equals(method) && path.startsWith("/images/")) {
            File file = new File(imageDir, path.substring("/images/".length()));
            if (imageDir != null && file.isFile() && file.getParentFile().equals(imageDir)) {
                keep(new Received(method, path, null, 200));
                respondBytes(out, 200, "image/png", null, Files.readAllBytes(file.toPath()));
            } else {
                respond(out, 404, null, null, null);
            }
        } else {
            respond(out, 404, null, null, null);
        }
    }

    private void fetch(String method, String target, Map<String, String> headers, byte[] body, OutputStream out) throws IOException {
        String lastModified = httpDate(campaignFile.lastModified());
        Map<String, String> extra = new HashMap<>();
        extra.put("Last-Modified", lastModified);
        if (fetchInterval != null) {
            extra.put("SPR-Fetch-Interval", fetchInterval);
        }
        JSONObject request = "POST".equals(method) ? parse(body) : null;
        if (lastModified.equals(headers.get("if-modified-since"))) {
            keep(new Received(method, target, request, 304));
            respond(out, 304, null, extra, null);
            return;
        }
        try {
            JSONObject file = new JSONObject(new String(Files.readAllBytes(campaignFile.toPath()), StandardCharsets.UTF_8));
            Map<String, Long> known = new HashMap<>();
            JSONArray listed = request != null ? request.optJSONArray("campaigns") : null;
            for (int i = 0; listed != null && i < listed.length(); i++) {
                known.put(listed.getJSONObject(i).getString("id"), listed.getJSONObject(i).getLong("modified"));
            }
            JSONArray campaigns = new JSONArray();
            JSONArray all = file.getJSONArray("campaigns");
            for (int i = 0; i < all.length(); i++) {
                JSONObject campaign = all.getJSONObject(i);
                JSONObject metadata = campaign.getJSONObject("metadata");
                Long modified = known.get(metadata.getString("id"));
                if (modified != null && modified == metadata.getLong("modified")) {
                    JSONObject unchanged = new JSONObject(metadata.toString()).put("is_modified", false);
                    campaigns.put(new JSONObject().put("metadata", unchanged));
                } else {
                    metadata.put("is_modified", true);
                    campaigns.put(campaign);
                }
            }
            keep(new Received(method, target, request, 200));
            respond(out, 200, "application/json", extra, new JSONObject().put("campaigns", campaigns).toString());
        } catch (JSONException e) {
            keep(new Received(method, target, request, 500));
            respond(out, 500, null, null, null);
        }
    }

    private static JSONObject parse(byte[] body) {
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }

    private static String httpDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    private static void respond(OutputStream out, int status, String type, Map<String, String> headers, String body) throws IOException {
        respondBytes(out, status, type, headers, body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0]);
    }

    private static void respondBytes(OutputStream out, int status, String type, Map<String, String> headers, byte[] body) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
        if (type != null) {
            head.append("Content-Type: ").append(type).append("\r\n");
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
        }
        head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 304: return "Not Modified";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 503: return "Service Unavailable";
            default: return "Error";
        }
    }

    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = input.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return c == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    /** Args: campaign file, image folder, key store (its password is "changeit"). */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File(args[0]), new File(args[1]));
        server.start(new File(args[2]), "changeit");
        System.out.println("[stand-in] collector on 127.0.0.1:" + COLLECTOR_PORT + ", inbox on 127.0.0.1:" + INBOX_PORT);
        Thread.currentThread().join();
    }
}
