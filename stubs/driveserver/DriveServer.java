/*
 * Keeps each account's appDataFolder in memory and serves it on the Drive v3 paths: start()
 * registers answer's routes on the dictionary file server. A resumable POST opens an upload id,
 * and its PUTs collect bytes until Content-Range's total is reached. add() then stores the file.
 * Listing, download and delete read the same map under the class lock.
 */
package driveserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import dictserver.DictFileServer;
import localsignin.LocalSignIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * STAND-IN for Google Drive's server (Drive API v3), which can't be had here: the files of the appDataFolder
 * space, kept in memory per account, served over HTTPS by the dictionary file server stand-in
 * (dictserver.DictFileServer, on 127.0.0.1:443; surefire's argLine maps Drive's host, www.googleapis.com, to
 * this machine and its certificate names that host too). start() starts both.
 *
 * What the Drive v3 client sends for DriveManager's calls:
 *   POST /upload/drive/v3/files?uploadType=resumable  the new file's metadata (JSON: name, parents, which must
 *                                                    hold appDataFolder); answers the upload URL (Location)
 *   PUT  that URL                                    the content (Content-Range bytes a-b/total); the file is
 *                                                    stored once all bytes are in (308 until then)
 *   GET  /drive/v3/files?spaces=appDataFolder&orderBy=...  the list (one page), ordered by modifiedTime,
 *                                                    createdTime or name, each optionally "desc"
 *   GET  /drive/v3/files/{id}?alt=media              the content (a Range header is honoured)
 *   DELETE /drive/v3/files/{id}
 * Every answer holds the fields asked for ("fields", e.g. "nextPageToken, files(id, modifiedTime)"). Each request
 * must carry a Bearer token that the local sign-in (localsignin.LocalSignIn) issued for the drive.appdata
 * scope: 401 otherwise. Unknown ids give 404.
 */
public final class DriveServer {
    public static final String SCOPE = "https://www.googleapis.com/auth/drive.appdata";
    private static final String SPACE = "appDataFolder";
    private static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
    private static final Gson GSON = new Gson();

    /** A file of an account's appDataFolder. */
    public static final class StoredFile {
        public final String id;
        public final String name;
        public final String mimeType;
        public final byte[] content;
        public final Instant createdTime;
        public final Instant modifiedTime;

        StoredFile(String id, String name, String mimeType, byte[] content, Instant time) {
            this.id = id;
            this.name = name;
            this.mimeType = mimeType;
            this.content = content;
            this.createdTime = time;
            this.modifiedTime = time;
        }
    }

    private static final class Upload {
        final String account;
        final JsonObject metadata;
        final String mimeType;
        final String fields;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        Upload(String account, JsonObject metadata, String mimeType, String fields) {
            this.account = account;
            this.metadata = metadata;
            this.mimeType = mimeType;
            this.fields = fields;
        }
    }

    private static final Map<String, Map<String, StoredFile>> files = new HashMap<>();
    private static final Map<String, Upload> uploads = new HashMap<>();
    private static Instant lastTime = Instant.EPOCH;
    private static boolean started;

    private DriveServer() {
    }

    public static synchronized void start() throws Exception {
        if (started) return;
        DictFileServer.serve("/drive/v3/files", DriveServer::handle);
        DictFileServer.serve("/upload/drive/v3/files", DriveServer::handle);
        started = true;
    }

    /** The files of an account's appDataFolder, the newest first. */
    public static synchronized List<StoredFile> files(String account) {
        List<StoredFile> list = new ArrayList<>(folder(account).values());
        list.sort(Comparator.comparing((StoredFile file) -> file.modifiedTime).reversed());
        return list;
    }

    /** Stores a file in an account's appDataFolder as an upload does (modified now). */
    public static synchronized StoredFile add(String account, String name, String mimeType, byte[] content) {
        Instant now = Instant.now();
        // Two files never share a time, so that the order by time is always one.
        lastTime = now.isAfter(lastTime) ? now : lastTime.plusMillis(1);
        StoredFile file = new StoredFile(UUID.randomUUID().toString(), name, mimeType, content, lastTime);
        folder(account).put(file.id, file);
        return file;
    }

    public static synchronized void clear() {
        files.clear();
        uploads.clear();
    }

    private static Map<String, StoredFile> folder(String account) {
        return files.computeIfAbsent(account, key -> new LinkedHashMap<>());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            synchronized (DriveServer.class) {
                answer(exchange);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error(400, String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String account = authorization != null && authorization.startsWith("Bearer ")
                ? LocalSignIn.accountOf(authorization.substring(7), SCOPE) : null;
        if (account == null) {
            send(exchange, 401, error(401, "Request had invalid authentication credentials."));
            return;
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        Map<String, StoredFile> folder = folder(account);

        if (path.startsWith("/upload/")) {
            if ("POST".equals(method) && "resumable".equals(query.get("uploadType"))) {
                JsonObject metadata = body.length == 0 ? new JsonObject()
                        : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                JsonArray parents = metadata.getAsJsonArray("parents");
                if (parents == null || !parents.contains(GSON.toJsonTree(SPACE))) {
                    send(exchange, 403, error(403, "The granted scopes only give access to the appDataFolder."));
                    return;
                }
                String id = UUID.randomUUID().toString();
                uploads.put(id, new Upload(account, metadata,
                        exchange.getRequestHeaders().getFirst("X-Upload-Content-Type"), query.get("fields")));
                exchange.getResponseHeaders().set("Location", "https://" + exchange.getRequestHeaders().getFirst("Host")
                        + path + "?uploadType=resumable&upload_id=" + id);
                send(exchange, 200, new byte[0]);
            } else if ("PUT".equals(method) && uploads.containsKey(query.get("upload_id"))) {
                Upload upload = uploads.get(query.get("upload_id"));
                if (!upload.account.equals(account)) {
                    send(exchange, 404, error(404, "Upload not found."));
                    return;
                }
                upload.received.write(body);
                Matcher range = RANGE.matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
                if (range.matches() && upload.received.size() < Long.parseLong(range.group(3))) {
                    exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.received.size() - 1));
                    send(exchange, 308, new byte[0]);
                    return;
                }
                uploads.remove(query.get("upload_id"));
                String name = upload.metadata.has("name") ? upload.metadata.get("name").getAsString() : "Untitled";
                StoredFile file = add(account, name, upload.mimeType, upload.received.toByteArray());
                send(exchange, 200, json(select(describe(file), upload.fields, "kind,id,name,mimeType")));
            } else {
                // Drive also takes media and multipart uploads, and updates a file by PATCH; here
                // anything but a resumable POST or its PUT answers 400.
                send(exchange, 400, error(400, "Only resumable uploads are served."));
            }
            return;
        }

        String id = path.length() > "/drive/v3/files/".length() ? path.substring("/drive/v3/files/".length()) : null;
        if (id == null && "GET".equals(method)) {
            List<JsonObject> listed = new ArrayList<>();
            // The q and pageToken parameters are never read, so every file of the space is listed
            // whatever the query, whereas Drive filters the list by q.
            if (Arrays.asList(query.getOrDefault("spaces", "drive").split(",")).contains(SPACE)) {
                List<StoredFile> sorted = new ArrayList<>(folder.values());
                sorted.sort(order(query.getOrDefault("orderBy", "")));
                for (StoredFile file : sorted) listed.add(describe(file));
            }
            JsonObject list = new JsonObject();
            list.addProperty("kind", "drive#fileList");
            list.addProperty("incompleteSearch", false);
            JsonArray array = new JsonArray();
            listed.forEach(array::add);
            list.add("files", array);
            // All files come on one page: pageSize is ignored and no nextPageToken is ever
            // written, unlike Drive, which pages the list (100 files a page by default).
            send(exchange, 200, json(select(list, query.get("fields"), "kind,incompleteSearch,files(kind,id,name,mimeType)")));
        } else if (id == null || !folder.containsKey(id)) {
            send(exchange, 404, error(404, "File not found: " + id + "."));
        } else if ("DELETE".equals(method)) {
            folder.remove(id);
            send(exchange, 204, null);
        } else if ("GET".equals(method) && "media".equals(query.get("alt"))) {
            byte[] content = folder.get(id).content;
            Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)")
                    .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            if (range.matches() && content.length > 0) {
                int from = Integer.parseInt(range.group(1));
                int to = range.group(2).isEmpty() ? content.length - 1
                        : (int) Math.min(Long.parseLong(range.group(2)), content.length - 1);
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
                send(exchange, 206, Arrays.copyOfRange(content, from, to + 1));
            } else {
                send(exchange, 200, content);
            }
        } else {
            // A GET without alt=media answers 400 here, whereas Drive answers it with the file's
            // metadata.
            send(exchange, 400, error(400, "Only alt=media downloads are served."));
        }
    }

    private static JsonObject describe(StoredFile file) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", "drive#file");
        json.addProperty("id", file.id);
        json.addProperty("name", file.name);
        json.addProperty("mimeType", file.mimeType);
        JsonArray parents = new JsonArray();
        parents.add(SPACE);
        json.add("parents", parents);
        json.addProperty("createdTime", file.createdTime.toString());
        json.addProperty("modifiedTime", file.modifiedTime.toString());
        json.addProperty("size", String.valueOf(file.content.length));
        return json;
    }

    private static Comparator<StoredFile> order(String orderBy) {
        Comparator<StoredFile> order = (a, b) -> 0;
        for (String key : orderBy.split(",")) {
            String[] words = key.trim().split("\\s+");
            Comparator<StoredFile> next;
            switch (words[0]) {
                case "modifiedTime": next = Comparator.comparing(file -> file.modifiedTime); break;
                case "createdTime": next = Comparator.comparing(file -> file.createdTime); break;
                case "name": next = Comparator.comparing(file -> file.name); break;
                case "": continue;
                // Only these three sort keys are known here; other keys Drive accepts, such as
                // folder, starred or quotaBytesUsed, throw, and handle turns that into a 400.
                default: throw new IllegalArgumentException("Sorting is not supported for the field " + words[0]);
            }
            order = order.thenComparing(words.length > 1 && words[1].equals("desc") ? next.reversed() : next);
        }
        return order;
    }

    /** The members of a JSON object that a fields selector (e.g. "nextPageToken, files(id, name)") names. */
    private static JsonObject select(JsonObject object, String fields, String defaults) {
        JsonObject selected = new JsonObject();
        for (Map.Entry<String, String> field : parseFields(fields == null ? defaults : fields).entrySet()) {
            JsonElement value = object.get(field.getKey());
            if (value == null) continue;
            if (field.getValue() != null && value.isJsonArray()) {
                JsonArray array = new JsonArray();
                for (JsonElement item : value.getAsJsonArray()) array.add(select(item.getAsJsonObject(), field.getValue(), null));
                value = array;
            }
            selected.add(field.getKey(), value);
        }
        return selected;
    }

    /** Top-level names of a fields selector, each with its sub-selector (inside parentheses) or null. */
    private static Map<String, String> parseFields(String fields) {
        Map<String, String> parsed = new LinkedHashMap<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= fields.length(); i++) {
            char c = i < fields.length() ? fields.charAt(i) : ',';
            if (c == '(') depth++;
            if (c == ')') depth--;
            if (c == ',' && depth == 0) {
                String part = fields.substring(start, i).trim();
                int open = part.indexOf('(');
                if (!part.isEmpty()) {
                    parsed.put(open < 0 ? part : part.substring(0, open).trim(),
                            open < 0 ? null : part.substring(open + 1, part.lastIndexOf(')')));
                }
                start = i + 1;
            }
        }
        return parsed;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                    equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static byte[] error(int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject wrapper = new JsonObject();
        wrapper.add("error", error);
        return json(wrapper);
    }

    private static byte[] json(JsonObject object) {
        return GSON.toJson(object).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (body != null && body.length > 0 && !exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        }
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
