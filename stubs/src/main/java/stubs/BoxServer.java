/*
 * Keeps folders, files and the accepted tokens in static fields shared by every server started in
 * one process.
 */
package stubs;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the Box API (api.box.com/2.0) and its upload host (upload.box.com/api/2.0), on
 * 127.0.0.1: folders and files in memory, root folder "0", the Bearer tokens given at the start.
 *   GET    /2.0/folders/{id}/items?usemarker=true[&marker=..]   one page of pageSize entries, next_marker
 *   GET    /2.0/files/{id}/content[?version=] 302 to /dl/{id}?version=, which gives the bytes and
 *                                            Content-Disposition: attachment; filename="..."; filename*=UTF-8''...
 *   DELETE /2.0/files/{id}, /2.0/folders/{id}[?recursive=true]
 *   POST   /api/2.0/files/content            multipart: "attributes" {"name","parent":{"id"},content_*_at}, then "file";
 *                                            content-md5 header = SHA-1 of the content when given
 * folder(parent, name) makes a folder. Start: java -cp "001_SolriDor/target/lib/*" stubs.BoxServer <port> <token>...
 */
public class BoxServer {
    /** Entries per page when the request gives no limit. */
    public static int pageSize = 100;

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Map<String, Item> ITEMS = new LinkedHashMap<String, Item>();
    private static final Set<String> TOKENS = new HashSet<String>();
    private static int lastId;

    static class Item {
        String id, type, name, parent, created, versionId;
        byte[] content;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    }

    public static synchronized HttpServer start(int port, String... tokens) throws IOException {
        TOKENS.addAll(Arrays.asList(tokens));
        if (!ITEMS.containsKey("0"))
            ITEMS.put("0", item("folder", "All Files", null));
        return StandIns.serve(port, BoxServer::handle);
    }

    private static Item item(String type, String name, String parent) {
        Item i = new Item();
        i.id = type.equals("folder") && parent == null ? "0" : String.valueOf(++lastId);
        i.type = type;
        i.name = name;
        i.parent = parent;
        i.created = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        return i;
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> query = StandIns.query(ex);
        Matcher m;
        if (method.equals("GET") && (m = Pattern.compile("/dl/(\\w+)").matcher(path)).matches()) {
            download(ex, ITEMS.get(m.group(1)), query.get("version"));
            return;
        }
        if (!StandIns.bearer(ex, TOKENS)) {
            error(ex, 401, "unauthorized", "The access token is missing or not valid.");
            return;
        }
        if (method.equals("GET") && (m = Pattern.compile("/2\\.0/folders/(\\w+)/items").matcher(path)).matches())
            list(ex, find(m.group(1), "folder"), query);
        else if (method.equals("GET") && (m = Pattern.compile("/2\\.0/files/(\\w+)/content").matcher(path)).matches())
            redirect(ex, find(m.group(1), "file"), query.get("version"));
        else if (method.equals("DELETE") && (m = Pattern.compile("/2\\.0/(file|folder)s/(\\w+)").matcher(path)).matches())
            delete(ex, find(m.group(2), m.group(1)), "true".equals(query.get("recursive")));
        else if (method.equals("POST") && path.equals("/api/2.0/files/content"))
            upload(ex);
        else
            error(ex, 404, "not_found", "No such API call: " + method + " " + path);
    }

    private static Item find(String id, String type) {
        Item i = ITEMS.get(id);
        return i != null && i.type.equals(type) ? i : null;
    }

    private static List<Item> children(String folderId) {
        List<Item> out = new ArrayList<Item>();
        for (Item i : ITEMS.values())
            if (folderId.equals(i.parent))
                out.add(i);
        return out;
    }

    private static void list(HttpExchange ex, Item folder, Map<String, String> query) throws IOException {
        if (folder == null) {
            error(ex, 404, "not_found", "Not Found");
            return;
        }
        // The limit, offset and usemarker parameters are ignored, so every call pages by marker
        // with pageSize entries, whereas Box honors a limit of up to 1000 and, without
        // usemarker=true, pages by offset and reports total_count.
        int limit = pageSize;
        int offset;
        try {
            offset = query.containsKey("marker") ? Integer.parseInt(new String(Base64.getDecoder().decode(query.get("marker")), StandardCharsets.UTF_8)) : 0;
        } catch (IllegalArgumentException e) {
            error(ex, 400, "invalid_parameter", "Invalid value '" + query.get("marker") + "' for marker.");
            return;
        }
        List<Item> all = children(folder.id);
        ObjectNode reply = JSON.createObjectNode();
        for (Item i : all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()))) {
            ObjectNode e = reply.withArray("entries").addObject();
            e.put("type", i.type).put("id", i.id).put("name", i.name).put("created_at", i.created).put("modified_at", i.created);
        }
        if (!reply.has("entries"))
            reply.putArray("entries");
        reply.put("limit", limit);
        if (offset + limit < all.size())
            reply.put("next_marker", Base64.getEncoder().encodeToString(String.valueOf(offset + limit).getBytes(StandardCharsets.UTF_8)));
        else
            reply.putNull("next_marker");
        StandIns.reply(ex, 200, "application/json", reply.toString());
    }

    private static void redirect(HttpExchange ex, Item file, String versionId) throws IOException {
        if (file == null || versionId != null && !versionId.equals(file.versionId)) {
            error(ex, 404, "not_found", "Not Found");
            return;
        }
        String location = "http://127.0.0.1:" + ex.getLocalAddress().getPort() + "/dl/" + file.id
            + (versionId == null ? "" : "?version=" + versionId);
        ex.getResponseHeaders().set("Location", location);
        StandIns.reply(ex, 302, null, new byte[0]);
    }

    private static void download(HttpExchange ex, Item file, String versionId) throws IOException {
        if (file == null || !file.type.equals("file") || versionId != null && !versionId.equals(file.versionId)) {
            StandIns.reply(ex, 404, "text/plain", "Not Found");
            return;
        }
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.name.replaceAll("[^\\x20-\\x7e]|\"", "_")
            + "\"; filename*=UTF-8''" + URLEncoder.encode(file.name, StandardCharsets.UTF_8).replace("+", "%20"));
        StandIns.reply(ex, 200, "application/octet-stream", file.content);
    }

    private static void delete(HttpExchange ex, Item item, boolean recursive) throws IOException {
        if (item == null || item.id.equals("0")) {
            error(ex, 404, "not_found", "Not Found");
        } else if (!recursive && !children(item.id).isEmpty()) {
            error(ex, 400, "folder_not_empty", "Cannot delete - folder not empty");
        } else {
            remove(item.id);
            StandIns.reply(ex, 204, null, new byte[0]);
        }
    }

    private static void remove(String id) {
        for (Item child : children(id))
            remove(child.id);
        ITEMS.remove(id);
    }

    /** A name in use in the folder, or null when the name is free. */
    private static Item named(String folderId, String name) {
        for (Item i : children(folderId))
            if (i.name.equalsIgnoreCase(name))
                return i;
        return null;
    }

    /** Makes a folder and gives its id. */
    public static synchronized String folder(String parent, String name) {
        Item folder = item("folder", name, parent);
        ITEMS.put(folder.id, folder);
        return folder.id;
    }

    private static void upload(HttpExchange ex) throws IOException {
        Map<String, byte[]> parts = multipart(ex);
        if (!parts.containsKey("attributes") || !parts.containsKey("file")) {
            error(ex, 400, "bad_request", "The attributes and file parts are required.");
            return;
        }
        JsonNode attributes = JSON.readTree(parts.get("attributes"));
        String parent = attributes.path("parent").path("id").asText(null);
        String name = attributes.path("name").asText("");
        byte[] content = parts.get("file");
        String sha1 = sha1(content);
        String md5 = ex.getRequestHeaders().getFirst("content-md5");
        if (find(String.valueOf(parent), "folder") == null) {
            error(ex, 404, "not_found", "The parent folder was not found.");
        } else if (name.isEmpty() || named(parent, name) != null) {
            error(ex, 409, "item_name_in_use", "Item with the same name already exists");
        } else if (md5 != null && !md5.equalsIgnoreCase(sha1)) {
            error(ex, 400, "bad_digest", "The SHA-1 of the content does not match the content-md5 header.");
        } else {
            Item file = item("file", name, parent);
            file.content = content;
            file.versionId = String.valueOf(++lastId);
            ITEMS.put(file.id, file);
            ObjectNode reply = JSON.createObjectNode().put("total_count", 1);
            ObjectNode e = reply.putArray("entries").addObject();
            e.put("type", "file").put("id", file.id).put("etag", "0").put("sha1", sha1).put("name", name).put("size", content.length)
                .put("created_at", file.created).put("modified_at", file.created)
                .put("content_created_at", attributes.path("content_created_at").asText(file.created))
                .put("content_modified_at", attributes.path("content_modified_at").asText(file.created));
            e.putObject("file_version").put("type", "file_version").put("id", file.versionId).put("sha1", sha1);
            e.putObject("parent").put("type", "folder").put("id", parent);
            StandIns.reply(ex, 201, "application/json", reply.toString());
        }
    }

    /** The parts of a multipart/form-data body by name; bytes kept as ISO-8859-1 characters. */
    private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String[] chunks = body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")));
        for (int i = 1; i < chunks.length - 1; i++) {
            int headEnd = chunks[i].indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(chunks[i].substring(0, headEnd));
            if (name.find())
                parts.put(name.group(1), chunks[i].substring(headEnd + 4, chunks[i].length() - 2).getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-1").digest(data))
                hex.append(String.format("%02x", x & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        StandIns.reply(ex, status, "application/json", JSON.createObjectNode().put("type", "error").put("status", status)
            .put("code", code).put("message", message).toString());
    }
}
