/*
 * Checks only that the ebMS header fields are present and that each PartInfo href names a received
 * MIME part; unlike an AS4 MSH, it applies no P-Mode, verifies no WS-Security signature or
 * encryption, and sends its receipts unsigned.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for an AS4 (ebMS 3.0) receiving MSH on 127.0.0.1: POST a SOAP 1.2 envelope, alone or
 * as the root of a MIME multipart/related body. A user message with MessageId, From and To party
 * ids, Service and Action, whose every PartInfo names a MIME part that came with it, gets an
 * unsigned receipt (a SignalMessage referring to it, the UserMessage copied into eb:Receipt); a bad
 * one gets an error signal (EBMS:0009 InvalidHeader, EBMS:0011 ExternalPayloadError). A signal
 * (e.g. a receipt) is taken with an empty reply. Started with user:password pairs, it requires
 * Basic authorization from one of them.
 * Start: java -cp "001_SolriDor/target/lib/*" stubs.AS4Server <port> [user:password]...
 */
public class AS4Server {
    static final String EB = "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/";
    static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";

    private final Set<String> logins = new HashSet<String>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    }

    public static HttpServer start(int port, String... logins) throws IOException {
        AS4Server server = new AS4Server();
        server.logins.addAll(Arrays.asList(logins));
        return StandIns.serve(port, server::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            StandIns.reply(ex, 405, "text/plain", "POST an AS4 message.");
            return;
        }
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (!logins.isEmpty() && (auth == null || !auth.startsWith("Basic ")
                || !logins.contains(new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8)))) {
            StandIns.reply(ex, 401, "text/plain", "Unauthorized");
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        List<String> partIds = new ArrayList<String>();
        byte[] root = body;
        try {
            if (type.toLowerCase().startsWith("multipart/related"))
                root = parts(body, type, partIds);
            Document doc = parse(root);
            Element messaging = first(doc.getDocumentElement(), "Messaging");
            Element user = first(messaging, "UserMessage");
            if (messaging == null || (user == null && first(messaging, "SignalMessage") == null)) {
                error(ex, "", "EBMS:0009", "InvalidHeader", "No eb:Messaging header with a user message or a signal.");
                return;
            }
            if (user == null) {
                StandIns.reply(ex, 200, null, new byte[0]);
                return;
            }
            String id = text(user, "MessageId");
            for (String required : new String[] {"MessageId", "From", "To", "Service", "Action"}) {
                String value = required.equals("From") || required.equals("To") ? text(first(user, required), "PartyId") : text(user, required);
                if (value.isEmpty()) {
                    error(ex, id, "EBMS:0009", "InvalidHeader", "Missing " + required + ".");
                    return;
                }
            }
            NodeList infos = user.getElementsByTagNameNS(EB, "PartInfo");
            for (int i = 0; i < infos.getLength(); i++) {
                String href = ((Element) infos.item(i)).getAttribute("href");
                // Only cid: references are accepted here, whereas ebMS 3.0 also allows a PartInfo
                // without href for a payload carried in the SOAP body; such a message gets
                // EBMS:0011 here.
                if (!href.startsWith("cid:") || !partIds.contains(href.substring(4))) {
                    error(ex, id, "EBMS:0011", "ExternalPayloadError", "No MIME part for " + href + ".");
                    return;
                }
            }
            Document reply = envelope();
            Element signal = signal(reply, id);
            Element receipt = add(signal, "eb:Receipt");
            receipt.appendChild(reply.importNode(user, true));
            send(ex, reply);
        } catch (Exception e) {
            error(ex, "", "EBMS:0009", "InvalidHeader", "Unreadable message: " + e.getMessage());
        }
    }

    /** The root part of a multipart/related body; the other parts' Content-IDs go to ids. */
    static byte[] parts(byte[] body, String type, List<String> ids) throws IOException {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE).matcher(type);
        Matcher s = Pattern.compile("start=\"?<?([^\";>]+)>?\"?", Pattern.CASE_INSENSITIVE).matcher(type);
        if (!b.find())
            throw new IOException("no boundary");
        String start = s.find() ? s.group(1) : null;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String[] chunks = text.split("(\r\n)?--" + Pattern.quote(b.group(1)));
        byte[] root = null;
        for (int i = 1; i < chunks.length; i++) {
            if (chunks[i].startsWith("--"))
                break;
            int end = chunks[i].indexOf("\r\n\r\n");
            if (end < 0)
                throw new IOException("a part without headers");
            Matcher cid = Pattern.compile("(?im)^content-id:\\s*<?([^>\r\n]+)>?").matcher(chunks[i].substring(0, end));
            String id = cid.find() ? cid.group(1).trim() : "";
            byte[] content = chunks[i].substring(end + 4).getBytes(StandardCharsets.ISO_8859_1);
            if (root == null && (start == null || start.equals(id)))
                root = content;
            else
                ids.add(id);
        }
        if (root == null)
            throw new IOException("no root part");
        return root;
    }

    private static void error(HttpExchange ex, String ref, String code, String shortText, String description) throws IOException {
        Document reply;
        try {
            reply = envelope();
        } catch (Exception e) {
            throw new IOException(e);
        }
        Element error = add(signal(reply, ref), "eb:Error");
        error.setAttribute("errorCode", code);
        error.setAttribute("severity", "failure");
        error.setAttribute("shortDescription", shortText);
        error.setAttribute("origin", "ebMS");
        if (!ref.isEmpty())
            error.setAttribute("refToMessageInError", ref);
        add(error, "eb:Description").setTextContent(description);
        send(ex, reply);
    }

    private static Document envelope() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element env = doc.createElementNS(SOAP, "S12:Envelope");
        doc.appendChild(env);
        Element header = doc.createElementNS(SOAP, "S12:Header");
        env.appendChild(header);
        header.appendChild(doc.createElementNS(EB, "eb:Messaging"));
        env.appendChild(doc.createElementNS(SOAP, "S12:Body"));
        return doc;
    }

    private static Element signal(Document doc, String ref) {
        Element signal = add((Element) doc.getElementsByTagNameNS(EB, "Messaging").item(0), "eb:SignalMessage");
        Element info = add(signal, "eb:MessageInfo");
        add(info, "eb:Timestamp").setTextContent(Instant.now().toString());
        add(info, "eb:MessageId").setTextContent(UUID.randomUUID() + "@as4-standin");
        if (!ref.isEmpty())
            add(info, "eb:RefToMessageId").setTextContent(ref);
        return signal;
    }

    private static Element add(Element parent, String qname) {
        Element e = parent.getOwnerDocument().createElementNS(EB, qname);
        parent.appendChild(e);
        return e;
    }

    private static void send(HttpExchange ex, Document doc) throws IOException {
        try {
            StringWriter xml = new StringWriter();
            javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new DOMSource(doc), new StreamResult(xml));
            StandIns.reply(ex, 200, "application/soap+xml; charset=UTF-8", xml.toString());
        } catch (javax.xml.transform.TransformerException e) {
            throw new IOException(e);
        }
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static Element first(Element parent, String localName) {
        if (parent == null)
            return null;
        NodeList list = parent.getElementsByTagNameNS(EB, localName);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static String text(Element parent, String localName) {
        Element e = first(parent, localName);
        return e == null ? "" : e.getTextContent().trim();
    }
}
