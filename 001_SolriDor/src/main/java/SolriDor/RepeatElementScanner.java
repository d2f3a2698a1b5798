/*
 * Finds the repeated elements of a JSON document so they can be listed as tables. exec resolves
 * the input uri, then reads and parses the content. scan walks the tree and collects paths into an
 * insertion-ordered set, and exec pushes each path as a "repeatelement" item.
 */
package SolriDor;

import java.io.IOException;
import java.util.LinkedHashSet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBOperation;

/**
 * Scans the JSON document at the input's uri and pushes one item per repeated element: every path
 * ("/json/a/items") that holds an array of objects or arrays, once, in document order.
 */
public class RepeatElementScanner implements RSBOperation {

    public void exec(RSBContext context) throws RSBException {
        String uri = context.getInput("uri");
        String[] resolved = PathUtils.resolveUri(uri, context, context.getInputItem(), true);
        if (resolved == null)
            throw new RSBException("JSONSysTables", "A URI must be specified.");
        // The LinkedHashSet keeps first-seen order and drops a path that is met again in later
        // array elements.
        LinkedHashSet<String> paths = new LinkedHashSet<String>();
        try {
            scan(new ObjectMapper().readTree(ReadOperation.readContent(context, context.getInputItem(), resolved[0])), "/json", paths);
        } catch (IOException e) {
            throw new RSBException("JSONSysTables", "Could not parse the JSON document " + uri + ": " + ErrorMessages.getMessage(e));
        }
        for (String path : paths)
            context.pushItem("repeatelement", path);
    }

    private static void scan(JsonNode node, String path, LinkedHashSet<String> paths) {
        if (node.isObject()) {
            node.fields().forEachRemaining(f -> scan(f.getValue(), path + "/" + f.getKey(), paths));
        } else if (node.isArray()) {
            // Array elements are scanned under the array's own path, with no index, so
            // {"a":[{"b":[{}]}]} yields /json/a and then /json/a/b.
            for (JsonNode element : node) {
                if (element.isObject()) {
                    paths.add(path);
                    scan(element, path, paths);
                } else if (element.isArray()) {
                    paths.add(path);
                    scan(element, path + "/" + JsonPathHelper.CHILD_ELEMENT, paths);
                }
            }
        }
    }

    public String info() {
        return "";
    }
}
