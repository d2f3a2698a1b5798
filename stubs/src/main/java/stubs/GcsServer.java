/*
 * Serves objects from one static map shared by every server started in the JVM.
 */
package stubs;

import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the Google Cloud Storage JSON API (storage.googleapis.com) on 127.0.0.1: objects
 * in memory by bucket and name, the Bearer tokens given at the start.
 *   GET  /storage/v1/b/{b}/o?prefix=&pageToken=               (pageSize a page) items + nextPageToken
 *   GET  /storage/v1/b/{b}/o/{o}[?alt=media]                  metadata, or the content
 *   POST /storage/v1/b/{b}/o/{o}/rewriteTo/b/{b2}/o/{o2}       copy; replies done=true
 *   POST /upload/storage/v1/b/{b}/o?uploadType=media&name=     upload
 * Start: java -cp "001_SolriDor/target/lib/*" stubs.GcsServer <port> <token>...
 */
public class GcsServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    /** "bucket/name" to the object: metadata and content. */
    private static final TreeMap<String, Object[]> OBJECTS = new TreeMap<String, Object[]>();
    private static final Set<String> TOKENS = new HashSet<String>();
    /** Objects a page. */
    public static int pageSize = 1000;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    }

    public static synchronized HttpServer start(int port, String... tokens) throws IOException {
        TOKENS.addAll(Arrays.asList(tokens));
        return StandIns.serve(port, GcsServer::handle);
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        if (!StandIns.bearer(ex, TOKENS)) {
            error(ex, 401, "Invalid Credentials");
            return;
        }
        String[] p = ex.getRequestURI().getRawPath().split("/");
        Map<String, String> q = StandIns.query(ex);
        String method = ex.getRequestMethod();
        if (method.equals("POST") && p.length == 7 && p[1].equals("upload")) {
            // The body is stored as raw bytes whatever uploadType says, so a multipart body is not
            // split as GCS would.
            put(StandIns.decode(p[5]), q.get("name"), ex.getRequestBody().readAllBytes(), ex);
        } else if (p.length == 6 && method.equals("GET")) {
            list(ex, StandIns.decode(p[4]), q);
        } else if (p.length == 7 && method.equals("GET")) {
            Object[] o = OBJECTS.get(StandIns.decode(p[4]) + "/" + StandIns.decode(p[6]));
            if (o == null)
                error(ex, 404, "No such object: " + StandIns.decode(p[4]) + "/" + StandIns.decode(p[6]));
            else if ("media".equals(q.get("alt")))
                StandIns.reply(ex, 200, "application/octet-stream", (byte[]) o[1]);
            else
                StandIns.reply(ex, 200, "application/json", o[0].toString());
        } else if (p.length == 12 && method.equals("POST") && p[7].equals("rewriteTo")) {
            Object[] o = OBJECTS.get(StandIns.decode(p[4]) + "/" + StandIns.decode(p[6]));
            if (o == null) {
                error(ex, 404, "No such object: " + StandIns.decode(p[4]) + "/" + StandIns.decode(p[6]));
                return;
            }
            // Always one call with done true, where GCS may return done false and a rewriteToken
            // for large copies.
            ObjectNode done = JSON.createObjectNode().put("kind", "storage#rewriteResponse").put("done", true);
            done.set("resource", put(StandIns.decode(p[9]), StandIns.decode(p[11]), (byte[]) o[1], null));
            StandIns.reply(ex, 200, "application/json", done.toString());
        } else {
            error(ex, 404, "Not Found");
        }
    }

    private static ObjectNode put(String bucket, String name, byte[] content, HttpExchange ex) throws IOException {
        String now = Instant.now().toString();
        // Metadata holds fewer fields than GCS's object resource: no generation, contentType,
        // md5Hash or crc32c.
        ObjectNode meta = JSON.createObjectNode().put("kind", "storage#object").put("bucket", bucket).put("name", name)
            .put("size", String.valueOf(content.length)).put("timeCreated", now).put("updated", now);
        OBJECTS.put(bucket + "/" + name, new Object[] {meta, content});
        if (ex != null)
            StandIns.reply(ex, 200, "application/json", meta.toString());
        return meta;
    }

    private static void list(HttpExchange ex, String bucket, Map<String, String> q) throws IOException {
        // delimiter and maxResults are ignored, and nextPageToken is the next object's name.
        String prefix = bucket + "/" + q.getOrDefault("prefix", "");
        String from = q.containsKey("pageToken") ? bucket + "/" + q.get("pageToken") : prefix;
        ObjectNode reply = JSON.createObjectNode().put("kind", "storage#objects");
        ArrayNode items = reply.putArray("items");
        for (Map.Entry<String, Object[]> e : OBJECTS.tailMap(from, true).entrySet()) {
            if (!e.getKey().startsWith(prefix))
                break;
            if (items.size() == pageSize) {
                reply.put("nextPageToken", e.getKey().substring(bucket.length() + 1));
                break;
            }
            items.add((ObjectNode) e.getValue()[0]);
        }
        StandIns.reply(ex, 200, "application/json", reply.toString());
    }

    private static void error(HttpExchange ex, int status, String message) throws IOException {
        StandIns.reply(ex, status, "application/json", "{\"error\": {\"code\": " + status + ", \"message\": \"" + message.replace("\"", "'") + "\"}}");
    }
}
