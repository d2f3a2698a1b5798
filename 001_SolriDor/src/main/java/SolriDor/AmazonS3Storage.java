package SolriDor;

import java.util.ArrayList;

import belvomex.RSBException;
import belvomex.RSBItem;

/**
 * Lists an Amazon S3 folder ("bucket/dir") with the S3 client, one level, page after page, and
 * downloads an object into the session. The connection's settings reach the client through
 * ConnectionSettingsApplier; AWSAccessKey, AWSSecretKey and AWSRegion (a region name or code)
 * stand for its keys and region.
 */
class AmazonS3Storage extends ListingStorage {
    AmazonS3Storage(FileListing listing, StorageSession session) {
        super(listing, session);
    }

    public static ConnectionType[] getSupportedTypes() {
        return new ConnectionType[] {ConnectionType.AMAZON_S3};
    }

    /** The service URL of an S3-compatible service; null for Amazon S3 itself. */
    protected String getServiceUrl(String region) throws RSBException {
        return null;
    }

    public void download(FileEntry file) throws RSBException {
        client().getObject(StorageUtils.getPathPart(file.getPath(), true), StorageUtils.getPathPart(file.getPath(), false), session);
    }

    /** The S3 client with the listing's keys, region and service URL. */
    private StorageClient client() throws RSBException {
        RSBItem settings = listing.getContext().createItem();
        StringUtils.copyAttributes(listing.getItem(), settings, false);
        if (!StringUtils.isNullOrEmpty(settings.getAttr("AWSAccessKey")))
            settings.setAttr("accesskey", settings.getAttr("AWSAccessKey"));
        if (!StringUtils.isNullOrEmpty(settings.getAttr("AWSSecretKey")))
            settings.setAttr("secretkey", settings.getAttr("AWSSecretKey"));
        String region = StringUtils.isNullOrEmpty(settings.getAttr("AWSRegion")) ? StringUtils.defaultIfEmpty(settings.getAttr("Region"), "us-east-1")
            : AwsUtil.resolveRegion(settings.getAttr("AWSRegion"));
        settings.setAttr("Region", region);
        String url = getServiceUrl(region);
        if (url != null) {
            // 255: a service of its own URL
            settings.setAttr("ServiceProvider", "255");
            settings.setAttr("url", url);
        }
        StorageClient client = new StorageClient();
        ConnectionSettingsApplier.applyItemSettings(settings, client);
        return client;
    }

    public FilteredFileList listFiles(FileEntry folder) throws RSBException {
        StorageClient client = client();
        String bucket = StorageUtils.getPathPart(folder.getPath(), true);
        String prefix = StorageUtils.getPathPart(folder.getPath(), false);
        if (!prefix.isEmpty() && !prefix.endsWith("/"))
            prefix += "/";
        FilteredFileList result = StorageUtils.createFileList(listing);
        String token = null;
        do {
            ArrayList<String[]> entries = new ArrayList<String[]>();
            token = client.listObjects(bucket, prefix, token, entries);
            for (String[] e : entries) {
                String name = e[0].substring(prefix.length());
                if (name.endsWith("/"))
                    name = name.substring(0, name.length() - 1);
                if (!name.isEmpty())
                    result.addFiltered(child(folder, name, e[2].equals("file"), time(e[1])));
            }
        } while (token != null);
        return result;
    }
}
