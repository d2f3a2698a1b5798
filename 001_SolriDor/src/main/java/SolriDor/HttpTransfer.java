package SolriDor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import belvomex.RSBException;

/**
 * One HTTP exchange over java.net.http, redirects followed. The reply body goes to the options'
 * output stream, to the storage session, or is kept. An error status throws an RSBException with
 * the code and message found at the options' error paths.
 */
public class HttpTransfer {
    /**
     * The one setting that points fixed service hosts at other addresses, e.g. the stand-ins:
     * system property "solridor.hosts" = "api.box.com=127.0.0.1:8701,sts.amazonaws.com=...".
     * A host named there is reached over plain http at the address given.
     */
    public static final String HOSTS_PROPERTY = "solridor.hosts";

    /** Headers the client sets itself and does not let a caller set. */
    private static final List<String> CLIENT_HEADERS = Arrays.asList("host", "connection", "content-length", "expect", "upgrade");

    private static final HttpClient CLIENT = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    protected final HttpRequestOptions options;
    protected byte[] body;
    private StorageSession session;
    private ResponseReader responseHandler;
    private CompletableFuture<HttpResponse<InputStream>> pending;
    private int statusCode;
    private final Map<String, String> responseHeaders = new HashMap<String, String>();
    byte[] responseBody;

    public HttpTransfer(HttpRequestOptions options) {
        this.options = options;
    }

    /** The download sink: the reply body is written to the session. */
    public void setSession(StorageSession session) {
        this.session = session;
    }

    /** The reader that takes this transfer's reply. */
    public void setResponseHandler(ResponseReader handler) {
        this.responseHandler = handler;
    }

    /** Sends the request and takes the reply; throws RSBException on an error status. */
    public void execute(String method) throws RSBException {
        java.net.http.HttpRequest.Builder request = java.net.http.HttpRequest.newBuilder(resolve(options.url));
        if (options.timeout > 0)
            request.timeout(Duration.ofSeconds(options.timeout));
        for (Map.Entry<String, String> h : options.getHeaders().entrySet())
            if (!CLIENT_HEADERS.contains(h.getKey().toLowerCase()))
                request.header(h.getKey(), h.getValue());
        byte[] data = body == null ? new byte[0] : body;
        request.method(method.toUpperCase(), body == null ? java.net.http.HttpRequest.BodyPublishers.noBody()
            : options.streaming ? java.net.http.HttpRequest.BodyPublishers.ofInputStream(() -> new ByteArrayInputStream(data))
            : java.net.http.HttpRequest.BodyPublishers.ofByteArray(data));
        statusCode = 0;
        try {
            pending = CLIENT.sendAsync(request.build(), HttpResponse.BodyHandlers.ofInputStream());
            HttpResponse<InputStream> response = pending.get();
            statusCode = response.statusCode();
            for (Map.Entry<String, List<String>> h : response.headers().map().entrySet())
                responseHeaders.put(h.getKey().toLowerCase(), String.join(", ", h.getValue()));
            try (InputStream in = response.body()) {
                OutputStream out = options.output != null ? options.output : session;
                if (response.statusCode() >= 400)
                    throw error(response.statusCode(), in.readAllBytes());
                if (out == null)
                    responseBody = in.readAllBytes();
                else
                    copy(in, out);
            }
        } catch (IOException | ExecutionException e) {
            throw new RSBException("HTTP", ErrorMessages.getMessage(e.getCause() == null ? e : e.getCause()));
        } catch (InterruptedException | java.util.concurrent.CancellationException e) {
            throw new RSBException("HTTP", "The request was aborted.");
        }
    }

    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] chunk = new byte[options.bufferSize];
        for (int n; (n = in.read(chunk)) > 0;)
            out.write(chunk, 0, n);
    }

    /** Sends the request and records the status; an error status does not throw. */
    public void send() throws RSBException {
        try {
            execute("GET");
        } catch (RSBException e) {
            if (statusCode < 400)
                throw e;
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setBody(String text) {
        body = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** A URL whose host the HOSTS_PROPERTY setting names goes to the address given there. */
    static URI resolve(String url) {
        URI uri = URI.create(url);
        for (String pair : System.getProperty(HOSTS_PROPERTY, "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equalsIgnoreCase(uri.getHost()))
                return URI.create("http://" + pair.substring(eq + 1).trim() + uri.getRawPath()
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        }
        return uri;
    }

    private RSBException error(int status, byte[] reply) {
        String text = StringUtils.bytesToString(reply);
        String code = null;
        String message = null;
        try {
            JsonNode doc = new ObjectMapper().readTree(text);
            code = JsonReader.first(doc, options.errorCodePaths);
            message = JsonReader.first(doc, options.errorMessagePaths);
        } catch (IOException e) {
            // not JSON: the status and the text are reported
        }
        return new RSBException(code == null ? String.valueOf(status) : code,
            message == null ? "HTTP error " + status + ": " + text : message);
    }

    /** Stops a transfer in flight. */
    public void abort() {
        if (pending != null)
            pending.cancel(true);
    }

    /** Releases the transfer; the response headers stay readable. */
    public void close() {
        pending = null;
        responseBody = null;
    }

    /** The reply's headers, names in lower case. */
    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }
}
