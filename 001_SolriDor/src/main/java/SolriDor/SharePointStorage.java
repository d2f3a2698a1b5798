/*
 * Lists a SharePoint library folder for a FileListing and fetches its files for a StorageSession.
 * listFiles posts one GetListItems SOAP request per page and adds each returned row to a
 * FilteredFileList as a file or folder entry. It carries the reply's paging position into the next
 * request until no further position comes back. Both listing and download build their requests
 * through request(), which joins StorageBaseURL with the path and adds the Basic login.
 */
package SolriDor;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import belvomex.RSBException;

/**
 * Lists a folder of a SharePoint document library ("Library/dir") of the site at StorageBaseURL,
 * through the Lists service (GetListItems of the folder, page after page), logged in with User
 * and Password (Basic); reads a file from its URL under the site.
 */
class SharePointStorage extends ListingStorage {
    SharePointStorage(FileListing listing, StorageSession session) {
        super(listing, session);
    }

    /**
     * Both the SOAP and the REST SharePoint connection types are listed through the Lists service
     * by this class.
     */
    public static ConnectionType[] getSupportedTypes() {
        return new ConnectionType[] {ConnectionType.SHARE_POINT, ConnectionType.SHARE_POINT_REST};
    }

    public FilteredFileList listFiles(FileEntry folder) throws RSBException {
        // Leading and trailing slashes are cut, so "/Docs/a/" becomes "Docs/a"; the Folder option
        // below puts back exactly one leading slash.
        String path = folder.getPath().replaceAll("^/+|/+$", "");
        String library = StorageUtils.getPathPart(path, true);
        FilteredFileList result = StorageUtils.createFileList(listing);
        // next holds the paging position from the last reply. Null on the first pass asks for the
        // first page, and the loop ends when a reply gives no further position.
        String next = null;
        do {
            HttpRequestOptions options = request("/_vti_bin/Lists.asmx");
            options.setContentType("text/xml; charset=utf-8");
            options.setHeader("SOAPAction", SharePointComponent.SOAP_NS + "GetListItems");
            HttpTransfer transfer = new HttpTransfer(options);
            transfer.setBody("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<GetListItems xmlns=\"" + SharePointComponent.SOAP_NS + "\"><listName>" + ItemFormatWriter.escapeXml(library) + "</listName><viewFields><ViewFields>"
                + "<FieldRef Name=\"FileLeafRef\"/><FieldRef Name=\"FSObjType\"/><FieldRef Name=\"Modified\"/></ViewFields></viewFields>"
                + "<queryOptions><QueryOptions><Folder>/" + ItemFormatWriter.escapeXml(path) + "</Folder>"
                + (next == null ? "" : "<Paging ListItemCollectionPositionNext=\"" + ItemFormatWriter.escapeXml(next) + "\"/>")
                + "</QueryOptions></queryOptions></GetListItems></soap:Body></soap:Envelope>");
            try {
                // The parser is not namespace-aware, so getElementsByTagName matches the literal
                // prefixed names "z:row" and "rs:data" as the reply spells them.
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(new ResponseReader().execute(transfer, "POST"))).getDocumentElement();
                NodeList rows = root.getElementsByTagName("z:row");
                for (int i = 0; i < rows.getLength(); i++) {
                    Element row = (Element) rows.item(i);
                    // FSObjType "1" marks a folder, so any other value gives a file entry. A
                    // missing Modified gives -1, and otherwise its space is replaced by 'T' before
                    // time() reads it. Both lookup fields lose their "id;#" prefix first.
                    result.addFiltered(child(folder, lookup(row.getAttribute("ows_FileLeafRef")), !lookup(row.getAttribute("ows_FSObjType")).equals("1"),
                        StringUtils.isNullOrEmpty(row.getAttribute("ows_Modified")) ? -1L : time(row.getAttribute("ows_Modified").replace(' ', 'T'))));
                }
                Element data = (Element) root.getElementsByTagName("rs:data").item(0);
                // An absent rs:data or an empty ListItemCollectionPositionNext ends paging.
                // Otherwise the value is sent back, escaped, in the Paging element of the next
                // request.
                next = data == null || data.getAttribute("ListItemCollectionPositionNext").isEmpty() ? null : data.getAttribute("ListItemCollectionPositionNext");
            } catch (RSBException e) {
                // RSBExceptions from the HTTP exchange pass through unchanged; only other
                // failures, such as a reply that is not well-formed XML, are reported as invalid
                // list items.
                throw e;
            } catch (Exception e) {
                throw new RSBException("SharePoint", "Invalid list items: " + ErrorMessages.getMessage(e));
            }
        } while (next != null);
        return result;
    }

    /** The file's content: a GET of its URL under the site ("Library/dir/name"). */
    public void download(FileEntry file) throws RSBException {
        // The path is encoded segment by segment, and the response body is handed to the session
        // rather than returned.
        sendToSession(request(encodeSegments(file.getPath())), "GET");
    }

    /** A request to the site's URL and the path, logged in with User and Password. */
    private HttpRequestOptions request(String path) throws RSBException {
        HttpRequestOptions options = new HttpRequestOptions(listing.getItem());
        // Trailing slashes of the base URL are removed, so appending a path that starts with "/"
        // gives a single slash.
        options.setUrl(listing.getProperty("StorageBaseURL").replaceAll("/+$", "") + path);
        options.setAuthorization("Basic " + Base64.getEncoder().encodeToString(
            (listing.getProperty("User") + ":" + listing.getProperty("Password")).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        return options;
    }

    /** A lookup value "12;#text" without its id. */
    private static String lookup(String value) {
        // Only the text after the first ";#" is kept, so "3;#a;#b" gives "a;#b". Values without
        // the marker, empty ones included, come back unchanged.
        return value.contains(";#") ? value.substring(value.indexOf(";#") + 2) : value;
    }
}
