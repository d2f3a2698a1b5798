/*
 * Serves upload, download and list_folder from static maps, so all servers started in one JVM
 * share files and tokens.
 */
package stubs;

import java.io.IOException;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for Dropbox's content host (content.dropboxapi.com) on 127.0.0.1: files in memory,
 * the Bearer tokens given at the start.
 *   POST /2/files/upload   body = the bytes (application/octet-stream), arguments in the
 *   Dropbox-API-Arg header: path, mode ("add", "overwrite", {".tag":"update","update":rev}),
 *   autorename, mute, strict_conflict, client_modified, content_hash. Replies with the metadata,
 *   409 path/conflict on a conflict, 409 content_hash_mismatch, 400 text on a bad argument.
 *   POST /2/files/download   the bytes of the file at the Dropbox-API-Arg path; 409 path/not_found/.
 * Also Dropbox's API host (api.dropboxapi.com): POST /2/files/list_folder {"path"} and
 *   /2/files/list_folder/continue {"cursor"} give the folder's files and folders (folders are
 *   those the uploaded paths name), pageSize a page; 409 path/not_found/ for no such folder.
 * Start: java -cp "001_SolriDor/target/lib/*" stubs.DropboxServer <port> <token>...
 */
public class DropboxServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    /** The files by lower-case path. */
    private static final Map<String, ObjectNode> FILES = new LinkedHashMap<String, ObjectNode>();
    private static final Map<String, byte[]> CONTENT = new LinkedHashMap<String, byte[]>();
    private static final Set<String> TOKENS = new HashSet<String>();
    /** Entries a page of list_folder. */
    public static int pageSize = 2000;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    }

    public static synchronized HttpServer start(int port, String... tokens) throws IOException {
        TOKENS.addAll(Arrays.asList(tokens));
        return StandIns.serve(port, DropboxServer::handle);
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        if (!StandIns.bearer(ex, TOKENS)) {
            StandIns.reply(ex, 401, "application/json", "{\"error_summary\": \"invalid_access_token/\", \"error\": {\".tag\": \"invalid_access_token\"}}");
            return;
        }
        // Any path under list_folder, such as list_folder/get_latest_cursor, is answered as a
        // listing here, while Dropbox serves those as separate calls.
        if (ex.getRequestURI().getPath().startsWith("/2/files/list_folder")) {
            listFolder(ex);
            return;
        }
        if (ex.getRequestURI().getPath().equals("/2/files/download")) {
            // Unlike Dropbox, which also returns the file's metadata in the Dropbox-API-Result
            // response header, this stub sends the bytes alone.
            String path = JSON.readTree(String.valueOf(ex.getRequestHeaders().getFirst("Dropbox-API-Arg"))).path("path").asText("").toLowerCase();
            if (CONTENT.containsKey(path))
                StandIns.reply(ex, 200, "application/octet-stream", CONTENT.get(path));
            else
                conflict(ex, "path/not_found/", "{\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}");
            return;
        }
        if (!ex.getRequestMethod().equals("POST") || !ex.getRequestURI().getPath().equals("/2/files/upload")) {
            StandIns.reply(ex, 404, "text/plain", "Unknown API function: " + ex.getRequestURI().getPath());
            return;
        }
        byte[] content = ex.getRequestBody().readAllBytes();
        JsonNode arg;
        try {
            arg = JSON.readTree(String.valueOf(ex.getRequestHeaders().getFirst("Dropbox-API-Arg")));
        } catch (IOException e) {
            arg = null;
        }
        String path = arg == null ? "" : arg.path("path").asText("");
        JsonNode mode = arg == null ? null : arg.path("mode");
        String tag = mode == null || mode.isMissingNode() ? "add" : mode.isTextual() ? mode.asText() : mode.path(".tag").asText("");
        if (!"application/octet-stream".equals(ex.getRequestHeaders().getFirst("Content-Type")) || arg == null
            || !path.matches("/.*[^/]") || !Arrays.asList("add", "overwrite", "update").contains(tag)) {
            StandIns.reply(ex, 400, "text/plain", "Error in call to API function \"files/upload\": bad Content-Type, path or mode in the request.");
            return;
        }
        if (arg.has("content_hash") && !arg.get("content_hash").asText().equals(contentHash(content))) {
            conflict(ex, "content_hash_mismatch", "{\".tag\": \"content_hash_mismatch\"}");
            return;
        }
        boolean autorename = arg.path("autorename").asBoolean(false);
        boolean strict = arg.path("strict_conflict").asBoolean(false);
        // Folders are not stored, so an upload to a path that names a folder is accepted here,
        // where Dropbox replies with a path/conflict/folder error.
        ObjectNode existing = FILES.get(path.toLowerCase());
        boolean clash = existing != null && !(tag.equals("overwrite") && !strict)
            && !(tag.equals("update") && existing.get("rev").asText().equals(mode.path("update").asText()))
            && !(!strict && Arrays.equals(CONTENT.get(path.toLowerCase()), content));
        if (clash && !autorename) {
            conflict(ex, "path/conflict/file/", "{\".tag\": \"path\", \"reason\": {\".tag\": \"conflict\", \"conflict\": {\".tag\": \"file\"}}}");
            return;
        }
        if (clash) {
            int dot = path.lastIndexOf('.') > path.lastIndexOf('/') ? path.lastIndexOf('.') : path.length();
            String base = path.substring(0, dot);
            String ext = path.substring(dot);
            for (int n = 1; FILES.containsKey(path.toLowerCase()); n++)
                path = base + " (" + n + ")" + ext;
        }
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        ObjectNode meta = JSON.createObjectNode();
        meta.put("name", path.substring(path.lastIndexOf('/') + 1))
            .put("id", existing != null && !clash ? existing.get("id").asText() : "id:" + UUID.randomUUID().toString().replace("-", "").substring(0, 22))
            .put("client_modified", arg.path("client_modified").asText(now)).put("server_modified", now)
            .put("rev", UUID.randomUUID().toString().replace("-", "").substring(0, 16)).put("size", content.length)
            .put("path_lower", path.toLowerCase()).put("path_display", path).put("is_downloadable", true)
            .put("content_hash", contentHash(content));
        FILES.put(path.toLowerCase(), meta);
        CONTENT.put(path.toLowerCase(), content);
        StandIns.reply(ex, 200, "application/json", meta.toString());
    }

    /** One page of a folder's children; the cursor is "path|offset". */
    private static void listFolder(HttpExchange ex) throws IOException {
        // The recursive and limit arguments are ignored, and continue re-lists the current state
        // from an offset where Dropbox returns changes since the cursor.
        JsonNode arg = JSON.readTree(ex.getRequestBody().readAllBytes());
        String[] cursor = ex.getRequestURI().getPath().endsWith("/continue") ? arg.path("cursor").asText("|").split("\\|", -1)
            : new String[] {arg.path("path").asText("").toLowerCase(), "0"};
        String folder = cursor[0];
        java.util.TreeMap<String, ObjectNode> children = new java.util.TreeMap<String, ObjectNode>();
        for (ObjectNode f : FILES.values()) {
            String path = f.get("path_display").asText();
            if (!path.toLowerCase().startsWith(folder + "/"))
                continue;
            int slash = path.indexOf('/', folder.length() + 1);
            String name = path.substring(folder.length() + 1, slash < 0 ? path.length() : slash);
            // Folder entries get no id, unlike Dropbox's folder metadata.
            ObjectNode entry = slash < 0 ? f.deepCopy() : JSON.createObjectNode().put("name", name).put("path_display", path.substring(0, slash))
                .put("path_lower", path.substring(0, slash).toLowerCase());
            entry.put(".tag", slash < 0 ? "file" : "folder");
            children.put(name.toLowerCase(), entry);
        }
        // A path naming a file also lands here as not_found, where Dropbox answers
        // path/not_folder.
        if (children.isEmpty() && !folder.isEmpty()) {
            conflict(ex, "path/not_found/", "{\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}");
            return;
        }
        int from = Integer.parseInt(cursor[1]);
        ObjectNode reply = JSON.createObjectNode();
        com.fasterxml.jackson.databind.node.ArrayNode entries = reply.putArray("entries");
        new java.util.ArrayList<ObjectNode>(children.values()).subList(Math.min(from, children.size()), Math.min(from + pageSize, children.size())).forEach(entries::add);
        reply.put("cursor", folder + "|" + (from + pageSize)).put("has_more", from + pageSize < children.size());
        StandIns.reply(ex, 200, "application/json", reply.toString());
    }

    private static void conflict(HttpExchange ex, String summary, String reason) throws IOException {
        StandIns.reply(ex, 409, "application/json", "{\"error_summary\": \"" + summary + "\", \"error\": " + reason + "}");
    }

    /** Dropbox's content hash: SHA-256 over the SHA-256 of each 4 MB block, in hex. */
    static String contentHash(byte[] content) {
        try {
            MessageDigest all = MessageDigest.getInstance("SHA-256");
            for (int at = 0; at < content.length; at += 4 * 1024 * 1024)
                all.update(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOfRange(content, at, Math.min(content.length, at + 4 * 1024 * 1024))));
            StringBuilder hex = new StringBuilder();
            for (byte b : all.digest())
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
