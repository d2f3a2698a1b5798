package SolriDor;

import belvomex.RSBContext;
import belvomex.RSBException;

/**
 * A request built from an operation's context: the settings come from its inputs, and the
 * "accesstoken" input becomes the Bearer authorization.
 */
public class HttpRequest {
    public final HttpRequestOptions request;
    public final Body body = new Body();
    private final RSBContext context;
    private RestOperation handler;

    public HttpRequest(RSBContext context) throws RSBException {
        this.context = context;
        this.request = new HttpRequestOptions(context.getInputItem());
    }

    public void init(Object auth, String url) throws RSBException {
        request.setUrl(url);
        String token = context.getInput("accesstoken");
        if (!StringUtils.isNullOrEmpty(token))
            request.setAuthorization("Bearer " + token);
    }

    /** The operation handed the reply's rows; the reply itself is returned by execute as text. */
    public void setHandler(RestOperation handler) {
        this.handler = handler;
    }

    /** Sends the body with the method and returns the reply text. */
    public String execute(String method) throws RSBException {
        HttpTransfer transfer = new HttpTransfer(request);
        transfer.body = body.bytes;
        try {
            return new ResponseReader().read(transfer, method);
        } finally {
            transfer.close();
        }
    }

    /** The request body. */
    public static class Body {
        byte[] bytes;

        public void setBytes(byte[] bytes) {
            this.bytes = bytes;
        }
    }
}
