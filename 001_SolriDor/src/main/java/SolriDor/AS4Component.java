/*
 * Sends ebMS user messages and receipts over HTTP and interprets the signal in the reply.
 * createMessage builds the SOAP envelope and remembers its MIME content type. buildRequestHeaders
 * turns that type, plus optional Basic credentials, into header text, and sendRequest posts the
 * body with those headers through an HttpTransfer that readResponse then copies and closes.
 * parseHeaders picks out the reply's Content-Type, parseResponse uses it to find the envelope and
 * set responseKind, and processReceipt turns that into receiptResult and updates currentMessage.
 * The steps must run in this order because each one reads fields the step before it filled.
 */
package SolriDor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import jakarta.mail.BodyPart;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import belvomex.MemoryItem;

/**
 * The AS4 (ebMS 3.0) client core: builds user messages and receipts (SOAP 1.2 in MIME
 * multipart/related), posts them through the HTTP core or writes them to a file, and reads the
 * reply's signal. Options (config): URL, From, To (party ids), Service, Action, Attachment (a
 * payload file; each set adds one, an empty value clears them), RefToMessageId, TempPath,
 * TraceLevel; queries MessageId and StatusText.
 * Statuses given to finishOperation: 0 receipt for the message sent, 1 receipt for another
 * message, 2 error signal, 3 no signal.
 */
public class AS4Component extends ComponentBase
{
    /**
     * first() looks up elements only in this namespace, so a reply that uses another namespace
     * yields no Messaging header.
     */
    static final String EB_NS = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/";
    static final String SOAP_NS = "http://www.w3.org/2003/05/soap-envelope";

    protected final String name;
    /**
     * Holds the ids of the message in flight. It starts as defaultMessage, releaseMessage replaces
     * it, and buildUserMessage and processReceipt overwrite its ids.
     */
    protected MessageContext currentMessage;
    protected MessageContext defaultMessage;
    protected String statusText = "";
    /** 0 none, 1 receipt, 2 error signal. */
    protected int responseKind;
    protected String messageRef = "";
    protected InputStream responseStream;
    /**
     * Holds 0 to 3 as processReceipt sets it; prepare resets it to 0.
     */
    protected int receiptResult;
    protected String tempPath = "";
    protected int traceLevel;

    private String url;
    private String fromId = "";
    private String toId = "";
    private String service = "";
    private String action = "";
    private final List<String> attachments = new ArrayList<String>();
    private int authScheme;
    private String user;
    private String password;
    private String contentType = "";
    /**
     * Only buildFileHeaders reads this, for Content-Length, so setRequestBody must run before the
     * headers are built.
     */
    private byte[] requestBody;
    /**
     * Holds the text last built by buildRequestHeaders; sendRequest parses it back into name and
     * value pairs.
     */
    private String requestHeaders = "";
    /**
     * sendRequest creates it, and readResponse reads it and then closes it, so readResponse is
     * valid only after a send.
     */
    private HttpTransfer transfer;
    private byte[] responseBody;
    private String responseHeaderText = "";
    private String responseContentType;
    private Element responseSignal;

    public AS4Component(String name, Object listener, Object response)
    {
        this.name = name;
        // The default context is built with no config and no parser; currentMessage points to it
        // until releaseMessage puts another in its place.
        this.defaultMessage = createMessageContext(null, null, 0, 0);
        this.currentMessage = this.defaultMessage;
    }

    protected MessageContext createMessageContext(ProtocolConfig config, MessageParser parser, int protocol, int strict)
    {
        return new MessageContext();
    }

    protected void beginOperation()
    {
        prepare();
    }

    /** Forgets the last reply. */
    protected void prepare()
    {
        responseBody = null;
        responseHeaderText = "";
        responseContentType = null;
        responseSignal = null;
        receiptResult = 0;
    }

    protected void cleanup()
    {
        // A failure to close is ignored and the field is nulled either way, so a later
        // parseResponse finds no stream and leaves responseKind at 0.
        try
        {
            if (responseStream != null)
                responseStream.close();
        }
        catch (IOException ex)
        {
            // nothing is left to read
        }
        responseStream = null;
    }

    protected void finishOperation(int result)
    {
        // Cleanup runs before the status event, so by the time the status fires the reply stream
        // is already closed.
        cleanup();
        fireStatus(result);
    }

    protected int getSendResult()
    {
        // Maps the reply onto the documented statuses: a receipt yields processReceipt's 0 or 1,
        // an error signal yields 2, and anything else yields 3. For example, responseKind 1 with
        // receiptResult 1 gives 1.
        return responseKind == 1 ? receiptResult : responseKind == 2 ? 2 : 3;
    }

    protected int getReceiveResult()
    {
        return receiptResult;
    }

    protected void releaseMessage(MessageContext message)
    {
        currentMessage = message;
    }

    public String getUrl()
    {
        return url;
    }

    protected void log(int level, String message)
    {
        // A traceLevel of 0 silences all logging. Otherwise a message prints when its level is at
        // most traceLevel, so traceContent's level-1 output appears from traceLevel 1 up.
        if (level <= traceLevel && traceLevel > 0)
            System.err.println(name + ": " + message);
    }

    protected void traceContent(String content)
    {
        log(1, content);
    }

    /**
     * A user message (user = true) with msgRef as its RefToMessageId, or a receipt. A stored
     * receipt is sent again with its own ids; a new one gets a fresh id and refers to msgId.
     */
    protected OutgoingMessage createMessage(String msgRef, String msgId, String refMsgId, boolean stored, boolean user)
    {
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element env = doc.createElementNS(SOAP_NS, "S12:Envelope");
            doc.appendChild(env);
            Element messaging = add(add(env, SOAP_NS, "S12:Header"), EB_NS, "eb:Messaging");
            messaging.setAttributeNS(SOAP_NS, "S12:mustUnderstand", "true");
            add(env, SOAP_NS, "S12:Body");
            Element msg = add(messaging, EB_NS, user ? "eb:UserMessage" : "eb:SignalMessage");
            Element info = add(msg, EB_NS, "eb:MessageInfo");
            text(add(info, EB_NS, "eb:Timestamp"), Instant.now().toString());
            // There are three cases. A user message gets a fresh id and refers to msgRef. A stored
            // receipt keeps msgId and refers to refMsgId. A new receipt gets a fresh id and refers
            // to msgId, the message it acknowledges.
            String id = stored ? msgId : newId();
            String ref = user ? msgRef : stored ? refMsgId : msgId;
            text(add(info, EB_NS, "eb:MessageId"), id);
            // A null or empty reference leaves RefToMessageId out entirely instead of writing an
            // empty element.
            if (!StringUtils.isNullOrEmpty(ref))
                text(add(info, EB_NS, "eb:RefToMessageId"), ref);
            List<String> ids = new ArrayList<String>();
            if (user)
            {
                Element party = add(msg, EB_NS, "eb:PartyInfo");
                party(add(party, EB_NS, "eb:From"), fromId, "initiator");
                party(add(party, EB_NS, "eb:To"), toId, "responder");
                Element collab = add(msg, EB_NS, "eb:CollaborationInfo");
                text(add(collab, EB_NS, "eb:Service"), service);
                text(add(collab, EB_NS, "eb:Action"), action);
                text(add(collab, EB_NS, "eb:ConversationId"), "1");
                if (!attachments.isEmpty())
                {
                    Element payloads = add(msg, EB_NS, "eb:PayloadInfo");
                    for (int i = 0; i < attachments.size(); i++)
                    {
                        // Content ids pair each attachment with its PartInfo href in list order.
                        // For message id X, the second attachment becomes part2-X and is
                        // referenced as cid:part2-X, while the root part is root-X.
                        ids.add("part" + (i + 1) + "-" + id);
                        add(payloads, EB_NS, "eb:PartInfo").setAttribute("href", "cid:" + ids.get(i));
                    }
                }
            }
            else
            {
                add(msg, EB_NS, "eb:Receipt");
            }
            StringWriter xml = new StringWriter();
            javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new DOMSource(doc), new StreamResult(xml));
            // Receipts carry no payloads, so only user messages pass the attachment list. The
            // content type is kept here for buildRequestHeaders.
            OutgoingMessage out = new OutgoingMessage(xml.toString(), "root-" + id, user ? attachments : new ArrayList<String>(), ids);
            contentType = out.getContentType();
            return out;
        }
        catch (DecodeException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            // A DecodeException passes through unchanged, while any other DOM or transformer
            // failure is wrapped with code 1205.
            throw new DecodeException(ex, 1205, "Could not build the message: " + ErrorMessages.getMessage(ex));
        }
    }

    private static String newId()
    {
        return UUID.randomUUID() + "@as4client";
    }

    private static Element add(Element parent, String ns, String qname)
    {
        Element e = parent.getOwnerDocument().createElementNS(ns, qname);
        parent.appendChild(e);
        return e;
    }

    private static void text(Element e, String value)
    {
        e.setTextContent(value);
    }

    private static void party(Element e, String id, String role)
    {
        text(add(e, EB_NS, "eb:PartyId"), id);
        // Role is the namespace URI followed by the role word, for example EB_NS + "initiator".
        text(add(e, EB_NS, "eb:Role"), EB_NS + role);
    }

    /** Reads the ids of the user message just sent into the current message. */
    protected void buildUserMessage(String envelope) throws Exception
    {
        // first() searches every descendant, so the UserMessage is found at any depth. If it or an
        // id element is missing, the field becomes "".
        Element msg = first(parse(envelope.getBytes(StandardCharsets.UTF_8)).getDocumentElement(), "UserMessage");
        currentMessage.messageId = childText(msg, "MessageId");
        currentMessage.refMessageId = childText(msg, "RefToMessageId");
    }

    protected void setRequestBody(byte[] body)
    {
        this.requestBody = body;
    }

    protected boolean useMemoryBuffer()
    {
        // A null or empty TempPath means the body is kept in memory.
        return StringUtils.isNullOrEmpty(tempPath);
    }

    protected String getContentType()
    {
        return contentType;
    }

    /** The HTTP headers of the request, Content-Type first; Basic authorization when AuthScheme is 0 and a User is set. */
    protected String buildRequestHeaders(String method)
    {
        // Content-Type comes from the last createMessage. The Basic value is base64 of
        // user:password in UTF-8, with a null password counting as empty; for example, user a with
        // no password encodes "a:".
        String headers = "Content-Type: " + getContentType() + "\r\n" + buildFileHeaders(method);
        if (authScheme == 0 && !StringUtils.isNullOrEmpty(user))
            headers += "Authorization: Basic " + Base64.getEncoder().encodeToString((user + ":" + StringUtils.defaultIfEmpty(password, "")).getBytes(StandardCharsets.UTF_8)) + "\r\n";
        requestHeaders = headers;
        return headers;
    }

    /** The headers written before the body when posting to a file (the writer adds Content-Type). */
    protected String buildFileHeaders(String method)
    {
        // Content-Length is 0 when no body has been set.
        return "MIME-Version: 1.0\r\nContent-Length: " + (requestBody == null ? 0 : requestBody.length) + "\r\n";
    }

    /** POSTs the body with the headers built last, through the HTTP core. */
    protected void sendRequest(InputStream body) throws Exception
    {
        HttpRequestOptions options = new HttpRequestOptions(new MemoryItem());
        options.setUrl(getUrl());
        // Each CRLF line is split at its first colon, so a value may itself contain colons. Lines
        // with no name before a colon are skipped.
        for (String line : requestHeaders.split("\r\n"))
        {
            int colon = line.indexOf(':');
            if (colon > 0)
                options.setHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        transfer = new HttpTransfer(options);
        transfer.body = StringUtils.readAllBytes(body);
        transfer.execute("POST");
    }

    /** Takes the reply body and headers of the request just sent. */
    protected void readResponse(String url)
    {
        // The transfer is closed after its body and headers are copied, so this runs once per
        // send.
        responseBody = transfer.responseBody;
        StringBuilder headers = new StringBuilder();
        for (Map.Entry<String, String> h : transfer.getResponseHeaders().entrySet())
            headers.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        responseHeaderText = headers.toString();
        transfer.close();
    }

    protected byte[] getResponseBody()
    {
        return responseBody == null ? new byte[0] : responseBody;
    }

    protected String getResponseHeaders()
    {
        return responseHeaderText;
    }

    /** "Name: value" lines; each header is reported, the Content-Type kept. */
    protected void parseHeaders(String headers)
    {
        responseContentType = null;
        // Accepts LF or CRLF line ends. The last Content-Type line wins, and every header,
        // Content-Type included, goes to fireHeader.
        for (String line : headers.split("\r?\n"))
        {
            int colon = line.indexOf(':');
            if (colon <= 0)
                continue;
            String n = line.substring(0, colon).trim();
            String v = line.substring(colon + 1).trim();
            if (n.equalsIgnoreCase("Content-Type"))
                responseContentType = v;
            fireHeader(n, v);
        }
    }

    /**
     * Reads the reply from responseStream: a SOAP envelope, alone or as the root of a MIME
     * multipart/related body. Sets responseKind from its ebMS signal; errors are reported.
     */
    protected void parseResponse()
    {
        responseKind = 0;
        responseSignal = null;
        try
        {
            // A missing stream or an empty body ends parsing with responseKind 0, which
            // processReceipt then reports as no receipt.
            byte[] data = responseStream == null ? new byte[0] : responseStream.readAllBytes();
            if (data.length == 0)
                return;
            // With no Content-Type, the body is treated as a bare SOAP envelope.
            String type = StringUtils.defaultIfEmpty(responseContentType, OutgoingMessage.SOAP_TYPE);
            byte[] envelope = data;
            if (type.toLowerCase().startsWith("multipart/"))
            {
                MimeMultipart mp = new MimeMultipart(new ByteArrayDataSource(data, type));
                String start = new ContentType(type).getParameter("start");
                envelope = null;
                for (int i = 0; i < mp.getCount(); i++)
                {
                    BodyPart part = mp.getBodyPart(i);
                    String[] cid = part.getHeader("Content-ID");
                    String id = cid == null ? "" : cid[0];
                    byte[] bytes = part.getInputStream().readAllBytes();
                    // The root is the first part whose Content-ID header equals the start
                    // parameter exactly, or simply the first part when start is absent. Later
                    // matches are ignored.
                    if (envelope == null && (start == null || start.equals(id)))
                        envelope = bytes;
                    // Every part, the root included, is reported twice: once as UTF-8 text and
                    // once as raw bytes, with its Content-ID used as both name and id.
                    firePart(id, new String(bytes, StandardCharsets.UTF_8), part.getContentType(), id);
                    firePartData(id, part.getContentType(), id, bytes);
                }
                if (envelope == null)
                    throw new DecodeException(1207, "The reply has no root part " + start + ".");
            }
            Element messaging = first(parse(envelope).getDocumentElement(), "Messaging");
            if (messaging == null)
                throw new DecodeException(1207, "The reply has no ebMS Messaging header.");
            Element signal = first(messaging, "SignalMessage");
            // A signal holding both a Receipt and an Error counts as a receipt. A signal with
            // neither, or no signal at all, leaves responseKind at 0.
            if (signal != null && first(signal, "Receipt") != null)
            {
                responseKind = 1;
                responseSignal = signal;
            }
            else if (signal != null && first(signal, "Error") != null)
            {
                responseKind = 2;
                responseSignal = signal;
                NodeList errors = signal.getElementsByTagNameNS(EB_NS, "Error");
                for (int i = 0; i < errors.getLength(); i++)
                {
                    Element e = (Element) errors.item(i);
                    String text = e.getAttribute("errorCode") + " " + e.getAttribute("shortDescription") + ": " + childText(e, "Description");
                    // Every error is reported, but statusText keeps only the last one.
                    statusText = text;
                    // Only the digits of errorCode are kept, so EBMS:0004 yields "0004"; toInt is
                    // given 0 as its second argument.
                    fireError(StringUtils.toInt(e.getAttribute("errorCode").replaceAll("\\D", ""), 0), text);
                }
            }
        }
        catch (DecodeException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new DecodeException(ex, 1207, "Could not parse the reply: " + ErrorMessages.getMessage(ex));
        }
    }

    /**
     * Takes the receipt of the reply: receiptResult 0 when it refers to the current message (or
     * there is none to compare), 1 when to another, 2 for an error signal, 3 for none. The receipt's
     * ids become the current message.
     */
    protected void processReceipt()
    {
        if (responseKind == 2)
        {
            receiptResult = 2;
            return;
        }
        Element receipt = responseKind == 1 ? responseSignal : null;
        if (receipt == null)
        {
            receiptResult = 3;
            statusText = "The reply holds no receipt.";
            return;
        }
        String id = childText(receipt, "MessageId");
        String ref = childText(receipt, "RefToMessageId");
        String sent = currentMessage.getMessageId();
        // If "a" was sent and the receipt refers to "a", the result is 0; if it refers to "b", the
        // result is 1 with a mismatch text. When nothing was sent, the result is 0 whatever the
        // reference.
        receiptResult = StringUtils.isNullOrEmpty(sent) || sent.equals(ref) ? 0 : 1;
        statusText = receiptResult == 0 ? "Receipt " + id + " for " + ref + "." : "Receipt " + id + " is for " + ref + ", not for " + sent + ".";
        // After this, MessageId queries return the receipt's own id rather than the id that was
        // sent.
        currentMessage.messageId = id;
        currentMessage.refMessageId = ref;
    }

    private static Document parse(byte[] xml) throws Exception
    {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // first() relies on getElementsByTagNameNS, which needs namespace awareness. The doctype
        // feature makes parsing throw on any document that has a DOCTYPE.
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static Element first(Element parent, String localName)
    {
        if (parent == null)
            return null;
        // Matches descendants at any depth and returns the first one in document order.
        NodeList list = parent.getElementsByTagNameNS(EB_NS, localName);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static String childText(Element parent, String localName)
    {
        Node n = first(parent, localName);
        return n == null ? "" : n.getTextContent().trim();
    }

    /** One line of a stored reply, without its line end; "" at the end of the stream. */
    protected String readLine(InputStream in) throws IOException
    {
        StringBuilder line = new StringBuilder();
        int c;
        // Reads byte by byte up to LF or end of stream, turning each byte into the char of the
        // same value, and drops one trailing CR, so "OK\r\n" gives "OK". A blank line gives ""
        // just as end of stream does.
        while ((c = in.read()) >= 0 && c != '\n')
            line.append((char) c);
        int len = line.length();
        return len > 0 && line.charAt(len - 1) == '\r' ? line.substring(0, len - 1) : line.toString();
    }

    public int getAuthScheme()
    {
        return authScheme;
    }

    public void setAuthScheme(int authScheme)
    {
        this.authScheme = authScheme;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    @Override
    protected String config(ConfigRequest req) throws DecodeException
    {
        if (req.hasName("URL"))
        {
            // Each named option answers a query with its value; otherwise it stores the new value
            // and falls through to return "".
            if (req.isQuery()) return url; url = req.getValue();
        }
        else if (req.hasName("From"))
        {
            if (req.isQuery()) return fromId; fromId = req.getValue();
        }
        else if (req.hasName("To"))
        {
            if (req.isQuery()) return toId; toId = req.getValue();
        }
        else if (req.hasName("Service"))
        {
            if (req.isQuery()) return service; service = req.getValue();
        }
        else if (req.hasName("Action"))
        {
            if (req.isQuery()) return action; action = req.getValue();
        }
        else if (req.hasName("Attachment"))
        {
            if (req.isQuery()) return String.join(",", attachments);
            // A non-empty value appends one attachment and an empty one clears the list; a query
            // joins the list with commas.
            if (StringUtils.isNullOrEmpty(req.getValue())) attachments.clear(); else attachments.add(req.getValue());
        }
        else if (req.hasName("RefToMessageId"))
        {
            if (req.isQuery()) return messageRef; messageRef = req.getValue();
        }
        else if (req.hasName("TempPath"))
        {
            if (req.isQuery()) return tempPath; tempPath = req.getValue();
        }
        else if (req.hasName("TraceLevel"))
        {
            if (req.isQuery()) return String.valueOf(traceLevel); traceLevel = req.getIntValue();
        }
        else if (req.hasName("MessageId") && req.isQuery())
        {
            return currentMessage.getMessageId();
        }
        else if (req.hasName("StatusText") && req.isQuery())
        {
            return statusText;
        }
        else
            return super.config(req);
        return "";
    }

    /**
     * These fire methods do nothing in this class.
     */
    public void fireHeader(String name, String value) { }

    public void firePart(String name, String value, String contentType, String contentID) { }

    public void firePartData(String name, String contentType, String contentID, byte[] value) { }

    public void fireError(int code, String message) { }

    public void fireWarning(int code, String message) { }

    public void fireStatus(int status) { }

    public void fireFragment(int id, String message) { }

    public void fireConnection(String host, String contentType) { }

    public void fireAttachment(String name, String contentType, String contentID, String messageID, String refID, boolean isAttachment) { }

    public void fireProgress(int bytesRead) { }

    public void fireTransfer(int code, long retryCount, int retryLimit, byte[] value) { }

    public void fireSelection(String contentType, String[] name, String contentID, boolean[] encoding) { }
}
