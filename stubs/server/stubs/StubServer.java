package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers that cannot be had here (Mutopia, raw.githubusercontent.com and, through
 * DriveApi, www.googleapis.com): one HTTPS server on port 443 of this machine, with the certificate
 * that the build makes with keytool. The JVM option -Djdk.net.hosts.file points the host names here.
 * Any host but the Drive API gets the files of one folder under the URL path, with strong ETags,
 * Last-Modified, Range and If-Range; a file beside one, named like it plus ".retry-after", makes it
 * unavailable (503) with that Retry-After.
 *
 * <p>Start: {@code java stubs.StubServer FOLDER KEYSTORE} (password spino-stub); tests call start().
 */
public final class StubServer {
    public static final File FILES = new File(System.getProperty("stub.server.files", "target/stub-server/files"));
    private static final Map<String, HttpHandler> hosts = new ConcurrentHashMap<>();
    private static HttpsServer server;
    /** Pause after each 64 KiB of a file body, as a slow network would; 0 by default. */
    public static volatile int delayPerChunkMs = 0;

    private StubServer() {}

    public static void main(String[] args) throws Exception {
        start(new File(args[0]), new File(args[1]));
        System.out.println("Stand-in server on https://127.0.0.1:443 serving " + args[0]);
    }

    /** Starts the server for the tests once per JVM; a server already on the port is kept. */
    public static synchronized void start() throws Exception {
        start(FILES, new File(System.getProperty("stub.server.keystore")));
    }

    static synchronized void start(File folder, File keystore) throws Exception {
        folder.mkdirs();
        if (server != null) return;
        DeviceHttp.allowPatch();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(keystore)) {
            keys.load(input, "spino-stub".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "spino-stub".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        } catch (BindException running) {
            return;
        }
        route("www.googleapis.com", new DriveApi());
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try (exchange) {
                String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
                hosts.getOrDefault(host, files(folder)).handle(exchange);
            } catch (IOException gone) {
                // The client went away, as a cancelled download does.
            }
        });
        server.start();
    }

    /** Serves one host with its own handler. */
    static void route(String host, HttpHandler handler) {
        hosts.put(host, handler);
    }

    /** SHA-256 in lowercase hex. */
    public static String digest(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", value & 255));
        return hex.toString();
    }

    private static String type(String name) {
        if (name.endsWith(".pdf")) return "application/pdf";
        if (name.endsWith(".mxl")) return "application/vnd.recordare.musicxml";
        if (name.endsWith(".xml") || name.endsWith(".musicxml")) return "application/vnd.recordare.musicxml+xml";
        return "application/octet-stream";
    }

    private static HttpHandler files(File folder) {
        return exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            File retry = new File(file.getPath() + ".retry-after");
            if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (retry.isFile()) {
                exchange.getResponseHeaders().set("Retry-After", Files.readString(retry.toPath()).trim());
                exchange.sendResponseHeaders(503, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            String etag;
            try {
                etag = "\"" + digest(body).substring(0, 32) + "\"";
            } catch (Exception error) {
                throw new IOException(error);
            }
            String modified = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC));
            exchange.getResponseHeaders().set("ETag", etag);
            exchange.getResponseHeaders().set("Last-Modified", modified);
            exchange.getResponseHeaders().set("Content-Type", type(file.getName()));
            send(exchange, body, etag, modified);
        };
    }

    /** Sends a body whole (200) or the range asked for (206), honouring If-Range. */
    static void send(HttpExchange exchange, byte[] body, String etag, String modified) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
        Matcher bytes = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        int start = 0;
        int end = body.length - 1;
        int status = 200;
        if (bytes.matches() && (ifRange == null || ifRange.equals(etag) || ifRange.equals(modified))) {
            start = Integer.parseInt(bytes.group(1));
            if (!bytes.group(2).isEmpty()) end = Math.min(end, Integer.parseInt(bytes.group(2)));
            if (start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        }
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : end - start + 1);
        if (head) return;
        try (OutputStream output = exchange.getResponseBody()) {
            for (int at = start; at <= end; at += 65536) {
                output.write(body, at, Math.min(65536, end + 1 - at));
                output.flush();
                if (delayPerChunkMs > 0) {
                    try {
                        Thread.sleep(delayPerChunkMs);
                    } catch (InterruptedException stop) {
                        return;
                    }
                }
            }
        }
    }
}
