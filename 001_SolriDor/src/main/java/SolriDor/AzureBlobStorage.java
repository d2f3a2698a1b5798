/*
 * Lists and downloads blobs of an Azure Blob container with Shared Key authorization. listFiles
 * splits the folder path into a container and a prefix, then requests List Blobs pages until no
 * NextMarker comes back. Each Blob element becomes a file and each BlobPrefix element a folder.
 * download builds the blob URL from the same path and sends the reply to the session. authorize
 * serves both: it sets the URL and the x-ms headers, then signs a canonical string built from them
 * with the Base64-decoded account key.
 */
package SolriDor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import belvomex.RSBException;

/**
 * Lists a folder of an Azure Blob container ("container/dir"), one level ("/" delimits), page
 * after page: the Blob service's List Blobs of AzureStorageAccount, signed with its
 * AzureAccessKey (Shared Key); downloads a blob (Get Blob) into the session, signed the same way.
 */
class AzureBlobStorage extends ListingStorage {
    /**
     * Sent as x-ms-version, so it is part of every string that authorize signs.
     */
    private static final String VERSION = "2021-08-06";

    AzureBlobStorage(FileListing listing, StorageSession session) {
        super(listing, session);
    }

    public static ConnectionType[] getSupportedTypes() {
        return new ConnectionType[] {ConnectionType.AZURE_BLOB};
    }

    /** The container and the folder's path in it ("container/dir"). */
    protected String getContainerPath(FileEntry folder) throws RSBException {
        // The entry's path is used as it stands; listFiles reads its first segment as the
        // container.
        return folder.getPath();
    }

    public void download(FileEntry file) throws RSBException {
        String account = listing.getProperty("AzureStorageAccount");
        HttpRequestOptions options = new HttpRequestOptions(listing.getItem());
        // A length of 0 leaves the Content-Length line of the signed string empty, matching a GET
        // with no body.
        authorize(options, "GET", "https://" + account + ".blob.core.windows.net" + encodeSegments(getContainerPath(file)), account, listing.getProperty("AzureAccessKey"), 0);
        sendToSession(options, "GET");
    }

    public FilteredFileList listFiles(FileEntry folder) throws RSBException {
        String account = listing.getProperty("AzureStorageAccount");
        String path = getContainerPath(folder);
        String container = StorageUtils.getPathPart(path, true);
        String prefix = StorageUtils.getPathPart(path, false);
        // The trailing slash limits the prefix to one folder, so "dir" lists "dir/x" but not
        // "dir2/x". It also makes the prefix length exactly what each returned name must lose.
        if (!prefix.isEmpty() && !prefix.endsWith("/"))
            prefix += "/";
        FilteredFileList result = StorageUtils.createFileList(listing);
        String marker = null;
        do {
            TreeMap<String, String> query = new TreeMap<String, String>();
            query.put("restype", "container");
            query.put("comp", "list");
            query.put("delimiter", "/");
            // At the container root no prefix is sent, so the container's top level is listed.
            if (!prefix.isEmpty())
                query.put("prefix", prefix);
            if (marker != null)
                query.put("marker", marker);
            // Only the container goes in the URL path; the folder is chosen by the prefix and
            // delimiter query values.
            StringBuilder url = new StringBuilder("https://" + account + ".blob.core.windows.net/" + StringUtils.encodePath(container));
            for (Map.Entry<String, String> q : query.entrySet())
                url.append(url.indexOf("?") < 0 ? '?' : '&').append(q.getKey()).append('=').append(StringUtils.urlEncode(q.getValue()));
            HttpRequestOptions options = new HttpRequestOptions(listing.getItem());
            // Each page is signed separately, with its own date header and marker.
            authorize(options, "GET", url.toString(), account, listing.getProperty("AzureAccessKey"), 0);
            try {
                Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(new ResponseReader().execute(new HttpTransfer(options), "GET"))).getDocumentElement();
                NodeList blobs = root.getElementsByTagName("Blob");
                for (int i = 0; i < blobs.getLength(); i++) {
                    Element blob = (Element) blobs.item(i);
                    // Blob names are full paths, so cutting the prefix leaves the name within the
                    // folder: prefix "dir/" and "dir/a.txt" give "a.txt".
                    result.addFiltered(child(folder, StorageClient.text(blob, "Name").substring(prefix.length()), true, time(StorageClient.text(blob, "Last-Modified"))));
                }
                NodeList prefixes = root.getElementsByTagName("BlobPrefix");
                for (int i = 0; i < prefixes.getLength(); i++)
                    result.addFiltered(child(folder, StorageClient.text((Element) prefixes.item(i), "Name").substring(prefix.length()).replaceAll("/$", ""), false, -1L));
                // A null or empty NextMarker ends the loop; otherwise the next request continues
                // from it.
                marker = StorageClient.text(root, "NextMarker");
            } catch (RSBException e) {
                throw e;
            } catch (Exception e) {
                throw new RSBException("AzureBlob", "Invalid blob listing: " + ErrorMessages.getMessage(e));
            }
        } while (!StringUtils.isNullOrEmpty(marker));
        return result;
    }

    /**
     * Sets the URL and signs the request with Shared Key: the date, version and every x-ms-
     * header, and the resource the request reaches with its query.
     */
    static void authorize(HttpRequestOptions options, String method, String url, String account, String key, long length) throws RSBException {
        options.setUrl(url);
        // Both x-ms headers are set before signing, so they are among the x-ms- headers included
        // in the signed string.
        options.setHeader("x-ms-date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
        options.setHeader("x-ms-version", VERSION);
        // The fixed lines follow Shared Key order: method, two empty lines, the content length
        // (empty when 0), an empty line, Content-Type, then six empty lines, the date being
        // carried by x-ms-date.
        StringBuilder toSign = new StringBuilder(method + "\n\n\n" + (length > 0 ? String.valueOf(length) : "") + "\n\n"
            + StringUtils.defaultIfEmpty(options.getHeaders().get("Content-Type"), "") + "\n\n\n\n\n\n\n");
        // x-ms- headers are lowercased, trimmed and sorted by name, each written as "name:value"
        // on its own line.
        TreeMap<String, String> headers = new TreeMap<String, String>();
        for (Map.Entry<String, String> h : options.getHeaders().entrySet())
            if (h.getKey().toLowerCase().startsWith("x-ms-"))
                headers.put(h.getKey().toLowerCase(), h.getValue().trim());
        for (Map.Entry<String, String> h : headers.entrySet())
            toSign.append(h.getKey()).append(':').append(h.getValue()).append('\n');
        java.net.URI target = HttpTransfer.resolve(url);
        // The canonical resource is '/' plus the account plus the raw path, e.g.
        // "/acct/container".
        toSign.append('/').append(account).append(target.getRawPath());
        TreeMap<String, String> query = new TreeMap<String, String>();
        // Query names are decoded and lowercased and values decoded. Each pair becomes a
        // "name:value" line in name order, e.g. "comp:list" then "delimiter:/". A repeated name
        // keeps only its last value.
        for (String pair : StringUtils.split(target.getRawQuery(), true, "&"))
            query.put(StringUtils.urlDecode(pair.replaceAll("=.*", "")).toLowerCase(), StringUtils.urlDecode(pair.replaceAll("^[^=]*=?", "")));
        for (Map.Entry<String, String> q : query.entrySet())
            toSign.append('\n').append(q.getKey()).append(':').append(q.getValue());
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key must be Base64; a key that cannot be decoded or used fails here and is
            // reported as an invalid AzureAccessKey.
            mac.init(new SecretKeySpec(Base64.getDecoder().decode(key), "HmacSHA256"));
            options.setAuthorization("SharedKey " + account + ":" + Base64.getEncoder().encodeToString(mac.doFinal(toSign.toString().getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            throw new RSBException("AzureBlob", "Invalid AzureAccessKey: " + ErrorMessages.getMessage(e));
        }
    }
}
