package stubs;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for an HDFS name node's WebHDFS REST API (also the WebHDFS API of Azure Data Lake
 * Storage Gen1) on 127.0.0.1: directories and files in memory under /webhdfs/v1.
 *   PUT ?op=CREATE            writes the body as the file (parents made), 201
 *   GET ?op=LISTSTATUS_BATCH[&startAfter=]   a page of pageSize entries and remainingEntries
 *   GET ?op=OPEN              the file's bytes
 * A missing path is a 404 RemoteException (FileNotFoundException). With a token given at the
 * start, every request must carry it as "Authorization: Bearer <token>".
 * Start: java -cp "001_SolriDor/target/lib/*" stubs.WebHdfsServer <port> [token]
 */
public class WebHdfsServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    /** Path to [content, modification time]; a directory's content is null. */
    private static final TreeMap<String, Object[]> ITEMS = new TreeMap<String, Object[]>();
    /** Entries a page of LISTSTATUS_BATCH. */
    public static int pageSize = 1000;
    private static String token;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
    }

    public static synchronized HttpServer start(int port, String bearer) throws IOException {
        token = bearer;
        ITEMS.putIfAbsent("", new Object[] {null, System.currentTimeMillis()});
        return StandIns.serve(port, WebHdfsServer::handle);
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        String path = StandIns.decode(ex.getRequestURI().getRawPath()).replaceFirst("^/webhdfs/v1", "").replaceAll("/+$", "");
        String op = StandIns.query(ex).getOrDefault("op", "").toUpperCase();
        if (token != null && !StandIns.bearer(ex, java.util.Set.of(token))) {
            error(ex, 401, "SecurityException", "Authentication required");
            return;
        }
        Object[] item = ITEMS.get(path);
        switch (ex.getRequestMethod() + " " + op) {
            case "PUT CREATE":
                byte[] body = ex.getRequestBody().readAllBytes();
                for (int at = path.indexOf('/', 1); at > 0; at = path.indexOf('/', at + 1))
                    ITEMS.putIfAbsent(path.substring(0, at), new Object[] {null, System.currentTimeMillis()});
                ITEMS.put(path, new Object[] {body, System.currentTimeMillis()});
                StandIns.reply(ex, 201, "application/json", "");
                return;
            case "GET OPEN":
                if (item == null || item[0] == null)
                    error(ex, 404, "FileNotFoundException", "File " + path + " does not exist.");
                else
                    StandIns.reply(ex, 200, "application/octet-stream", (byte[]) item[0]);
                return;
            case "GET LISTSTATUS_BATCH":
                if (item == null || item[0] != null) {
                    error(ex, 404, "FileNotFoundException", "File " + path + " does not exist.");
                    return;
                }
                ObjectNode reply = JSON.createObjectNode();
                ObjectNode listing = reply.putObject("DirectoryListing");
                ArrayNode list = listing.putObject("partialListing").putObject("FileStatuses").putArray("FileStatus");
                String after = StandIns.query(ex).get("startAfter");
                int remaining = 0;
                for (Map.Entry<String, Object[]> e : ITEMS.tailMap(path + "/", false).entrySet()) {
                    if (!e.getKey().startsWith(path + "/"))
                        break;
                    String name = e.getKey().substring(path.length() + 1);
                    if (name.contains("/") || (after != null && name.compareTo(after) <= 0))
                        continue;
                    if (list.size() == pageSize) {
                        remaining++;
                        continue;
                    }
                    list.addObject().put("pathSuffix", name).put("type", e.getValue()[0] == null ? "DIRECTORY" : "FILE")
                        .put("length", e.getValue()[0] == null ? 0 : ((byte[]) e.getValue()[0]).length).put("modificationTime", (Long) e.getValue()[1]);
                }
                listing.put("remainingEntries", remaining);
                StandIns.reply(ex, 200, "application/json", reply.toString());
                return;
            default:
                error(ex, 400, "IllegalArgumentException", "Invalid value for webhdfs parameter \"op\": " + op);
        }
    }

    private static void error(HttpExchange ex, int status, String exception, String message) throws IOException {
        ObjectNode e = JSON.createObjectNode();
        e.putObject("RemoteException").put("exception", exception).put("message", message);
        StandIns.reply(ex, status, "application/json", e.toString());
    }
}
