/*
 * Keeps all content and the accepted signatures in static fields, so every server started in one
 * process serves the same shares and files.
 */
package stubs;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for an Azure Files account ({account}.file.core.windows.net) on 127.0.0.1: shares,
 * directories and files in memory, every request authorized by a shared access signature whose
 * "sig" is one of those given at the start. Paths are /{share}/{dir}/.../{name}; a share exists
 * once named.
 *   GET    ?restype=directory&comp=list[&marker=]  (pageSize a page) the entries
 *   GET    ?restype=directory   directory properties       HEAD  file properties     GET  file content
 *   PUT    ?restype=directory   create a directory         PUT   create a file (x-ms-content-length)
 *   PUT    ?comp=range          write x-ms-range           DELETE [?restype=directory] delete
 * Start: java -cp "001_SolriDor/target/lib/*" stubs.AzureFilesServer <port> <sig>...
 */
public class AzureFilesServer {
    /** Path to content; a directory's content is null. */
    private static final TreeMap<String, byte[]> ITEMS = new TreeMap<String, byte[]>();
    private static final Set<String> SIGNATURES = new HashSet<String>();
    /** Entries a page. */
    public static int pageSize = 5000;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    }

    public static synchronized HttpServer start(int port, String... signatures) throws IOException {
        SIGNATURES.addAll(Arrays.asList(signatures));
        return StandIns.serve(port, AzureFilesServer::handle);
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = StandIns.query(ex);
        // Only the sig value is compared with the given set; the real service recomputes the
        // signature from the account key and checks the SAS permissions, expiry and resource.
        if (!SIGNATURES.contains(q.get("sig"))) {
            error(ex, 403, "AuthenticationFailed");
            return;
        }
        String path = StandIns.decode(ex.getRequestURI().getRawPath()).replaceAll("/+$", "");
        String share = path.replaceAll("^(/[^/]*).*", "$1");
        // Any request creates its share, unlike Azure Files, where a share must be created first
        // and requests to a missing one fail with ShareNotFound.
        ITEMS.putIfAbsent(share, null);
        boolean dir = "directory".equals(q.get("restype"));
        boolean exists = ITEMS.containsKey(path);
        boolean isDir = exists && ITEMS.get(path) == null;
        boolean parent = ITEMS.containsKey(path.substring(0, Math.max(path.lastIndexOf('/'), 0))) && ITEMS.get(path.substring(0, path.lastIndexOf('/'))) == null;
        // A HEAD with restype=directory falls to the default 400 here, whereas Azure Files answers
        // it as Get Directory Properties.
        switch (ex.getRequestMethod() + (dir ? " dir" : "") + (q.containsKey("comp") ? " " + q.get("comp") : "")) {
            case "GET dir list":
                if (!isDir) {
                    error(ex, 404, "ResourceNotFound");
                    return;
                }
                list(ex, path, q);
                return;
            // Always returns the whole file, ignoring any Range or x-ms-range header that Azure
            // Files honors.
            case "GET":
                if (!exists || isDir)
                    error(ex, 404, "ResourceNotFound");
                else
                    StandIns.reply(ex, 200, "application/octet-stream", ITEMS.get(path));
                return;
            case "GET dir":
            case "HEAD":
                StandIns.reply(ex, exists && isDir == dir ? 200 : 404, null, new byte[0]);
                return;
            case "PUT dir":
            case "PUT":
                if (!parent)
                    error(ex, 404, "ParentNotFound");
                else if (exists && (dir || isDir))
                    error(ex, 409, dir ? "ResourceAlreadyExists" : "ResourceTypeMismatch");
                else {
                    ITEMS.put(path, dir ? null : new byte[Integer.parseInt(String.valueOf(ex.getRequestHeaders().getFirst("x-ms-content-length")))]);
                    StandIns.reply(ex, 201, null, new byte[0]);
                }
                return;
            case "PUT range":
                // The x-ms-write header is ignored, so every call writes the data; Azure Files
                // requires update or clear there.
                String[] range = String.valueOf(ex.getRequestHeaders().getFirst("x-ms-range")).replace("bytes=", "").split("-");
                byte[] data = ex.getRequestBody().readAllBytes();
                if (!exists || isDir || Long.parseLong(range[1]) >= ITEMS.get(path).length || data.length != Long.parseLong(range[1]) - Long.parseLong(range[0]) + 1)
                    error(ex, exists ? 416 : 404, exists ? "InvalidRange" : "ResourceNotFound");
                else {
                    System.arraycopy(data, 0, ITEMS.get(path), Integer.parseInt(range[0]), data.length);
                    StandIns.reply(ex, 201, null, new byte[0]);
                }
                return;
            case "DELETE dir":
            case "DELETE":
                if (!exists || isDir != dir)
                    error(ex, 404, "ResourceNotFound");
                else if (dir && ITEMS.ceilingKey(path + "/") != null && ITEMS.ceilingKey(path + "/").startsWith(path + "/"))
                    error(ex, 409, "DirectoryNotEmpty");
                else {
                    ITEMS.remove(path);
                    StandIns.reply(ex, 202, null, new byte[0]);
                }
                return;
            default:
                error(ex, 400, "UnsupportedHttpVerb");
        }
    }

    private static void list(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><EnumerationResults><Entries>");
        int n = 0;
        String next = "";
        for (Map.Entry<String, byte[]> e : ITEMS.tailMap(path + "/", false).entrySet()) {
            if (!e.getKey().startsWith(path + "/"))
                break;
            String name = e.getKey().substring(path.length() + 1);
            if (name.contains("/") || (q.containsKey("marker") && name.compareTo(q.get("marker")) < 0))
                continue;
            // A maxresults parameter is ignored; each page holds pageSize entries.
            if (n++ == pageSize) {
                next = name;
                break;
            }
            xml.append(e.getValue() == null ? "<Directory><Name>" + escape(name) + "</Name></Directory>"
                : "<File><Name>" + escape(name) + "</Name><Properties><Content-Length>" + e.getValue().length + "</Content-Length></Properties></File>");
        }
        StandIns.reply(ex, 200, "application/xml", xml.append("</Entries><NextMarker>").append(escape(next)).append("</NextMarker></EnumerationResults>").toString());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void error(HttpExchange ex, int status, String code) throws IOException {
        StandIns.reply(ex, status, "application/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><Error><Code>" + code + "</Code><Message>" + code + "</Message></Error>");
    }
}
