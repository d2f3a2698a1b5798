package SolriDor;

import java.io.OutputStream;
import java.util.Stack;

import belvomex.RSBException;
import belvomex.RSBItem;

/**
 * Where a template renders: the item its expressions read, the output and feed streams, the tags
 * being rendered and the place and error last met.
 */
public class RenderContext {
    final RSBItem item;
    private final OutputStream outputStream;
    public OutputStream feedStream;
    final Stack<Renderable> tags = new Stack<Renderable>();
    String location;
    RSBException error;

    public RenderContext(RSBItem item, OutputStream outputStream, OutputStream feedStream) {
        this.item = item;
        this.outputStream = outputStream;
        this.feedStream = feedStream;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void enter(Renderable tag) {
        tags.push(tag);
    }

    public void leave(Renderable tag) {
        tags.remove(tag);
    }

    /** Keeps the error; the tag rethrows it. */
    public void onError(Renderable tag, RSBException e) {
        error = e;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }
}
