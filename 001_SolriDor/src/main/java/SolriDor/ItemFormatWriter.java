/*
 * Writes the attributes of an operation's input item as one text document. fromContext reads the
 * format, prefix and cardpropertyonly inputs once and picks the writer class. write needs the
 * fields that fromContext sets: it takes the attribute names from names(), builds the whole output
 * in a buffer, and writes it to the stream in one call. XML and JSON keep every selected
 * attribute, while vCard maps each name to property lines.
 */
package SolriDor;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

/**
 * Writes the input item of an operation as XML, JSON or a vCard; RSS and ATOM are written by the
 * FeedItemWriter subclasses. Inputs: format (def XML), prefix (def "*": the attributes whose names
 * start with it are written), cardpropertyonly (def false: vCard writes only its own properties).
 */
class ItemFormatWriter {
    /** The vCard 3.0 properties. */
    private static final List<String> CARD_PROPERTIES = Arrays.asList("FN", "N", "NICKNAME", "PHOTO", "BDAY", "ADR", "LABEL",
        "TEL", "EMAIL", "MAILER", "TZ", "GEO", "TITLE", "ROLE", "LOGO", "AGENT", "ORG", "CATEGORIES", "NOTE", "PRODID", "REV",
        "SORT-STRING", "SOUND", "UID", "URL", "CLASS", "KEY");

    private RSBContext context;
    private String format;
    private String prefix;
    private boolean cardPropertyOnly;

    static ItemFormatWriter fromContext(RSBContext context) throws RSBException {
        String format = StringUtils.defaultIfEmpty(context.getInput("format"), "XML").toUpperCase();
        ItemFormatWriter writer = format.equals("ATOM") ? new AtomEntryWriter() : format.equals("RSS") ? new RssItemWriter() : new ItemFormatWriter();
        // The format is upper-cased first, so "json" and "Json" both select JSON. Any name other
        // than the five listed throws.
        if (!Arrays.asList("XML", "JSON", "VCARD", "ATOM", "RSS").contains(format))
            throw new RSBException("rsb:write", "Unsupported format [" + format + "].");
        writer.context = context;
        writer.format = format;
        writer.prefix = StringUtils.defaultIfEmpty(context.getInput("prefix"), "*");
        writer.cardPropertyOnly = StringUtils.toBoolean(context.getInput("cardpropertyonly"), false);
        return writer;
    }

    protected RSBContext getContext() {
        return context;
    }

    /** The names of the input attributes the prefix selects. */
    protected List<String> names() {
        List<String> names = new ArrayList<String>();
        // The prefix match ignores case: prefix "Ev" selects both "event" and "EVdate", and "*"
        // selects every attribute.
        for (String name : context.getInputItem().listAttrs())
            if (prefix.equals("*") || name.toLowerCase().startsWith(prefix.toLowerCase()))
                names.add(name);
        return names;
    }

    void write(OutputStreamWriter osw) throws RSBException, IOException {
        RSBItem item = context.getInputItem();
        StringBuffer out = new StringBuffer();
        if (format.equals("JSON")) {
            JsonWriter json = new JsonWriter().beginObject();
            for (String name : names()) {
                // An attribute with exactly one value becomes a plain property. Zero or several
                // values become an array of them.
                if (item.getAttrCount(name) == 1) {
                    json.writeProperty(name, item.getAttr(name));
                } else {
                    json.writeKey(name).beginArray();
                    for (int i = 0; i < item.getAttrCount(name); i++)
                        json.writeValue(item.getAttr(name, i));
                    json.endArray();
                }
            }
            out.append(json.endObject());
        } else if (format.equals("VCARD")) {
            out.append("BEGIN:VCARD\r\nVERSION:3.0\r\n");
            for (String name : names()) {
                // A leading "vcard:" is dropped, so "vcard:email" gives EMAIL, which is a known
                // property.
                String property = (name.startsWith("vcard:") ? name.substring(6) : name).toUpperCase();
                if (!CARD_PROPERTIES.contains(property)) {
                    if (cardPropertyOnly)
                        continue;
                    // An unknown name becomes an extension property, with each character outside
                    // A-Z, 0-9 and '-' replaced by '-'. For example, "home_phone" gives
                    // X-HOME-PHONE.
                    property = "X-" + property.replaceAll("[^A-Z0-9-]", "-");
                }
                // Each value gets its own line. Backslashes are doubled before newlines become \n,
                // so a literal backslash-n in a value stays distinct from a newline.
                for (int i = 0; i < item.getAttrCount(name); i++)
                    out.append(property).append(':').append(item.getAttr(name, i).replace("\\", "\\\\").replace("\n", "\\n")).append("\r\n");
            }
            out.append("END:VCARD\r\n");
        } else {
            out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<item>\n");
            for (String name : names())
                for (int i = 0; i < item.getAttrCount(name); i++)
                    out.append("  <attr name=\"").append(escapeXml(name)).append("\">").append(escapeXml(item.getAttr(name, i))).append("</attr>\n");
            out.append("</item>\n");
        }
        osw.write(out.toString());
    }

    static String escapeXml(String s) {
        // The ampersand is replaced first, so the entities added after it are not escaped a second
        // time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
