/*
 * Runs request/response exchanges on top of AS4Component. The public send methods begin an
 * operation, build an OutgoingMessage and post it. The post goes either over the connection or
 * into a file named by the PostToFile setting. In network mode they then parse the response
 * headers and body and finish the operation with a result. When PostToFile is set, all three send
 * methods return right after posting, without reading a response or calling finishOperation. The
 * config override reads and writes settings by name, and setting ResponseFile replays a saved
 * response from disk through the same parse-and-receipt path as sendFromStoredReceipt.
 */
package SolriDor;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AS4Client
  extends AS4Component
{
    /**
     * Non-null only when the constructor's listener argument is an AS4Listener; while null, the
     * error, status and similar events below go nowhere.
     */
    private AS4Listener listener = null;

    /**
     * A non-empty value switches postMessage from sending to writing the request into this path,
     * and makes every send method skip response handling.
     */
    private String postToFile = null;
    /**
     * Forwarded to PostFileWriter.write when posting to a file; defaults to true.
     */
    private boolean includeHeaders = true;
    /**
     * Headers built by the most recent postMessage; they can only be read back through the
     * query-only "MessageHeaders" config name.
     */
    private String messageHeaders = null;
    private String responseFile = null;
    /**
     * When this is already set before ResponseFile is assigned, the replay uses these headers
     * instead of reading them from the top of the file.
     */
    private String responseHeaders = null;

    public AS4Client(Object listener, Object response)
    {
        // The listener object goes to the base class whatever its type; only the AS4Listener cast
        // below depends on the type.
        super("AS4Client", listener, response);
        if ((listener instanceof AS4Listener))
            this.listener = ((AS4Listener)listener);
    }

    @Override
    protected MessageContext createMessageContext(ProtocolConfig config, MessageParser parser, int protocol, int strict)
    {
        // Stores the new context as currentMessage, so the send methods and receipt handling work
        // on the context created here rather than the default one.
        this.currentMessage = super.createMessageContext(config, parser, protocol, strict);
        return this.currentMessage;
    }

    public void send()
    {
        beginOperation();

        // The URL is checked before any state is reset, so a failed call leaves the previous
        // status and message intact.
        if (StringUtils.isNullOrEmpty(getUrl()))
        {
            log(0, "URL is required.");
            throw new DecodeException(1211, "URL is required.");
        }
        // Clears results left by an earlier exchange; responseKind is then set again by
        // parseResponse.
        this.statusText = "";
        this.currentMessage.clear();
        this.responseKind = 0;

        OutgoingMessage postRequest = createMessage(this.messageRef, "", "", false, true);
        try
        {
            postMessage(postRequest);

            try
            {
                // The user message is built from the posted request's content after the post; any
                // failure there is rethrown as error 1206, and the finally block still disposes
                // the request.
                buildUserMessage(postRequest.getContent());
            }
            catch (Exception ex)
            {
                log(0, "Could not build user message.");
                throw new DecodeException(1206, "Could not build user message.");
            }
        }
        finally {
            // Disposing in finally releases the request even when postMessage throws error 1212.
            if (postRequest != null) {
                postRequest.dispose();
            }
        }
        if (isPostToFile())
            return;
        // The raw response body becomes the stream that parseResponse reads.
        this.responseStream = new ByteArrayInputStream(getResponseBody());

        parseHeaders(getResponseHeaders());
        parseResponse();
        // A receipt is processed only when parseResponse classified the response as kind 1.
        if (this.responseKind == 1) processReceipt();
        finishOperation(getSendResult());
        releaseMessage(this.defaultMessage);
    }

    public void sendFromStoredReceipt()
    {
        beginOperation();

        // Only the shared default context is cleared; a context set through createMessageContext
        // keeps the message IDs read on the next line.
        if (this.currentMessage == this.defaultMessage) {
            this.currentMessage.clear();
        }
        OutgoingMessage postRequest = createMessage("", this.currentMessage.getMessageId(), this.currentMessage.getRefMessageId(), true, false);

        try
        {
            postMessage(postRequest);
        }
        finally {
            if (postRequest != null) {
                postRequest.dispose();
            }
        }
        this.responseKind = 0;

        if (isPostToFile())
            return;
        this.responseStream = new ByteArrayInputStream(getResponseBody());
        parseHeaders(getResponseHeaders());
        // Unlike send, this path always processes a receipt and finishes with the receive result.
        sendAndReceive();
    }

    /**
     * Shared by sendFromStoredReceipt and the ResponseFile replay in config; both must have set
     * responseStream and parsed headers before calling it.
     */
    private void sendAndReceive()
    {
        parseResponse();
        processReceipt();
        finishOperation(getReceiveResult());
    }

    public void sendReceipt()
    {
        beginOperation();

        // Fails with error 705 before anything is posted when no message context exists.
        if (this.currentMessage == null) {
            throw new DecodeException(705, "There is no receipt to send.");
        }
        OutgoingMessage postRequest = createMessage("", this.currentMessage.getMessageId(), this.currentMessage.getRefMessageId(), false, false);

        try
        {
            postMessage(postRequest);
        }
        finally {
            if (postRequest != null) {
                postRequest.dispose();
            }
        }
        this.responseKind = 0;

        if (isPostToFile())
            return;
        this.responseStream = new ByteArrayInputStream(getResponseBody());

        parseHeaders(getResponseHeaders());

        parseResponse();

        if (this.responseKind == 1) processReceipt();

        // Finishes with the receiptResult field, not a value computed here.
        finishOperation(this.receiptResult);
    }

    private boolean isPostToFile()
    {
        return !StringUtils.isNullOrEmpty(this.postToFile);
    }

    /**
     * Serializes the request into a Buffer that becomes the request body, then builds the POST
     * headers. It streams the body from memory or from a temp file, and either sends it and reads
     * the response or writes it to the PostToFile path.
     */
    private void postMessage(OutgoingMessage postRequest)
    {
        Buffer message = new Buffer();
        TempBuffer tempBuf = null;
        try
        {
            postRequest.writeTo(message);

            setRequestBody(message.getBytes());

            this.messageHeaders = buildRequestHeaders("POST");
            postRequest.setHeaders(this.messageHeaders);

            InputStream msgIn = null;
            // When the memory buffer is off, the body is spooled to a temp file and read back from
            // there; the finally block releases that file.
            if (useMemoryBuffer())
            {
                msgIn = postRequest.getInputStream();
            }
            else
            {
                tempBuf = new TempBuffer(this.tempPath, "");
                postRequest.writeBody(tempBuf.getOutputStream());
                postRequest.closeBody();
                tempBuf.finish();
                msgIn = tempBuf.getInputStream();
            }
            if (!isPostToFile())
                sendRequest(msgIn);
            else {
                PostFileWriter.write(buildFileHeaders("POST"), this.includeHeaders, msgIn, getContentType(), this.postToFile);
            }
            // Content is traced only at trace level 1.
            if (this.traceLevel == 1)
            {
                traceContent(postRequest.getContent());
            }
            if (!isPostToFile())
                readResponse(getUrl());
        }
        catch (Exception ex) {
            String msg = "Unable to post request: " + ErrorMessages.getMessage(ex);
            log(0, msg);
            log(0, getResponseHeaders());
            log(0, StringUtils.bytesToString(getResponseBody()));
            throw new DecodeException(1212, msg);
        }
        finally {
            if (tempBuf != null) tempBuf.release();
        }
    }

    /**
     * Each recognized name either answers a query with the current value or stores the supplied
     * value and returns an empty string; unrecognized names go to the base class.
     */
    @Override
    protected String config(ConfigRequest ec)
        throws DecodeException
    {
        if (ec.hasName("AuthScheme"))
        {
            if (ec.isQuery()) return getAuthScheme() + ""; setAuthScheme(ec.getIntValue());
        }
        else if (ec.hasName("User"))
        {
            if (ec.isQuery()) return getUser() + ""; setUser(ec.getValue());
        }
        else if (ec.hasName("Password"))
        {
            if (ec.isQuery()) return getPassword() + ""; setPassword(ec.getValue());
        }
        else if (ec.hasName("PostToFile"))
        {
            if (ec.isQuery()) return this.postToFile; this.postToFile = ec.getValue();
        }
        else if (ec.hasName("IncludeHeaders"))
        {
            if (ec.isQuery()) return this.includeHeaders ? "True" : "False"; this.includeHeaders = ec.getBoolValue();
        }
        else if (ec.hasName("MessageHeaders") && ec.isQuery())
        {
            return this.messageHeaders;
        }
        else if (ec.hasName("ResponseHeaders"))
        {
            if (ec.isQuery()) return this.responseHeaders; this.responseHeaders = ec.getValue();
        }
        else if (ec.hasName("ResponseFile"))
        {
            // Assigning ResponseFile immediately replays that file as if it were a received
            // response.
            if (ec.isQuery()) return this.responseFile; InputStream in = null;
            this.responseFile = ec.getValue();
            try
            {
                in = new FileInputStream(this.responseFile);
                // Without preset headers, lines are read up to the first empty line or the end of
                // the stream and joined with CRLF, which leaves the stream at the start of the
                // body. Headers read this way stay in responseHeaders for later replays.
                if (StringUtils.isNullOrEmpty(this.responseHeaders))
                {
                    this.responseHeaders = "";
                    do
                    {
                        String lineContent = readLine(in);
                        if (lineContent.length() > 0)
                            this.responseHeaders += lineContent + "\r\n";
                        else
                            break;
                    }
                    while (in.available() > 0);
                }
                parseHeaders(this.responseHeaders);
                // The rest of the file serves as the response body for sendAndReceive.
                this.responseStream = in;
                sendAndReceive();
            }
            catch (Exception ex) {
                throw new DecodeException(ex);
            }
            finally {
                // The file is closed after the replay, and close errors are ignored.
                if (in != null)
                    try {
                        in.close();
                    } catch (IOException ex) {
                    }
            } }
        else { return super.config(ec);
        }
        return "";
    }

    @Override
    protected void prepare() {
        super.prepare();
    }
    @Override
    protected void cleanup() {
        super.cleanup();
    }

    @Override
    public void fireHeader(String name, String value)
    {
        // The header reaches the base class before the listener, while firePart and firePartData
        // below notify the listener first.
        super.fireHeader(name, value);
        if (this.listener != null)
            this.listener.onHeader(name, value);
    }

    @Override
    public void firePart(String name, String value, String contentType, String contentID)
    {
        if (this.listener != null)
            this.listener.onPart(name, value, contentType, contentID);
        super.firePart(name, value, contentType, contentID);
    }

    @Override
    public void firePartData(String name, String contentType, String contentID, byte[] value)
    {
        if (this.listener != null)
            this.listener.onPartData(name, contentType, contentID, value);
        super.firePartData(name, contentType, contentID, value);
    }

    /**
     * Like the remaining event methods, this forwards only to the listener and does not call the
     * base class, so without a listener the event has no effect here.
     */
    @Override
    public void fireError(int error, String errorMsg)
    {
        if (this.listener != null)
            this.listener.onError(error, errorMsg);
    }

    @Override
    public void fireWarning(int error, String errorMsg)
    {
        if (this.listener != null)
            this.listener.onWarning(error, errorMsg);
    }

    @Override
    public void fireStatus(int status)
    {
        if (this.listener != null)
            this.listener.onStatus(status);
    }

    @Override
    public void fireFragment(int fragid, String fragmsg)
    {
        if (this.listener != null)
            this.listener.onFragment(fragid, fragmsg);
    }

    @Override
    public void fireConnection(String host, String contentType)
    {
        if (this.listener != null)
            this.listener.onConnection(host, contentType);
    }

    @Override
    public void fireAttachment(String name, String contentType, String contentID, String messageID, String refID, boolean isAttachment)
    {
        if (this.listener != null)
            this.listener.onAttachment(name, contentType, contentID, messageID, refID, isAttachment);
    }

    @Override
    public void fireProgress(int bytesRead)
    {
        if (this.listener != null)
            this.listener.onProgress(bytesRead);
    }

    @Override
    public void fireTransfer(int error, long retryCount, int retryLimit, byte[] value)
    {
        if (this.listener != null)
            this.listener.onTransfer(error, retryCount, retryLimit, value);
    }

    @Override
    public void fireSelection(String contentType, String[] name, String contentID, boolean[] encoding)
    {
        if (this.listener != null)
            this.listener.onSelection(contentType, name, contentID, encoding);
    }
}
