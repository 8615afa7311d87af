/*
 * Stand-in cloud server for the app's cloud sync, on 127.0.0.1: the parts of Dropbox's files API
 * v2 and Google Drive's API v2 that the app's Dropbox SDK and Drive client calls use. Dropbox and
 * Google's servers cannot be reached here. It stores what it is given under a folder (dropbox/ for
 * the Dropbox paths, drive/ for Drive files as <id>.json and <id>.bin) and answers from that.
 * The app is pointed at it by the system property cloud.server.url (see README).
 *
 *   java -cp <classes and dependencies> com.raldatix.stubs.CloudServer <port> <folder>
 */
package com.raldatix.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/**
 * Serves the Dropbox files API v2 and Google Drive API v2 calls from a local folder on 127.0.0.1.
 * The handle method routes each request by its path to one of four places: the Dropbox switch, the
 * Drive batch splitter, a raw download, or the Drive file handler. Every reply is written out
 * through send. Unlike those services, it never looks at the Authorization header and accepts
 * every request.
 */
public class CloudServer {
    private final HttpServer server;
    private final File dropbox;
    private final File drive;
    private final String base;

    public CloudServer(int port, File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        dropbox = new File(folder, "dropbox");
        drive = new File(folder, "drive");
        dropbox.mkdirs();
        drive.mkdirs();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to put into cloud.server.url. */
    public String url() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CloudServer server = new CloudServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Cloud stand-in server at " + server.url() + ", storing under " + args[1]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = read(exchange);
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.startsWith("/2/files/")) {
                dropbox(exchange, path.substring("/2/files/".length()), body);
            } else if (path.equals("/batch/drive/v2")) {
                batch(exchange, body);
            } else if (path.startsWith("/download/")) {
                File content = new File(drive, path.substring("/download/".length()) + ".bin");
                send(exchange, content.exists() ? 200 : 404, "application/octet-stream", content.exists() ? Files.readAllBytes(content.toPath()) : new byte[0]);
            } else {
                String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
                Response r = drive(override != null ? override : method, exchange.getRequestURI().getRawPath(),
                        exchange.getRequestURI().getRawQuery(), body);
                if (r.location != null) exchange.getResponseHeaders().add("Location", r.location);
                send(exchange, r.status, "application/json", r.body.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] read(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        return in.readAllBytes();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    // ---------------------------------------------------------------- Dropbox files API v2

    private static String time(long ms) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(ms));
    }

    private JsonObject metadata(File file) {
        String display = "/" + dropbox.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        JsonObject m = new JsonObject();
        m.addProperty(".tag", file.isDirectory() ? "folder" : "file");
        m.addProperty("name", file.getName());
        m.addProperty("id", "id:" + Integer.toHexString(display.toLowerCase(Locale.US).hashCode()));
        m.addProperty("path_lower", display.toLowerCase(Locale.US));
        m.addProperty("path_display", display);
        if (file.isFile()) {
            m.addProperty("client_modified", time(file.lastModified()));
            m.addProperty("server_modified", time(file.lastModified()));
            m.addProperty("rev", String.format("%016x", file.lastModified()));
            m.addProperty("size", file.length());
        }
        return m;
    }

    private File dropboxFile(String path) {
        // Paths are lowercased before they are stored, so name and path_display also come back
        // lowercased. Dropbox instead keeps the case the file was created with.
        File file = new File(dropbox, path.toLowerCase(Locale.US));
        if (!file.toPath().normalize().startsWith(dropbox.toPath())) throw new IllegalArgumentException(path);
        return file;
    }

    private static byte[] error(String tag, String detail) {
        return ("{\"error_summary\":\"" + tag + "/" + detail + "/\",\"error\":{\".tag\":\"" + tag + "\",\"" + tag
                + "\":{\".tag\":\"" + detail + "\"" + (detail.equals("conflict") ? ",\"conflict\":{\".tag\":\"folder\"}" : "")
                + "}}}").getBytes(StandardCharsets.UTF_8);
    }

    private void dropbox(HttpExchange exchange, String call, byte[] body) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        JsonObject arg = JsonParser.parseString(header != null ? header : new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String json = "application/json";
        switch (call) {
            case "upload": {
                // The mode argument and all other upload arguments are ignored, and an existing
                // file is always overwritten. In Dropbox, the mode decides what happens on a
                // conflict.
                File file = dropboxFile(arg.get("path").getAsString());
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), body);
                send(exchange, 200, json, metadata(file).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            case "download": {
                File file = dropboxFile(arg.get("path").getAsString());
                if (!file.isFile()) {
                    send(exchange, 409, json, error("path", "not_found"));
                    return;
                }
                exchange.getResponseHeaders().add("Dropbox-API-Result", metadata(file).toString());
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
                return;
            }
            case "list_folder": {
                File folder = dropboxFile(arg.get("path").getAsString());
                if (!folder.isDirectory()) {
                    send(exchange, 409, json, error("path", "not_found"));
                    return;
                }
                JsonArray entries = new JsonArray();
                File[] children = folder.listFiles();
                // The whole folder comes back in one reply with has_more false, and the recursive
                // argument is ignored. Dropbox can page large listings and list subfolders. Here,
                // list_folder/continue always answers with no entries.
                for (File child : children == null ? new File[0] : children) entries.add(metadata(child));
                send(exchange, 200, json, listing(entries));
                return;
            }
            case "list_folder/continue":
                send(exchange, 200, json, listing(new JsonArray()));
                return;
            case "delete": {
                File file = dropboxFile(arg.get("path").getAsString());
                if (!file.exists()) {
                    send(exchange, 409, json, error("path_lookup", "not_found"));
                    return;
                }
                JsonObject m = metadata(file);
                delete(file);
                send(exchange, 200, json, m.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            case "create_folder": {
                File folder = dropboxFile(arg.get("path").getAsString());
                if (folder.exists()) {
                    send(exchange, 409, json, error("path", "conflict"));
                    return;
                }
                folder.mkdirs();
                send(exchange, 200, json, metadata(folder).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            default:
                send(exchange, 404, json, error("path", "not_found"));
        }
    }

    private static byte[] listing(JsonArray entries) {
        JsonObject result = new JsonObject();
        result.add("entries", entries);
        result.addProperty("cursor", "end");
        result.addProperty("has_more", false);
        return result.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) delete(child);
        file.delete();
    }

    // ---------------------------------------------------------------- Google Drive API v2

    private static class Response {
        final int status;
        final String body;
        String location;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private File meta(String id) {
        if (!id.matches("[0-9a-zA-Z]+")) throw new IllegalArgumentException(id);
        return new File(drive, id + ".json");
    }

    private JsonObject load(String id) throws IOException {
        File file = meta(id);
        return file.exists() ? JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject() : null;
    }

    private void save(JsonObject file) throws IOException {
        Files.write(meta(file.get("id").getAsString()).toPath(), file.toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized JsonObject create(JsonObject file) throws IOException {
        String id = "f" + Long.toString(System.nanoTime(), 36);
        file.addProperty("id", id);
        file.addProperty("downloadUrl", base + "/download/" + id);
        if (!file.has("labels")) file.add("labels", JsonParser.parseString("{\"trashed\":false}"));
        save(file);
        return file;
    }

    private List<JsonObject> all() throws IOException {
        List<JsonObject> files = new ArrayList<>();
        File[] stored = drive.listFiles((dir, name) -> name.endsWith(".json"));
        for (File f : stored == null ? new File[0] : stored) files.add(load(f.getName().replace(".json", "")));
        return files;
    }

    private static boolean hasParent(JsonObject file, String parent) {
        if (!file.has("parents")) return false;
        for (JsonElement p : file.getAsJsonArray("parents")) if (parent.equals(p.getAsJsonObject().get("id").getAsString())) return true;
        return false;
    }

    /** The query grammar the app uses: clauses joined by " and ". */
    private static boolean matches(JsonObject file, String q) {
        // Only three clause forms are understood: 'x' in parents, trashed=, and field='value'.
        // Drive's query language has many more operators, such as contains, or, and not.
        for (String clause : q.split(" and ")) {
            clause = clause.trim();
            if (clause.endsWith(" in parents")) {
                if (!hasParent(file, clause.substring(1, clause.indexOf("' in parents")))) return false;
            } else if (clause.startsWith("trashed=")) {
                boolean trashed = file.getAsJsonObject("labels").get("trashed").getAsBoolean();
                if (trashed != Boolean.parseBoolean(clause.substring(8))) return false;
            } else {
                String field = clause.substring(0, clause.indexOf('='));
                String value = clause.substring(clause.indexOf("='") + 2, clause.length() - 1);
                if (!file.has(field) || !value.equals(file.get(field).getAsString())) return false;
            }
        }
        return true;
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private Response drive(String method, String path, String query, byte[] body) throws IOException {
        JsonObject json = body.length > 0 && body[0] == '{' ? JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject() : null;
        String[] parts = path.replaceFirst("^/(upload/)?drive/v2/files/?", "").split("/");
        String id = parts[0];
        if (path.startsWith("/upload/")) {
            // A resumable upload takes all of its content in one request to the upload_id address.
            // Content-Range is ignored and no 308 reply is ever sent, so the chunked uploads that
            // Drive accepts are not handled.
            if (param(query, "upload_id") == null) {
                Response started = new Response(200, "");
                started.location = base + "/upload/drive/v2/files?uploadType=resumable&upload_id=" + create(json).get("id").getAsString();
                return started;
            }
            String uploaded = param(query, "upload_id");
            Files.write(new File(drive, uploaded + ".bin").toPath(), body);
            return new Response(200, load(uploaded).toString());
        }
        if (id.isEmpty()) {
            if (method.equals("POST")) return new Response(200, create(json).toString());
            // All matching files come in a single reply with no nextPageToken, and maxResults is
            // ignored. Drive pages its listings.
            JsonArray items = new JsonArray();
            String q = param(query, "q");
            for (JsonObject file : all()) if (q == null || matches(file, q)) items.add(file);
            JsonObject list = new JsonObject();
            list.add("items", items);
            return new Response(200, list.toString());
        }
        JsonObject file = load(id);
        if (file == null) return new Response(404, "{\"error\":{\"code\":404,\"message\":\"File not found: " + id + "\"}}");
        if (parts.length > 1 && parts[1].equals("children")) {
            JsonArray items = new JsonArray();
            for (JsonObject child : all()) {
                if (hasParent(child, id)) {
                    JsonObject ref = new JsonObject();
                    ref.addProperty("id", child.get("id").getAsString());
                    items.add(ref);
                }
            }
            JsonObject list = new JsonObject();
            list.add("items", items);
            return new Response(200, list.toString());
        }
        if (parts.length > 1 && parts[1].equals("properties")) {
            JsonArray properties = file.has("properties") ? file.getAsJsonArray("properties") : new JsonArray();
            for (int i = properties.size() - 1; i >= 0; i--) {
                // A property is replaced by its key alone, whatever its visibility. Drive treats
                // the same key with different visibilities as separate properties.
                if (properties.get(i).getAsJsonObject().get("key").equals(json.get("key"))) properties.remove(i);
            }
            properties.add(json);
            file.add("properties", properties);
            save(file);
            return new Response(200, json.toString());
        }
        // The fields parameter is not applied. A get, a PATCH and a PUT each return the whole
        // stored file, where Drive returns only the requested fields.
        switch (method) {
            case "DELETE":
                meta(id).delete();
                new File(drive, id + ".bin").delete();
                return new Response(204, "");
            case "PATCH":
            case "PUT":
                for (String key : json.keySet()) {
                    // A PATCH changes only the fields it sends, inside objects such as labels too.
                    if (method.equals("PATCH") && json.get(key).isJsonObject() && file.has(key) && file.get(key).isJsonObject()) {
                        for (String inner : json.getAsJsonObject(key).keySet()) file.getAsJsonObject(key).add(inner, json.getAsJsonObject(key).get(inner));
                    } else {
                        file.add(key, json.get(key));
                    }
                }
                save(file);
                return new Response(200, file.toString());
            default:
                return new Response(200, file.toString());
        }
    }

    /** multipart/mixed batch: each part an HTTP request, answered by a part with its response. */
    private void batch(HttpExchange exchange, byte[] body) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int request = part.indexOf("\r\n\r\n");
            if (request < 0) continue;
            String http = part.substring(request + 4);
            String[] lines = http.split("\r\n", -1);
            String[] requestLine = lines[0].split(" ");
            String method = requestLine[0];
            int blank = http.indexOf("\r\n\r\n");
            for (int i = 1; i < lines.length && !lines[i].isEmpty(); i++) {
                if (lines[i].toLowerCase(Locale.US).startsWith("x-http-method-override:")) method = lines[i].substring(23).trim();
            }
            String content = blank < 0 ? "" : http.substring(blank + 4).trim();
            java.net.URI uri = java.net.URI.create(requestLine[1]);
            Response r = drive(method, uri.getRawPath(), uri.getRawQuery(), content.getBytes(StandardCharsets.UTF_8));
            // Every part's status line says OK whatever its status code, and no part carries a
            // Content-ID. Drive's batch replies give the matching reason phrase and echo each
            // request's Content-ID.
            out.write(("--batch_end\r\nContent-Type: application/http\r\n\r\nHTTP/1.1 " + r.status + " OK\r\n"
                    + "Content-Type: application/json; charset=UTF-8\r\n\r\n" + r.body + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        out.write("--batch_end--\r\n".getBytes(StandardCharsets.UTF_8));
        send(exchange, 200, "multipart/mixed; boundary=batch_end", out.toByteArray());
    }
}
