// Stands in for Google Drive's server (Drive API v3), which cannot be reached here. A small loopback HTTP
// server answering only the requests the Drive v3 Java client sends for RecordDriveServiceImpl: files.list
// (the q forms the app uses), files.create (folders; files by resumable upload), files.update (name) and
// files.get with alt=media. Files live in a folder it is given: <id>.bin (content) and <id>.json (metadata).
// Point the app at it with -Direcorder.drive.rootUrl=<the URL it prints>.
package com.google.drive.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveStandInServer {

    private static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    private static final String QUOTED = "'((?:[^'\\\\]|\\\\.)*)'";
    private static final Pattern IN_PARENTS = Pattern.compile(QUOTED + "\\s+in\\s+parents");
    private static final Pattern EQUALS = Pattern.compile("(name|mimeType)\\s*=\\s*" + QUOTED);
    private static final Pattern TRASHED = Pattern.compile("trashed\\s*=\\s*(true|false)");
    private static final Pattern HAS_PROPERTY = Pattern.compile(
            "appProperties\\s+has\\s*\\{\\s*key\\s*=\\s*" + QUOTED + "\\s+and\\s+value\\s*=\\s*" + QUOTED + "\\s*\\}");
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final File dir;
    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Map<String, Upload> uploads = new HashMap<>();

    private static class Upload {
        JsonObject metadata;
        String fields;
        File part;
        long received;
    }

    private static class DriveException extends Exception {
        final int code;
        final String reason;

        DriveException(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    private DriveStandInServer(File dir, int port) throws IOException {
        this.dir = dir;
        dir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static DriveStandInServer start(File dir, int port) throws IOException {
        return new DriveStandInServer(dir, port);
    }

    /** The root URL for the Drive client, e.g. "http://127.0.0.1:PORT/" (service path drive/v3/). */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: DriveStandInServer <storage folder> [port]");
            System.exit(2);
        }
        DriveStandInServer s = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Drive stand-in at " + s.getRootUrl() + " storing in " + new File(args[0]).getAbsolutePath());
        System.out.println("Point the app at it with -Direcorder.drive.rootUrl=" + s.getRootUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any non-empty Bearer token is accepted without being checked against the signed-in
            // account, whereas Drive answers 401 for a token it did not issue.
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
                throw new DriveException(401, "required", "Request is missing required authentication credential.");
            }
            String method = ex.getRequestMethod();
            String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override;
            }
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.equals("/drive/v3/files") && method.equals("GET")) {
                list(ex, query);
            } else if (path.equals("/drive/v3/files") && method.equals("POST")) {
                JsonObject file = newFile(readJson(ex));
                store(file);
                Files.write(content(file.get("id").getAsString()).toPath(), new byte[0]);
                sendJson(ex, 200, select(file, query.get("fields")));
            } else if (path.startsWith("/drive/v3/files/") && method.equals("GET")) {
                JsonObject file = load(path.substring("/drive/v3/files/".length()));
                if ("media".equals(query.get("alt"))) {
                    download(ex, file);
                } else {
                    sendJson(ex, 200, select(file, query.get("fields")));
                }
            } else if (path.startsWith("/drive/v3/files/") && method.equals("PATCH")) {
                JsonObject file = load(path.substring("/drive/v3/files/".length()));
                JsonObject changes = readJson(ex);
                // Only the name is taken from an update body, while Drive also applies its other
                // writable fields, such as description or appProperties.
                if (changes.has("name")) {
                    file.addProperty("name", changes.get("name").getAsString());
                }
                store(file);
                sendJson(ex, 200, select(file, query.get("fields")));
            } else if (path.equals("/upload/drive/v3/files") && method.equals("POST")
                    && "resumable".equals(query.get("uploadType"))) {
                startUpload(ex, query);
            } else if (path.equals("/upload/drive/v3/files") && method.equals("PUT") && query.containsKey("upload_id")) {
                putChunk(ex, query.get("upload_id"));
            } else {
                throw new DriveException(404, "notFound", "Not Found: " + method + " " + path);
            }
        } catch (DriveException e) {
            JsonObject item = new JsonObject();
            item.addProperty("domain", "global");
            item.addProperty("reason", e.reason);
            item.addProperty("message", e.getMessage());
            JsonArray errors = new JsonArray();
            errors.add(item);
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            error.add("errors", errors);
            JsonObject body = new JsonObject();
            body.add("error", error);
            sendJson(ex, e.code, body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private void list(HttpExchange ex, Map<String, String> query) throws IOException, DriveException {
        List<String> clauses = splitAnd(query.getOrDefault("q", ""));
        List<JsonObject> all = new ArrayList<>();
        File[] metas = dir.listFiles((d, n) -> n.endsWith(".json"));
        for (File meta : metas == null ? new File[0] : metas) {
            JsonObject file = JsonParser.parseString(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            boolean match = true;
            for (String clause : clauses) {
                match &= matches(file, clause);
            }
            if (match) {
                all.add(file);
            }
        }
        all.sort(Comparator.comparing((JsonObject f) -> Instant.parse(f.get("createdTime").getAsString()))
                .thenComparing(f -> f.get("id").getAsString()));
        // Every match goes in one page, so no nextPageToken is ever given.
        JsonArray files = new JsonArray();
        all.forEach(files::add);
        JsonObject reply = new JsonObject();
        reply.addProperty("kind", "drive#fileList");
        reply.addProperty("incompleteSearch", false);
        reply.add("files", files);
        String fields = query.get("fields");
        sendJson(ex, 200, filter(reply, parseFields(fields == null ? "kind,incompleteSearch,files(kind,id,name,mimeType)" : fields)));
    }

    private static List<String> splitAnd(String q) {
        List<String> clauses = new ArrayList<>();
        int depth = 0;
        int start = 0;
        boolean quoted = false;
        for (int i = 0; i < q.length(); i++) {
            char c = q.charAt(i);
            if (quoted && c == '\\') {
                i++;
            } else if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '{') {
                depth++;
            } else if (!quoted && c == '}') {
                depth--;
            } else if (!quoted && depth == 0 && q.regionMatches(i, " and ", 0, 5)) {
                clauses.add(q.substring(start, i).trim());
                start = i + 5;
            }
        }
        if (!q.trim().isEmpty()) {
            clauses.add(q.substring(start).trim());
        }
        return clauses;
    }

    private static boolean matches(JsonObject file, String clause) throws DriveException {
        Matcher m;
        if ((m = IN_PARENTS.matcher(clause)).matches()) {
            return file.has("parents") && file.getAsJsonArray("parents").contains(new JsonPrimitive(unquote(m.group(1))));
        } else if ((m = EQUALS.matcher(clause)).matches()) {
            return file.has(m.group(1)) && file.get(m.group(1)).getAsString().equals(unquote(m.group(2)));
        } else if ((m = TRASHED.matcher(clause)).matches()) {
            // Nothing is ever trashed here.
            return m.group(1).equals("false");
        } else if ((m = HAS_PROPERTY.matcher(clause)).matches()) {
            JsonObject props = file.getAsJsonObject("appProperties");
            String key = unquote(m.group(1));
            return props != null && props.has(key) && props.get(key).getAsString().equals(unquote(m.group(2)));
        }
        // Only the clause forms matched above are understood. Other Drive query terms, such as
        // contains, not or an or between clauses, get 400 here instead of being evaluated.
        throw new DriveException(400, "invalid", "Invalid Value");
    }

    private static String unquote(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    private JsonObject newFile(JsonObject metadata) throws IOException, DriveException {
        JsonObject file = new JsonObject();
        file.addProperty("kind", "drive#file");
        file.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
        String name = metadata.has("name") ? metadata.get("name").getAsString() : "Untitled";
        file.addProperty("name", name);
        String mime = metadata.has("mimeType") ? metadata.get("mimeType").getAsString() : URLConnection.guessContentTypeFromName(name);
        file.addProperty("mimeType", mime == null ? "application/octet-stream" : mime);
        if (metadata.has("parents")) {
            for (JsonElement parent : metadata.getAsJsonArray("parents")) {
                load(parent.getAsString());
            }
            file.add("parents", metadata.get("parents"));
        }
        if (metadata.has("appProperties")) {
            file.add("appProperties", metadata.get("appProperties"));
        }
        // A file keeps only kind, id, name, mimeType, parents, appProperties and createdTime.
        // Fields Drive also fills, such as size or modifiedTime, are absent, so a fields mask that
        // asks for them gets nothing back for them.
        file.addProperty("createdTime", Instant.now().toString());
        return file;
    }

    private void startUpload(HttpExchange ex, Map<String, String> query) throws IOException, DriveException {
        Upload upload = new Upload();
        upload.metadata = newFile(readJson(ex));
        upload.fields = query.get("fields");
        String uploadId = UUID.randomUUID().toString().replace("-", "");
        upload.part = new File(dir, uploadId + ".upload");
        Files.write(upload.part.toPath(), new byte[0]);
        uploads.put(uploadId, upload);
        String host = ex.getRequestHeaders().getFirst("Host");
        String root = host != null ? "http://" + host + "/" : getRootUrl();
        ex.getResponseHeaders().set("Location", root + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
        ex.sendResponseHeaders(200, -1);
    }

    private void putChunk(HttpExchange ex, String uploadId) throws IOException, DriveException {
        Upload upload = uploads.get(uploadId);
        if (upload == null) {
            throw new DriveException(404, "notFound", "Upload not found: " + uploadId + ".");
        }
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        Matcher m = CONTENT_RANGE.matcher(range == null ? "" : range);
        if (!m.matches()) {
            throw new DriveException(400, "badContent", "Invalid Content-Range: " + range);
        }
        if (m.group(1) != null) {
            long first = Long.parseLong(m.group(1));
            long last = Long.parseLong(m.group(2));
            if (first > upload.received) {
                throw new DriveException(400, "badContent", "Chunk starts after byte " + upload.received + ".");
            }
            byte[] bytes = readBody(ex);
            if (bytes.length != last - first + 1) {
                throw new DriveException(400, "badContent", "Chunk length does not match its Content-Range.");
            }
            try (RandomAccessFile part = new RandomAccessFile(upload.part, "rw")) {
                part.setLength(first);
                part.seek(first);
                part.write(bytes);
            }
            upload.received = last + 1;
        }
        if (!m.group(3).equals("*") && upload.received == Long.parseLong(m.group(3))) {
            uploads.remove(uploadId);
            String id = upload.metadata.get("id").getAsString();
            Files.move(upload.part.toPath(), content(id).toPath(), StandardCopyOption.REPLACE_EXISTING);
            store(upload.metadata);
            sendJson(ex, 200, select(upload.metadata, upload.fields));
        } else {
            if (upload.received > 0) {
                ex.getResponseHeaders().set("Range", "bytes=0-" + (upload.received - 1));
            }
            ex.sendResponseHeaders(308, -1);
        }
    }

    private void download(HttpExchange ex, JsonObject file) throws IOException, DriveException {
        File content = content(file.get("id").getAsString());
        long total = content.length();
        long first = 0;
        long last = total - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range == null ? "" : range);
        boolean partial = total > 0 && m.matches();
        if (partial) {
            first = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) {
                last = Math.min(last, Long.parseLong(m.group(2)));
            }
            if (first > last) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                throw new DriveException(416, "requestedRangeNotSatisfiable", "Request range not satisfiable");
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + total);
        }
        ex.getResponseHeaders().set("Content-Type", file.get("mimeType").getAsString());
        long length = last - first + 1;
        ex.sendResponseHeaders(partial ? 206 : 200, length == 0 ? -1 : length);
        try (RandomAccessFile in = new RandomAccessFile(content, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(first);
            byte[] buffer = new byte[64 * 1024];
            while (length > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, length));
                out.write(buffer, 0, n);
                length -= n;
            }
        }
    }

    private File content(String id) {
        return new File(dir, id + ".bin");
    }

    private JsonObject load(String id) throws IOException, DriveException {
        File meta = new File(dir, id + ".json");
        if (!id.matches("[A-Za-z0-9_-]+") || !meta.isFile()) {
            throw new DriveException(404, "notFound", "File not found: " + id + ".");
        }
        return JsonParser.parseString(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void store(JsonObject file) throws IOException {
        Files.write(new File(dir, file.get("id").getAsString() + ".json").toPath(), gson.toJson(file).getBytes(StandardCharsets.UTF_8));
    }

    /** The File resource as Drive answers it: the asked fields, or kind, id, name and mimeType. */
    private static JsonObject select(JsonObject file, String fields) {
        return filter(file, parseFields(fields == null ? "kind,id,name,mimeType" : fields));
    }

    /** Parses a fields mask such as "nextPageToken, files(id, name,appProperties)"; a null value keeps all below. */
    private static Map<String, Object> parseFields(String fields) {
        Map<String, Object> mask = new LinkedHashMap<>();
        int[] pos = {0};
        parseFields(fields.replace(" ", ""), pos, mask);
        return mask;
    }

    private static void parseFields(String s, int[] pos, Map<String, Object> mask) {
        StringBuilder name = new StringBuilder();
        while (pos[0] < s.length()) {
            char c = s.charAt(pos[0]++);
            if (c == '(') {
                Map<String, Object> sub = new LinkedHashMap<>();
                parseFields(s, pos, sub);
                mask.put(name.toString(), sub);
                name.setLength(0);
            } else if (c == ',' || c == ')') {
                if (name.length() > 0) {
                    mask.put(name.toString(), null);
                    name.setLength(0);
                }
                if (c == ')') {
                    return;
                }
            } else {
                name.append(c);
            }
        }
        if (name.length() > 0) {
            mask.put(name.toString(), null);
        }
    }

    @SuppressWarnings("unchecked")
    private static JsonObject filter(JsonObject object, Map<String, Object> mask) {
        if (mask.containsKey("*")) {
            return object;
        }
        JsonObject result = new JsonObject();
        for (Map.Entry<String, Object> entry : mask.entrySet()) {
            JsonElement value = object.get(entry.getKey());
            if (value != null && entry.getValue() != null && value.isJsonArray()) {
                JsonArray items = new JsonArray();
                for (JsonElement item : value.getAsJsonArray()) {
                    items.add(filter(item.getAsJsonObject(), (Map<String, Object>) entry.getValue()));
                }
                value = items;
            } else if (value != null && entry.getValue() != null && value.isJsonObject()) {
                value = filter(value.getAsJsonObject(), (Map<String, Object>) entry.getValue());
            }
            if (value != null) {
                result.add(entry.getKey(), value);
            }
        }
        return result;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return in.readAllBytes();
    }

    private static JsonObject readJson(HttpExchange ex) throws IOException, DriveException {
        String body = new String(readBody(ex), StandardCharsets.UTF_8);
        try {
            JsonElement json = JsonParser.parseString(body.isEmpty() ? "{}" : body);
            if (json.isJsonObject()) {
                return json.getAsJsonObject();
            }
        } catch (RuntimeException ignored) {
            // answered below
        }
        throw new DriveException(400, "parseError", "Parse Error");
    }

    private void sendJson(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
