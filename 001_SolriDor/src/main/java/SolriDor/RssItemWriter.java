/*
 * Supplies the RSS specifics to the feed item writer: the element name, the rss prefix, and the
 * title and description elements written inside the item.
 */
package SolriDor;

import java.io.IOException;
import java.io.OutputStreamWriter;

import belvomex.RSBException;
import belvomex.RSBItem;

/** An RSS item: title from rss:title (or atom:title, or "Untitled Item"), description from rss:description (or atom:content, or defaultContent). */
class RssItemWriter extends FeedItemWriter {

    @Override
    protected String getElementName() {
        return "item";
    }

    @Override
    protected String getNamespacePrefix() {
        return "rss";
    }

    @Override
    protected void writeContent(OutputStreamWriter osw) throws RSBException, IOException {
        RSBItem item = getContext().getInputItem();
        // defaultIfEmpty falls through on an empty attribute as well as a missing one, so an empty
        // rss:title still uses atom:title.
        String title = StringUtils.defaultIfEmpty(item.getAttr("rss:title"), StringUtils.defaultIfEmpty(item.getAttr("atom:title"), "Untitled Item"));
        String description = StringUtils.defaultIfEmpty(item.getAttr("rss:description"), StringUtils.defaultIfEmpty(item.getAttr("atom:content"), defaultContent.toString()));
        // Both elements are built first and then written in one call.
        StringBuffer xml = new StringBuffer();
        appendTextElement(xml, "title", title);
        appendTextElement(xml, "description", description);
        osw.write(xml.toString());
    }
}
