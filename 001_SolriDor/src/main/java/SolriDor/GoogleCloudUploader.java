/*
 * Sends a whole stream as one object to a Cloud Storage bucket. The stream is read fully into
 * memory, then POSTed as a media upload to the bucket's upload URL, with the listing's "token"
 * property as Bearer authorization.
 */
package SolriDor;

import java.io.InputStream;

import belvomex.RSBException;

/** Uploads one object to Google Cloud Storage with a single media upload. */
class GoogleCloudUploader {
    private static final String UPLOAD_URL = "https://storage.googleapis.com/upload/storage/v1/b/";

    private final FileListing connection;

    GoogleCloudUploader(FileListing connection) {
        this.connection = connection;
    }

    void upload(String bucket, String object, InputStream stream) throws RSBException {
        HttpRequestOptions options = new HttpRequestOptions(connection.getItem());
        options.setUrl(UPLOAD_URL + StringUtils.encodePath(bucket) + "/o?uploadType=media&name=" + StringUtils.urlEncode(object));
        options.setAuthorization("Bearer " + connection.getProperty("token"));
        options.setContentType("application/octet-stream");
        HttpTransfer transfer = new HttpTransfer(options);
        // Read in full before sending, so the body goes with a length and is not streamed.
        transfer.body = StringUtils.readAllBytes(stream);
        new ResponseReader().read(transfer, "POST");
    }
}
