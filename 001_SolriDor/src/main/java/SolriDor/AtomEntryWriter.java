/*
 * Writes the body of an Atom entry for the context's input item: a title, the content, and any
 * category and link elements. Title and content fall back from atom attributes to rss attributes
 * and then to fixed defaults. Each category or link is built from indexed item attributes, with
 * its properties written as XML attributes. The text is gathered in a buffer and written to the
 * writer in one call.
 */
package SolriDor;

import java.io.IOException;
import java.io.OutputStreamWriter;

import belvomex.RSBException;
import belvomex.RSBItem;

class AtomEntryWriter extends FeedItemWriter {

    public AtomEntryWriter()
    {
        // Both names go into the base class's repeatedAttributes; they are the two attributes that
        // appendElements reads by index.
        repeatedAttributes.add("atom:category");
        repeatedAttributes.add("atom:link");
    }

    @Override
    protected String getElementName()
    {
        return "entry";
    }

    @Override
    protected String getNamespacePrefix()
    {
        return "atom";
    }

    @Override
    protected void writeContent(OutputStreamWriter osw)
            throws RSBException, IOException
    {
        RSBItem item = getContext().getInputItem();
        String content = item.getAttr("atom:content");
        String title = item.getAttr("atom:title");
        // An empty string counts as missing, so each fallback applies to null and "" alike.
        if(content == null || content.equals(""))
            content = item.getAttr("rss:description");
        if(content == null || content.equals(""))
            content = defaultContent.toString();
        if(title == null || title.equals(""))
            title = item.getAttr("rss:title");
        if(title == null || title.equals(""))
            title = "Untitled Item";
        // Output order is title, content, categories, then links.
        StringBuffer xml = new StringBuffer();
        appendTextElement(xml, "title", title);
        appendTextElement(xml, "content", content);
        appendElements(item, xml, "atom:category", new String[] {
            "label", "scheme", "term"
        });
        appendElements(item, xml, "atom:link", new String[] {
            "href", "rel", "type", "title"
        });
        osw.write(xml.toString());
    }

    // Writes one element per value when the attribute has several, otherwise a single element.
    private void appendElements(RSBItem item, StringBuffer xml, String element, String properties[])
            throws RSBException
    {
        int count = item.getAttrCount(element);
        // Two or more values are read as element#1 through element#count. A count of 0 or 1 writes
        // a single unsuffixed element; with nothing set it has no properties and an empty body.
        if(count > 1)
        {
            for(int i = 1; i <= count; i++)
                appendElement(item, xml, element, properties, i);

        } else
        {
            appendElement(item, xml, element, properties, 0);
        }
    }

    private void appendElement(RSBItem item, StringBuffer xml, String element, String properties[], int index)
            throws RSBException
    {
        // strip the "atom:" prefix
        String elementName = element.substring(5);
        String value;
        if(index > 0)
            value = item.getAttr(element + "#" + index);
        else
            value = item.getAttr(element);
        xml.append("<" + elementName);
        for(int i = 0; i < properties.length; i++)
        {
            String property;
            // For index 2 and property href the attribute read is atom:link@href#2; without an
            // index it is atom:link@href.
            if(index > 0)
                property = item.getAttr(element + "@" + properties[i] + "#" + index);
            else
                property = item.getAttr(element + "@" + properties[i]);
            // Null or empty properties are left out, and values are escaped before being quoted.
            if(property != null && !property.equals(""))
                xml.append(" " + properties[i] + "=\"" + escapeXml(property) + "\" ");
        }

        xml.append(">");
        if(value != null)
            xml.append(escapeXml(value));
        xml.append("</" + elementName + ">");
    }
}
