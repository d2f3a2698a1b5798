package SolriDor;

import belvomex.RSBException;

/** Sends a transfer and gives back its reply body; an error status throws. */
public class ResponseReader {

    public String read(HttpTransfer transfer, String method) throws RSBException {
        return StringUtils.bytesToString(execute(transfer, method));
    }

    /** The body bytes; null when the body went to a stream or a session. */
    public byte[] execute(HttpTransfer transfer, String method) throws RSBException {
        transfer.execute(method);
        return transfer.responseBody;
    }
}
