/*
 * Keeps one in-memory drive map and one token set in static fields; handle runs under the class
 * lock, so every server started in the same JVM shares the same files and tokens.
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
 * Stands in for OneDrive through Microsoft Graph (graph.microsoft.com) on 127.0.0.1: the
 * signed-in user's drive in memory, the Bearer tokens given at the start.
 *   PUT /v1.0/me/drive/root:/{path}:/content       writes the file, its folders made
 *   GET /v1.0/me/drive/root:/{path}:/content       the file's bytes; 404 itemNotFound for no such file
 *   GET /v1.0/me/drive/root[:/{path}:]/children[?$skiptoken=]   a page of pageSize
 *       children with @odata.nextLink while more remain; 404 itemNotFound for no such folder
 * Start: java -cp "001_SolriDor/target/lib/*" stubs.OneDriveServer <port> <token>...
 */
public class OneDriveServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    /** Path ("" the root, "a/b.txt") to [content, modified]; a folder's content is null. */
    private static final TreeMap<String, Object[]> ITEMS = new TreeMap<String, Object[]>();
    private static final Set<String> TOKENS = new HashSet<String>();
    /** Children a page. */
    public static int pageSize = 200;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    }

    public static synchronized HttpServer start(int port, String... tokens) throws IOException {
        TOKENS.addAll(Arrays.asList(tokens));
        ITEMS.putIfAbsent("", new Object[] {null, Instant.now().toString()});
        return StandIns.serve(port, OneDriveServer::handle);
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        if (!StandIns.bearer(ex, TOKENS)) {
            error(ex, 401, "InvalidAuthenticationToken", "Access token is empty or invalid.");
            return;
        }
        String raw = ex.getRequestURI().getRawPath();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/v1\\.0/me/drive/root(?::/(.*?):?)?/(children|content)").matcher(raw);
        if (!m.matches()) {
            error(ex, 400, "invalidRequest", "Invalid request");
            return;
        }
        String path = m.group(1) == null ? "" : StandIns.decode(m.group(1)).replaceAll("^/+|/+$", "");
        if (ex.getRequestMethod().equals("PUT") && m.group(2).equals("content")) {
            String now = Instant.now().toString();
            for (int at = path.indexOf('/'); at > 0; at = path.indexOf('/', at + 1))
                ITEMS.putIfAbsent(path.substring(0, at), new Object[] {null, now});
            ITEMS.put(path, new Object[] {ex.getRequestBody().readAllBytes(), now});
            StandIns.reply(ex, 201, "application/json", item(path).toString());
        } else if (ex.getRequestMethod().equals("GET") && m.group(2).equals("content")) {
            Object[] file = ITEMS.get(path);
            if (file == null || file[0] == null)
                error(ex, 404, "itemNotFound", "The resource could not be found.");
            else
                StandIns.reply(ex, 200, "application/octet-stream", (byte[]) file[0]);
        } else if (ex.getRequestMethod().equals("GET") && m.group(2).equals("children")) {
            Object[] folder = ITEMS.get(path);
            if (folder == null || folder[0] != null) {
                error(ex, 404, "itemNotFound", "The resource could not be found.");
                return;
            }
            Map<String, String> q = StandIns.query(ex);
            // Only $skiptoken is read, as a plain offset into the children, and $top is ignored;
            // Graph honours $top and treats its skip token as opaque.
            int skip = Integer.parseInt(q.getOrDefault("$skiptoken", "0"));
            ObjectNode reply = JSON.createObjectNode();
            ArrayNode value = reply.putArray("value");
            int n = 0;
            String prefix = path.isEmpty() ? "" : path + "/";
            for (String key : ITEMS.tailMap(prefix, false).keySet()) {
                if (!key.startsWith(prefix))
                    break;
                if (key.substring(prefix.length()).contains("/") || n++ < skip)
                    continue;
                if (value.size() == pageSize) {
                    reply.put("@odata.nextLink", "http://" + ex.getRequestHeaders().getFirst("Host") + raw + "?$skiptoken=" + (skip + pageSize));
                    break;
                }
                value.add(item(key));
            }
            StandIns.reply(ex, 200, "application/json", reply.toString());
        } else {
            error(ex, 405, "invalidRequest", "Method not allowed");
        }
    }

    private static ObjectNode item(String path) {
        Object[] v = ITEMS.get(path);
        ObjectNode item = JSON.createObjectNode().put("id", Integer.toHexString(path.hashCode())).put("name", path.substring(path.lastIndexOf('/') + 1))
            .put("lastModifiedDateTime", (String) v[1]);
        // childCount here counts every item below the folder, nested ones included, and is 0 for
        // the root; Graph counts only the folder's direct children.
        if (v[0] == null)
            item.putObject("folder").put("childCount", ITEMS.subMap(path + "/", path + "0").size());
        else
            item.put("size", ((byte[]) v[0]).length).putObject("file");
        return item;
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        StandIns.reply(ex, status, "application/json", "{\"error\": {\"code\": \"" + code + "\", \"message\": \"" + message + "\"}}");
    }
}
