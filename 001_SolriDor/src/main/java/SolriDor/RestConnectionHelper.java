package SolriDor;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

/** Runs the REST request of a connection whose URI is an http(s) URL. */
public class RestConnectionHelper {

    public static boolean supports(Connection connection) {
        String uri = connection == null ? null : connection.getProperty("URI");
        return uri != null && uri.matches("(?i)https?://.+");
    }

    /**
     * Sends the request the item describes: "url" (else the connection's "uri"), "method" (GET),
     * "data" as the body; with UseOriginalCredentials=true the item's User and Password log in
     * (Basic). The reply's text is pushed as "data".
     */
    public static void execute(RSBContext ctx, Connection connection, RSBItem item) throws RSBException {
        HttpRequestOptions options = new HttpRequestOptions(item);
        options.setUrl(StringUtils.defaultIfEmpty(item.getAttr("url"), item.getAttr("uri")));
        if (StringUtils.toBoolean(item.getAttr("UseOriginalCredentials"), false) && !StringUtils.isNullOrEmpty(item.getAttr("user")))
            options.setAuthorization("Basic " + Base64.getEncoder().encodeToString((item.getAttr("user") + ":"
                + StringUtils.defaultIfEmpty(item.getAttr("password"), "")).getBytes(StandardCharsets.UTF_8)));
        HttpTransfer transfer = new HttpTransfer(options);
        if (item.getAttr("data") != null)
            transfer.body = item.getAttr("data").getBytes(StandardCharsets.UTF_8);
        ctx.setOutput("data", new ResponseReader().read(transfer, StringUtils.defaultIfEmpty(item.getAttr("method"), "GET")));
        ctx.pushItem();
    }
}
