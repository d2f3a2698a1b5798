/*
 * Talks to S3-style object storage over HTTP. listObjects fetches one page of a bucket listing and
 * turns its XML into entries; getObject writes an object into a StorageSession. Both build the
 * bucket URL from the Url option, region and addressing style, then sign a bodiless GET with SigV4
 * using the stored keys and an optional SessionToken option. A caller pages a listing by passing
 * each returned token back until it comes back null.
 */
package SolriDor;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import belvomex.RSBException;

/**
 * A client of S3 and S3-compatible object storage: the connection settings, and the object
 * listing (ListObjectsV2) and download (GetObject) signed with AWS Signature Version 4. Firewall,
 * proxy, certificate and policy settings are kept as given.
 */
public class StorageClient extends ComponentBase {
    /** SHA-256 of an empty body, sent as x-amz-content-sha256. */
    private static final String EMPTY_SHA256 = "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855";

    private String accessKey;
    private String secretKey;
    /**
     * Goes into both the default host name and the signing scope.
     */
    private String region = "us-east-1";
    /**
     * Chooses the scheme only when no Url option is set.
     */
    private boolean useSSL = true;
    /**
     * true puts the bucket in the host name; false puts it in the path.
     */
    private boolean useVirtualHosting = true;
    int serviceProvider;
    int firewallType;
    String firewallHost, firewallUser, firewallPassword;
    int firewallPort;
    String proxyServer, proxyUser, proxyPassword;
    int proxyPort, proxySSLType, followRedirects, accessPolicy;
    String sslServerCertFile, localHost;
    Object sslServerCert;

    public void setAccessKey(String accessKey) { this.accessKey = accessKey; }

    public void setSecretKey(String secretKey) { this.secretKey = secretKey; }

    public void setRegion(String region) { this.region = region; }

    public void setUseSSL(boolean useSSL) { this.useSSL = useSSL; }

    public void setUseVirtualHosting(boolean useVirtualHosting) { this.useVirtualHosting = useVirtualHosting; }

    public void setServiceProvider(int serviceProvider) { this.serviceProvider = serviceProvider; }

    public void resetFirewall() { firewallType = 0; firewallHost = firewallUser = firewallPassword = null; firewallPort = 0; }

    public void setFirewallType(int type) { firewallType = type; }

    public int getFirewallType() { return firewallType; }

    public void setFirewallHost(String host) { firewallHost = host; }

    public void setFirewallPort(int port) { firewallPort = port; }

    public void setFirewallUser(String user) { firewallUser = user; }

    public void setFirewallPassword(String password) { firewallPassword = password; }

    public void resetProxy() { proxyServer = proxyUser = proxyPassword = null; proxyPort = 0; }

    public void setProxyServer(String server) { proxyServer = server; }

    public void setProxyPort(int port) { proxyPort = port; }

    public void setProxyUser(String user) { proxyUser = user; }

    public void setProxyPassword(String password) { proxyPassword = password; }

    public void setProxySSLType(int type) { proxySSLType = type; }

    public void setSSLServerCertFile(String file) { sslServerCertFile = file; }

    public void setSSLServerCert(Object cert) { sslServerCert = cert; }

    public void setLocalHost(String host) { localHost = host; }

    public void setFollowRedirects(int follow) { followRedirects = follow; }

    public void setAccessPolicy(int policy) { accessPolicy = policy; }

    /**
     * One page of the bucket's objects under the prefix, one level deep ("/" delimits): each
     * entry is {key, last modified, "file" or "folder"}. Returns the next page's token or null.
     */
    public String listObjects(String bucket, String prefix, String token, ArrayList<String[]> entries) throws RSBException {
        // list-type=2 asks for the V2 listing. The "/" delimiter rolls keys below the next slash
        // into CommonPrefixes, which become folder entries.
        ArrayList<QueryParameter> params = new ArrayList<QueryParameter>();
        params.add(new QueryParameter("list-type", "2"));
        params.add(new QueryParameter("delimiter", "/"));
        // Prefix and token are sent only when non-empty; a null token asks for the first page.
        if (!StringUtils.isNullOrEmpty(prefix))
            params.add(new QueryParameter("prefix", prefix));
        if (!StringUtils.isNullOrEmpty(token))
            params.add(new QueryParameter("continuation-token", token));
        HttpRequestOptions options = new HttpRequestOptions(new belvomex.MemoryItem());
        // The query string is part of the signed URL, so every parameter must be in place before
        // signing.
        signRequest(options, bucketUrl(bucket) + StorageUtils.toQueryString(params), accessKey, secretKey, region, config("SessionToken"));
        // Entries are appended to the caller's list without clearing it, so several pages can be
        // gathered into one list.
        return parseListing(new ResponseReader().read(new HttpTransfer(options), "GET"), entries);
    }

    /** Writes the object's content to the session (GetObject), signed as the listing is. */
    public void getObject(String bucket, String key, StorageSession session) throws RSBException {
        HttpRequestOptions options = new HttpRequestOptions(new belvomex.MemoryItem());
        String url = bucketUrl(bucket);
        // Turning %2F back into "/" keeps the key's slashes as path separators. The extra slash is
        // added only for path-style URLs, which have no trailing one.
        signRequest(options, url + (url.endsWith("/") ? "" : "/") + StringUtils.urlEncode(key).replace("%2F", "/"), accessKey, secretKey, region, config("SessionToken"));
        HttpTransfer transfer = new HttpTransfer(options);
        // The response body goes into the session instead of being returned.
        transfer.setSession(session);
        transfer.execute("GET");
    }

    /** The bucket's URL: virtual-hosted ("https://bkt.s3.region.amazonaws.com/") or path-style. */
    private String bucketUrl(String bucket) {
        String url = StringUtils.isNullOrEmpty(config("Url")) ? (useSSL ? "https://" : "http://") + "s3." + region + ".amazonaws.com" : config("Url");
        // The trailing slash is dropped so the joins below do not double it.
        if (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        if (useVirtualHosting)
            url = url.replaceFirst("://", "://" + bucket + ".") + "/";
        else
            url = url + "/" + StringUtils.encodePath(bucket);
        return url;
    }

    /** Sets the URL and signs a GET of it with SigV4 (service s3), the time now in UTC. */
    static void signRequest(HttpRequestOptions options, String url, String accessKey, String secretKey, String region, String sessionToken) throws RSBException {
        // One timestamp feeds both the x-amz-date header and the signature, which must agree.
        DateTimeValue now = DateTimeValue.now();
        options.setUrl(url);
        options.setHeader("x-amz-date", now.format("yyyyMMdd'T'HHmmss'Z'", true));
        // These requests carry no body, so the empty-content hash is declared and "" is passed as
        // the payload when signing.
        options.setHeader("x-amz-content-sha256", EMPTY_SHA256);
        // The token is set before signing so it is among the headers handed to the signer.
        if (!StringUtils.isNullOrEmpty(sessionToken))
            options.setHeader("x-amz-security-token", sessionToken);
        options.setAuthorization(AwsUtil.sign("s3", accessKey, secretKey, now, region, "GET", url, "", options.getHeaders()));
    }

    /** The Contents and CommonPrefixes of a ListObjectsV2 reply; returns NextContinuationToken or null. */
    static String parseListing(String xml, ArrayList<String[]> entries) throws RSBException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
            // getElementsByTagName searches all descendants, so every file entry is added before
            // any folder entry.
            NodeList contents = root.getElementsByTagName("Contents");
            for (int i = 0; i < contents.getLength(); i++)
                entries.add(new String[] {text((Element) contents.item(i), "Key"), text((Element) contents.item(i), "LastModified"), "file"});
            NodeList prefixes = root.getElementsByTagName("CommonPrefixes");
            for (int i = 0; i < prefixes.getLength(); i++)
                entries.add(new String[] {text((Element) prefixes.item(i), "Prefix"), null, "folder"});
            // The token is returned only when IsTruncated reads true. A missing flag counts as
            // false, which ends the paging.
            return StringUtils.toBoolean(text(root, "IsTruncated"), false) ? text(root, "NextContinuationToken") : null;
        } catch (Exception e) {
            // Any failure, whether malformed XML or an encoding or parser error, is rethrown as
            // one RSBException tagged "S3".
            throw new RSBException("S3", "Invalid object listing: " + ErrorMessages.getMessage(e));
        }
    }

    /**
     * Returns the text of the first element with that name at any depth below parent, or null when
     * there is none.
     */
    static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }
}
