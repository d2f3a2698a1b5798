package SolriDor;

import java.util.logging.Logger;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

/** What a storage back-end lists: the operation's context and the settings item with the connection's properties. */
public class FileListing {
    private final RSBContext context;
    private final RSBItem item;

    public FileListing(RSBContext context, RSBItem item) {
        this.context = context;
        this.item = item;
    }

    public RSBContext getContext() {
        return context;
    }

    public RSBItem getItem() {
        return item;
    }

    public String getProperty(String name) throws RSBException {
        return item.getAttr(name);
    }

    public Logger getLogger() {
        return Logger.getLogger("SolriDor.storage");
    }
}
