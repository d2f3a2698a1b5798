package SolriDor;

import belvomex.RSBException;

/** URLs and HMAC signing of IBM Cloud Object Storage requests (the S3 protocol). */
class IbmRequestHelper {
    /** The regional endpoint's path-style URL of the bucket and key, then the query text. */
    static String buildUrl(String region, String bucket, String key, String query) {
        String url = "https://s3." + region + ".cloud-object-storage.appdomain.cloud/" + StringUtils.encodePath(bucket);
        if (!StringUtils.isNullOrEmpty(key))
            url += "/" + StringUtils.urlEncode(key).replace("%2F", "/");
        return url + query;
    }

    static void signRequest(HttpRequestOptions rest, String url, String accessKey, String secretKey, String region) throws RSBException {
        StorageClient.signRequest(rest, url, accessKey, secretKey, region, null);
    }
}
