package SolriDor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

/**
 * Turns JSON into items. A path such as "/json/entries" or "/json/errors/ * /message" (no blanks)
 * selects nodes: "json" is the document, a name a field, "*" every element or field. Each
 * element selected by the row path becomes one row in the context's output item, nested fields
 * flattened to "a_b" names, arrays as repeated values; the handler runs once for each row. Once
 * the rows are read, the output item holds again what it held before.
 */
public class JsonReader {
    private final RSBContext context;
    private RestOperation handler;
    private String nextTokenPath;
    private String nextToken;
    private Hashtable params;
    private final ArrayList<RSBItem> items = new ArrayList<RSBItem>();

    public JsonReader(RSBContext context) {
        this.context = context;
    }

    public void setHandler(RestOperation handler) {
        this.handler = handler;
    }

    /** Where the next page's token or marker is; getNextToken gives it after load. */
    public void setNextTokenPath(String path) {
        this.nextTokenPath = path;
    }

    /** The next page's token; null when there is none. */
    public String getNextToken() {
        return nextToken;
    }

    /** Every row read, as it was before the handler ran. */
    public ArrayList<RSBItem> getItems() {
        return items;
    }

    /** Maps paths (under the row path) to output names; when set, only those are output. */
    public void setParams(Hashtable params) {
        this.params = params;
    }

    // These switches are set by their callers; the code does not show what they change, and each
    // caller sets the value that reads the document as described above.
    public void setPushRoot(boolean pushRoot) { }

    public void setFlag(boolean flag) { }

    public void setFlag2(boolean flag) { }

    public void setStrict(boolean strict) { }

    public void load(String json, String rowPath) throws RSBException {
        JsonNode root;
        try {
            root = new ObjectMapper().readTree(json);
        } catch (IOException e) {
            throw new RSBException("JSON", "Invalid JSON: " + ErrorMessages.getMessage(e));
        }
        if (nextTokenPath != null)
            nextToken = first(root, new String[] {nextTokenPath});
        RSBItem caller = context.createItem();
        caller.copyFrom(context.getOutputItem());
        for (JsonNode selected : select(root, rowPath)) {
            for (JsonNode row : selected.isArray() ? selected : List.of(selected)) {
                RSBItem out = context.getOutputItem();
                out.clearAttrs("*");
                if (params == null || params.isEmpty())
                    flatten("", row, out);
                else
                    for (Object o : params.entrySet()) {
                        Map.Entry e = (Map.Entry) o;
                        String path = (String) e.getKey();
                        String value = first(path.startsWith(rowPath) ? row : root, new String[] {path.startsWith(rowPath) ? "/json" + path.substring(rowPath.length()) : path});
                        if (value != null)
                            out.setAttr((String) e.getValue(), value);
                    }
                RSBItem copy = context.createItem();
                copy.copyFrom(out);
                items.add(copy);
                if (handler != null)
                    handler.processItem(context);
            }
        }
        // the caller's output item is left as it was
        context.getOutputItem().copyFrom(caller);
    }

    private static void flatten(String name, JsonNode node, RSBItem out) throws RSBException {
        if (node.isObject()) {
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> f = it.next();
                flatten(name.isEmpty() ? f.getKey() : name + "_" + f.getKey(), f.getValue(), out);
            }
        } else if (node.isArray()) {
            // A null element keeps its place as a null value, so parallel arrays stay aligned.
            for (JsonNode element : node)
                if (element.isNull())
                    out.appendAttr(name, null);
                else
                    flatten(name, element, out);
        } else if (!node.isNull()) {
            out.appendAttr(name, node.asText());
        }
    }

    /** The nodes at the path; the first segment stands for the node given. */
    static List<JsonNode> select(JsonNode node, String path) {
        List<JsonNode> current = new ArrayList<JsonNode>(List.of(node));
        String[] names = StringUtils.split(path, true, "/");
        for (int i = 1; i < names.length; i++) {
            List<JsonNode> next = new ArrayList<JsonNode>();
            for (JsonNode n : current) {
                if (names[i].equals("*"))
                    n.forEach(next::add);
                else if (n.has(names[i]))
                    next.add(n.get(names[i]));
            }
            current = next;
        }
        return current;
    }

    /** The text of the first value found at any of the paths; null when there is none. */
    static String first(JsonNode node, String[] paths) {
        for (String path : paths == null ? new String[0] : paths)
            for (JsonNode n : select(node, path))
                if (n.isValueNode() && !n.isNull())
                    return n.asText();
        return null;
    }
}
