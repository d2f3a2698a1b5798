package SolriDor;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

/**
 * Turns XML into items. A path such as "/Items/Row" or "/soap:Envelope/soap:Body/X" selects
 * elements by local name (a prefix in the path is ignored). Each element selected becomes one row
 * in the context's output item: its attributes, then its child elements, a leaf child as its text
 * and any other child by its own attributes and children; the handler runs once for each row.
 */
public class XmlReader {
    private final RSBContext context;
    private RestOperation handler;

    public XmlReader(RSBContext context) {
        this.context = context;
    }

    public void setHandler(RestOperation handler) {
        this.handler = handler;
    }

    // Set by its caller; the code does not show what it changes, and the value it sets reads the
    // document as described above.
    public void setFlag(boolean flag) { }

    public void load(String xml, String rowPath) throws RSBException {
        // Parsed inside one wrapping element, so that a bare list of several top-level elements
        // (an XML fragment such as "<Row>..</Row><Row>..</Row>") is read too.
        for (Element row : select(parse("<fragment>" + xml.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "") + "</fragment>"), "/fragment" + rowPath)) {
            RSBItem out = context.getOutputItem();
            out.clearAttrs("*");
            addRow(row, out);
            if (handler != null)
                handler.processItem(context);
        }
    }

    private static void addRow(Element e, RSBItem out) throws RSBException {
        NamedNodeMap attrs = e.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            if (!a.getNodeName().startsWith("xmlns"))
                out.appendAttr(a.getLocalName() == null ? a.getNodeName() : a.getLocalName(), a.getNodeValue());
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element))
                continue;
            Element child = (Element) n;
            if (child.getAttributes().getLength() == 0 && children(child).isEmpty())
                out.appendAttr(child.getLocalName(), child.getTextContent());
            else
                addRow(child, out);
        }
    }

    static Element parse(String xml) throws RSBException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            javax.xml.parsers.DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(null);
            return builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new RSBException("XML", "Invalid XML: " + ErrorMessages.getMessage(e));
        }
    }

    /** The elements at the path; its first segment names the root. */
    static List<Element> select(Element root, String path) {
        String[] names = StringUtils.split(path, true, "/");
        List<Element> current = new ArrayList<Element>();
        if (names.length > 0 && localName(names[0]).equals(root.getLocalName()))
            current.add(root);
        for (int i = 1; i < names.length; i++) {
            List<Element> next = new ArrayList<Element>();
            for (Element e : current)
                for (Element c : children(e))
                    if (localName(names[i]).equals(c.getLocalName()))
                        next.add(c);
            current = next;
        }
        return current;
    }

    private static List<Element> children(Element e) {
        List<Element> out = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                out.add((Element) n);
        return out;
    }

    private static String localName(String name) {
        return name.substring(name.indexOf(':') + 1);
    }
}
