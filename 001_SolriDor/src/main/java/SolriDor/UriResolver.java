/*
 * Turns the URI of a read request into the list of file URIs to read. The URI attribute of the
 * item is used first, and the URI property of a DbConnection otherwise. A URI that names a file
 * comes back alone. A folder is listed by the storage provider built for a copy of the item, and
 * only the entries that are files come back, sorted.
 */
package SolriDor;

import java.util.ArrayList;
import java.util.Collections;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;

/** The files a read covers: the file the URI names, or every file in the folder it names. */
public class UriResolver {

    public static String[] resolve(RSBContext context, RSBItem item, StateStore store) throws RSBException {
        Object connection = context.getObject("connection");
        String uri = item.getAttr("URI");
        if (StringUtils.isNullOrEmpty(uri) && connection instanceof DbConnection)
            uri = ((DbConnection) connection).getProperty("URI");
        String[] resolved = PathUtils.resolveUri(uri, context, item, false);
        // When PathUtils.resolveUri gives null, the result is an empty array and no files are
        // read.
        if (resolved == null)
            return new String[0];
        uri = resolved[0];
        ConnectionType type = ConnectionUriRegistry.detectType(uri, connection instanceof DbConnection ? (DbConnection) connection : null);
        // A local path is a folder when it is a directory; any other URI is a folder only when it
        // ends with /.
        if (type == ConnectionType.LOCAL_FILE ? !StringUtils.isDirectory(uri) : !uri.endsWith("/"))
            return new String[] { uri };
        RSBItem folder = context.createItem();
        // The folder item carries the request's attributes and connection settings, with its URI
        // replaced by the folder, so the listing runs with the same settings.
        StringUtils.copyAttributes(item, folder, false);
        ConnectionStringParser.applyConnection(folder, (Connection) connection);
        folder.setAttr("URI", uri);
        FileListing listing = new FileListing(context, folder);
        FileLister lister = StorageProviderFactory.getInstance().createProvider(listing);
        ArrayList<String> uris = new ArrayList<String>();
        try {
            for (Object o : lister.listFiles(new FileEntry(listing.getBaseUri(), listing.getPath())))
                if (((FileEntry) o).isFile())
                    uris.add(listing.getBaseUri() + ((FileEntry) o).getPath());
        } finally {
            lister.close();
        }
        // Sorts by the full URI string, which gives the same order on every call.
        Collections.sort(uris);
        return uris.toArray(new String[0]);
    }
}
