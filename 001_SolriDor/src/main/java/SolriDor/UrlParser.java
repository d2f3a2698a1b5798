package SolriDor;

import java.net.URI;
import java.net.URISyntaxException;

/** The parts of a URL. */
public class UrlParser {
    private final URI uri;

    public UrlParser(String url) throws URISyntaxException {
        uri = new URI(url);
    }

    /** The decoded path, "" when there is none. */
    public String getPath() {
        return uri.getPath() == null ? "" : uri.getPath();
    }
}
