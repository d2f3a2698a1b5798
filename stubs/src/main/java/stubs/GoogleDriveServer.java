/*
 * Serves files from static maps shared by every server started in the JVM; content is set only by
 * PATCH.
 */
package stubs;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the Google Drive API v3 (www.googleapis.com/drive/v3) on 127.0.0.1: files and
 * folders in memory, the folder "root", the Bearer tokens given at the start.
 *   POST /drive/v3/files  {"name", "mimeType", "parents": [id]}   creates, replies with the file
 *   GET  /drive/v3/files?q='<id>' in parents [and trashed = false]&pageToken=
 *        (pageSize a page) files and nextPageToken
 *   PATCH /upload/drive/v3/files/{id}?uploadType=media   body = the file's new content
 *   GET  /drive/v3/files/{id}?alt=media   the file's content; 404 for no such file
 * Start: java -cp "001_SolriDor/target/lib/*" stubs.GoogleDriveServer <port> <token>...
 */
public class GoogleDriveServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern PARENT = Pattern.compile("^\\s*'((?:[^'\\\\]|\\\\.)*)' in parents(\\s+and\\s+trashed\\s*=\\s*false)?\\s*$");
    /** The files by id, each with its parent's id. */
    private static final Map<String, ObjectNode> FILES = new LinkedHashMap<String, ObjectNode>();
    private static final Map<String, byte[]> CONTENT = new LinkedHashMap<String, byte[]>();
    private static final Set<String> TOKENS = new HashSet<String>();
    /** Files a page. */
    public static int pageSize = 100;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    }

    public static synchronized HttpServer start(int port, String... tokens) throws IOException {
        TOKENS.addAll(Arrays.asList(tokens));
        return StandIns.serve(port, GoogleDriveServer::handle);
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        if (!StandIns.bearer(ex, TOKENS)) {
            error(ex, 401, "Invalid Credentials");
            return;
        }
        Matcher one = Pattern.compile("(/upload)?/drive/v3/files/([^/]+)").matcher(ex.getRequestURI().getPath());
        if (one.matches()) {
            String id = one.group(2);
            // Folders give 404 here, and GET without alt=media gives 400, where Drive returns the
            // metadata.
            if (!FILES.containsKey(id) || FILES.get(id).path("mimeType").asText().equals("application/vnd.google-apps.folder"))
                error(ex, 404, "File not found: " + id + ".");
            else if (one.group(1) != null && ex.getRequestMethod().equals("PATCH")) {
                // modifiedTime is left as it was, unlike Drive, which updates it.
                CONTENT.put(id, ex.getRequestBody().readAllBytes());
                StandIns.reply(ex, 200, "application/json", FILES.get(id).toString());
            } else if (one.group(1) == null && ex.getRequestMethod().equals("GET") && "media".equals(StandIns.query(ex).get("alt")))
                StandIns.reply(ex, 200, "application/octet-stream", CONTENT.getOrDefault(id, new byte[0]));
            else
                error(ex, 400, "Invalid request");
            return;
        }
        // Uploads with content on create (POST /upload/drive/v3/files) get 404 here.
        if (!ex.getRequestURI().getPath().equals("/drive/v3/files")) {
            error(ex, 404, "Not Found");
            return;
        }
        if (ex.getRequestMethod().equals("POST")) {
            JsonNode meta = JSON.readTree(ex.getRequestBody().readAllBytes());
            // The parent stays the literal "root" in parents, where Drive lists the root folder's
            // real id.
            String parent = meta.path("parents").path(0).asText("root");
            if (!parent.equals("root") && !FILES.containsKey(parent)) {
                error(ex, 404, "File not found: " + parent + ".");
                return;
            }
            ObjectNode file = JSON.createObjectNode().put("id", Long.toString(System.nanoTime(), 36)).put("name", meta.path("name").asText("Untitled"))
                .put("mimeType", meta.path("mimeType").asText("application/octet-stream")).put("modifiedTime", Instant.now().toString());
            file.putArray("parents").add(parent);
            FILES.put(file.get("id").asText(), file);
            StandIns.reply(ex, 200, "application/json", file.toString());
            return;
        }
        Map<String, String> q = StandIns.query(ex);
        // Only this one query form is accepted; the pageSize request parameter is ignored.
        Matcher m = PARENT.matcher(q.getOrDefault("q", ""));
        if (!m.matches()) {
            error(ex, 400, "Invalid Value");
            return;
        }
        String parent = m.group(1).replaceAll("\\\\(.)", "$1");
        List<ObjectNode> children = new ArrayList<ObjectNode>();
        for (ObjectNode f : FILES.values())
            if (f.path("parents").path(0).asText().equals(parent))
                children.add(f);
        int from = Integer.parseInt(q.getOrDefault("pageToken", "0"));
        ObjectNode reply = JSON.createObjectNode().put("kind", "drive#fileList");
        ArrayNode files = reply.putArray("files");
        for (int i = from; i < Math.min(children.size(), from + pageSize); i++)
            files.add(children.get(i));
        if (from + pageSize < children.size())
            reply.put("nextPageToken", String.valueOf(from + pageSize));
        StandIns.reply(ex, 200, "application/json", reply.toString());
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        StandIns.reply(ex, status, "application/json", "{\"error\": {\"code\": " + status + ", \"message\": \"" + message + "\"}}");
    }
}
