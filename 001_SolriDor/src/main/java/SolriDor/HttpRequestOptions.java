package SolriDor;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import belvomex.RSBException;
import belvomex.RSBItem;

/**
 * The settings of one HTTP request: URL, headers, where the reply goes, and from the settings item
 * the timeout (seconds, 0 = none) and the JSON paths of an error reply's message and code.
 */
public class HttpRequestOptions {
    String url;
    int timeout = -1;
    OutputStream output;
    boolean streaming;
    int bufferSize = 8192;
    String[] errorMessagePaths;
    String[] errorCodePaths;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public HttpRequestOptions(RSBItem item) throws RSBException {
        load(item);
    }

    /** Takes the settings from the item; only those still blank are filled. */
    public void load(RSBItem item) throws RSBException {
        if (timeout < 0)
            timeout = StringUtils.toInt(item.getAttr("timeout"), -1);
        if (errorMessagePaths == null)
            errorMessagePaths = values(item, "errormessagepath");
        if (errorCodePaths == null)
            errorCodePaths = values(item, "errorcodepath");
    }

    private static String[] values(RSBItem item, String name) throws RSBException {
        if (item.getAttrCount(name) == 0)
            return null;
        String[] v = new String[item.getAttrCount(name)];
        for (int i = 0; i < v.length; i++)
            v[i] = item.getAttr(name, i);
        return v;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setAuthorization(String value) {
        setHeader("Authorization", value);
    }

    public void setAccept(String value) {
        setHeader("Accept", value);
    }

    public void setContentType(String value) {
        setHeader("Content-Type", value);
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    /** The headers to send, live: a header put here is sent. */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /** The reply body goes to this stream instead of being kept. */
    public void setOutputStream(OutputStream output) {
        this.output = output;
    }

    /** Sends the body as a stream of chunks rather than with a length. */
    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    /** The size of the chunks in which a reply body is copied to its stream or session. */
    public void setBufferSize(int size) {
        this.bufferSize = size;
    }

    /** Keys "errormessagepath" and "errorcodepath", each to String[] paths. */
    public void setErrorPaths(Hashtable<String, String[]> paths) {
        errorMessagePaths = paths.get("errormessagepath");
        errorCodePaths = paths.get("errorcodepath");
    }
}
