package SolriDor;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import belvomex.RSBException;
import belvomex.RSBItem;

/**
 * Writes the input item as one feed element (an ATOM entry, an RSS item). The attributes outside
 * the feed's namespace make up defaultContent, "name: value" lines, used when the item gives no
 * content of its own.
 */
abstract class FeedItemWriter extends ItemFormatWriter {
    /** The feed attributes that may have several values. */
    protected final ArrayList<String> repeatedAttributes = new ArrayList<String>();
    protected final StringBuffer defaultContent = new StringBuffer();

    protected abstract String getElementName();

    protected abstract String getNamespacePrefix();

    protected abstract void writeContent(OutputStreamWriter osw) throws RSBException, IOException;

    @Override
    void write(OutputStreamWriter osw) throws RSBException, IOException {
        RSBItem item = getContext().getInputItem();
        for (String name : names())
            if (!name.startsWith(getNamespacePrefix() + ":"))
                for (int i = 0; i < item.getAttrCount(name); i++)
                    defaultContent.append(name).append(": ").append(item.getAttr(name, i)).append('\n');
        osw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + getElementName()
            + (getNamespacePrefix().equals("atom") ? " xmlns=\"http://www.w3.org/2005/Atom\">" : ">"));
        writeContent(osw);
        osw.write("</" + getElementName() + ">\n");
    }

    protected void appendTextElement(StringBuffer xml, String name, String value) {
        xml.append('<').append(name).append('>').append(escapeXml(value)).append("</").append(name).append('>');
    }
}
