package SolriDor;

import java.io.IOException;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import belvomex.RSBException;

/** A parsed JSON text queried by paths such as "/json/done" (JsonReader's path form). */
public class JsonDocument {
    private String text;
    private JsonNode root;
    private JsonNode selected;

    public void setBuildDom(boolean buildDom) { }

    public void setText(String text) {
        this.text = text;
    }

    public void parse() throws RSBException {
        try {
            root = new ObjectMapper().readTree(text);
        } catch (IOException e) {
            throw new RSBException("JSON", "Invalid JSON: " + ErrorMessages.getMessage(e));
        }
    }

    /** Selects the first node at the path; none selected when there is no such node. */
    public void selectNode(String path) {
        List<JsonNode> nodes = JsonReader.select(root, path);
        selected = nodes.isEmpty() ? null : nodes.get(0);
    }

    /** The selected node, or null. */
    public Object getNodeValue() {
        return selected;
    }

    public boolean hasNode(String path) {
        return !JsonReader.select(root, path).isEmpty();
    }
}
