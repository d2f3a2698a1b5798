package SolriDor;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

/**
 * Turns XML into rows: each element at the row path ("/a/b/c", local names) becomes one item, its
 * child elements its attributes. With includeRoot the names are prefixed by the row element's
 * name ("c_x"); with includeNamespaces they keep their namespace prefix.
 */
public class XmlResultWriter {
    private final RSBContext context;
    private boolean includeRoot = true;
    private boolean includeNamespaces = true;
    private String rowPath = "/";
    private final ArrayList<RSBItem> rows = new ArrayList<RSBItem>();

    public XmlResultWriter(RSBContext context) {
        this.context = context;
    }

    public void setIncludeRoot(boolean includeRoot) {
        this.includeRoot = includeRoot;
    }

    public void setIncludeNamespaces(boolean includeNamespaces) {
        this.includeNamespaces = includeNamespaces;
    }

    /** The path of the row elements; the columns and the flag are not used by this reader. */
    public void setRowPath(Hashtable columns, String path, boolean flag) {
        this.rowPath = path;
    }

    public void parse(String xml) throws RSBException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
            collect(root, StringUtils.split(rowPath, true, "/"), 0);
        } catch (RSBException e) {
            throw e;
        } catch (Exception e) {
            throw new RSBException("XML", "Invalid XML: " + ErrorMessages.getMessage(e));
        }
    }

    private void collect(Element e, String[] names, int depth) throws RSBException {
        if (depth >= names.length || !names[depth].equals(e.getLocalName()))
            return;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && depth + 1 < names.length)
                collect((Element) n, names, depth + 1);
        }
        if (depth + 1 < names.length)
            return;
        RSBItem row = context.createItem();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                String name = includeNamespaces ? n.getNodeName() : n.getLocalName();
                row.appendAttr(includeRoot ? e.getLocalName() + "_" + name : name, n.getTextContent());
            }
        }
        rows.add(row);
    }

    /** Pushes each row read. */
    public void pushRows() throws RSBException {
        for (RSBItem row : rows) {
            context.getOutputItem().copyFrom(row);
            context.pushItem();
        }
    }
}
