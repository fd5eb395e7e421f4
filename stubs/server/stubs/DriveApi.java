package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Stand-in for the Google Drive REST API at www.googleapis.com, served by StubServer: only what the
 * app and its Drive proxy carry. A bearer token of the sign-in stand-in names its account; each
 * account sees its own files, kept in memory with a version that makes their strong ETag.
 */
public final class DriveApi implements HttpHandler {
    private static final Pattern FILE = Pattern.compile("/(upload/)?drive/v3/files(?:/([\\w-]+))?");
    private final Map<String, Item> files = new ConcurrentHashMap<>();
    private final Map<String, Item> sessions = new ConcurrentHashMap<>();
    /** The Range header of the last media download, for tests of resuming. */
    public static volatile String lastRange;

    private static final class Item {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final String owner;
        JSONObject metadata = new JSONObject();
        byte[] content = new byte[0];
        int version = 1;
        ByteArrayOutputStream upload;

        Item(String owner) {
            this.owner = owner;
        }

        String etag() {
            return "\"v" + version + "\"";
        }

        JSONObject json() throws Exception {
            // Returns every stored metadata key plus id, size and version whatever the request's
            // fields parameter asks for. The real API returns only the fields named, or a small
            // default set.
            return new JSONObject(metadata.toString()).put("id", id).put("size", String.valueOf(content.length)).put("version", String.valueOf(version));
        }
    }

    static String account(HttpExchange exchange) {
        String header = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String[] parts = header.startsWith("Bearer ") ? header.substring(7).split("\\.") : new String[0];
        if (parts.length != 3 || !parts[0].equals("stub-token")) return null;
        return new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String owner = account(exchange);
            if (owner == null) {
                // The real API puts an object with code and message under "error". This stub puts
                // a plain string there, here and in its 404, 405, 412 and 400 answers.
                reply(exchange, 401, new JSONObject().put("error", "unauthenticated"), null);
                return;
            }
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equals("/drive/v3/about")) {
                reply(exchange, 200, new JSONObject().put("user", new JSONObject()
                    .put("permissionId", StubServer.digest(owner.getBytes(StandardCharsets.UTF_8)).substring(0, 20))
                    .put("displayName", owner.replaceAll("@.*", ""))
                    .put("emailAddress", owner)), null);
                return;
            }
            Matcher route = FILE.matcher(path);
            if (!route.matches()) {
                reply(exchange, 404, new JSONObject().put("error", "notFound"), null);
                return;
            }
            boolean upload = route.group(1) != null;
            Matcher session = Pattern.compile("upload_id=([\\w-]+)").matcher(query);
            if (upload && method.equals("PUT") && session.find()) {
                chunk(exchange, sessions.get(session.group(1)), body);
                return;
            }
            Item item;
            if (route.group(2) == null) {
                if (!method.equals("POST")) {
                    reply(exchange, 405, new JSONObject().put("error", "method"), null);
                    return;
                }
                item = new Item(owner);
            } else {
                item = files.get(route.group(2));
                if (item == null || !item.owner.equals(owner)) {
                    reply(exchange, 404, new JSONObject().put("error", "notFound"), null);
                    return;
                }
                String match = exchange.getRequestHeaders().getFirst("If-Match");
                if (match != null && !match.equals(item.etag())) {
                    reply(exchange, 412, new JSONObject().put("error", "conditionNotMet"), null);
                    return;
                }
                if (method.equals("GET")) {
                    if (query.contains("alt=media")) {
                        lastRange = exchange.getRequestHeaders().getFirst("Range");
                        exchange.getResponseHeaders().set("ETag", item.etag());
                        StubServer.send(exchange, item.content, item.etag(), null);
                    } else reply(exchange, 200, item.json(), item.etag());
                    return;
                }
            }
            // Any method other than GET on an existing file reaches this update path. A DELETE
            // with no body therefore keeps the file, bumps its version and answers 200 with its
            // JSON, where the real API removes it and answers 204.
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            synchronized (item) {
                if (query.contains("uploadType=multipart")) {
                    Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(type);
                    if (!boundary.find()) throw new IllegalArgumentException("boundary");
                    String[] parts = new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary.group(1)));
                    update(item, new String(part(parts[1]).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                    item.content = part(parts[2]).getBytes(StandardCharsets.ISO_8859_1);
                } else if (body.length > 0) {
                    update(item, new String(body, StandardCharsets.UTF_8));
                }
                if (query.contains("uploadType=resumable")) {
                    String id = UUID.randomUUID().toString();
                    sessions.put(id, item);
                    exchange.getResponseHeaders().set("Location", "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
                    reply(exchange, 200, new JSONObject(), null);
                    return;
                }
                if (route.group(2) != null) item.version++;
                files.put(item.id, item);
                reply(exchange, 200, item.json(), item.etag());
            }
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            try {
                reply(exchange, 400, new JSONObject().put("error", String.valueOf(error)), null);
            } catch (Exception ignored) {}
        }
    }

    private static void update(Item item, String json) throws Exception {
        JSONObject changes = new JSONObject(json.isEmpty() ? "{}" : json);
        for (Iterator<String> keys = changes.keys(); keys.hasNext();) {
            String key = keys.next();
            item.metadata.put(key, changes.get(key));
        }
    }

    /** The body of one multipart part: what follows its blank line, less the closing line break. */
    private static String part(String text) {
        String body = text.substring(text.indexOf("\r\n\r\n") + 4);
        return body.endsWith("\r\n") ? body.substring(0, body.length() - 2) : body;
    }

    /** One chunk of a resumable upload: 308 with the Range held so far, then the file when complete. */
    private void chunk(HttpExchange exchange, Item item, byte[] body) throws Exception {
        Matcher range = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
        if (item == null || !range.matches()) {
            reply(exchange, 404, new JSONObject().put("error", "noSession"), null);
            return;
        }
        synchronized (item) {
            if (item.upload == null) item.upload = new ByteArrayOutputStream();
            if (Long.parseLong(range.group(1)) != item.upload.size() || Long.parseLong(range.group(2)) - Long.parseLong(range.group(1)) + 1 != body.length) {
                reply(exchange, 400, new JSONObject().put("error", "badRange"), null);
                return;
            }
            item.upload.write(body);
            if (item.upload.size() < Long.parseLong(range.group(3))) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (item.upload.size() - 1));
                exchange.sendResponseHeaders(308, -1);
                return;
            }
            item.content = item.upload.toByteArray();
            item.upload = null;
            if (files.containsKey(item.id)) item.version++;
            files.put(item.id, item);
            reply(exchange, 200, item.json(), item.etag());
        }
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json, String etag) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        if (etag != null) exchange.getResponseHeaders().set("ETag", etag);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
