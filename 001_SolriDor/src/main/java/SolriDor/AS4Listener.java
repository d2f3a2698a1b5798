/*
 * Declares one callback for each fire hook of AS4Component, with the same parameters in the same
 * order. As parseResponse uses the hooks, onPart and onPartData carry the same MIME part, once as
 * text and once as bytes.
 */
package SolriDor;

/** The events of an AS4Client. */
public interface AS4Listener
{
    void onHeader(String name, String value);

    void onPart(String name, String value, String contentType, String contentID);

    void onPartData(String name, String contentType, String contentID, byte[] value);

    void onError(int code, String message);

    void onWarning(int code, String message);

    void onStatus(int status);

    void onFragment(int id, String message);

    void onConnection(String host, String contentType);

    void onAttachment(String name, String contentType, String contentID, String messageID, String refID, boolean isAttachment);

    void onProgress(int bytesRead);

    void onTransfer(int code, long retryCount, int retryLimit, byte[] value);

    void onSelection(String contentType, String[] name, String contentID, boolean[] encoding);
}
