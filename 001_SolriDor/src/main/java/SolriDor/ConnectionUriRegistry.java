/*
 * Maps connection types to URI scheme prefixes and to lower-case display names, both held in one
 * eagerly built singleton filled once by its constructor. detectType matches a URI against the
 * prefix table, then refines an S3 match using the connection's storage URL and sorts unmatched
 * URIs into custom streams or local files. applyPrefix and resolvePath put a type's prefix in
 * front of a bare path and check through validatePrefix that the result detects back as that type,
 * raising RSBException otherwise. getName reverses the name map for error messages.
 */
package SolriDor;

import java.util.Enumeration;
import java.util.HashMap;

import belvomex.RSBException;

public class ConnectionUriRegistry {
  /**
   * Created when the class loads, before any static method runs, so the static helpers can read
   * its maps directly.
   */
  private static final ConnectionUriRegistry INSTANCE = new ConnectionUriRegistry();
  /**
   * StringUtils.format fills this with the capitalized display name and the type's prefix.
   */
  private static final String prefixErrorTemplate = "URI for connection type {0} must start with the prefix: {1}";
  /**
   * Keys are lower-case display names; lookupType lower-cases its argument before looking one up.
   */
  private final HashMap<String, ConnectionType> typesByName;
  private final HashMap<ConnectionType, String> prefixByType;

  private ConnectionUriRegistry() {
    typesByName = new HashMap<String, ConnectionType>();
    prefixByType = new HashMap<ConnectionType, String>();
    initPrefixes();
    initNames();
  }

  public static String getPrefix(final ConnectionType type) {
    return getInstance().findPrefix(type);
  }

  public static ConnectionType getType(final String name) {
    return getInstance().lookupType(name);
  }

  /**
   * Matching ignores case, because the URI is lower-cased and every registered prefix is
   * lower-case; a null or empty URI gives UNKNOWN.
   */
  public static ConnectionType detectType(final String uri, final DbConnection settings) {
    ConnectionType type = ConnectionType.UNKNOWN;
    if (StringUtils.isNullOrEmpty(uri)) {
      return type;
    }

    final String lowerUri = uri.toLowerCase();

    // Since every prefix ends in "://" and none is the start of another, a URI matches at most one
    // entry, so the HashMap's iteration order does not affect the result.
    for (Enumeration<ConnectionType> e = (Enumeration<ConnectionType>)StringUtils.keys(INSTANCE.prefixByType);
          e.hasMoreElements();) {
      final ConnectionType prefixType = e.nextElement();
      if (!lowerUri.startsWith(INSTANCE.prefixByType.get(prefixType))) {
        continue;
      }

      type = prefixType;
      break;
    }

    if (type == ConnectionType.AMAZON_S3) {
      // with a storage base URL, any s3-compatible storage counts as a custom S3 service,
      // except for URLs including dualstack, website, accesspoint, fips or "s3-"
    	if (settings != null) {
	      // The storage URL comes from StorageBaseURL, with CustomURL as the alternative handed to
	      // defaultIfEmpty.
	      final String storage = StringUtils.defaultIfEmpty(settings.getProperty("StorageBaseURL"), settings.getProperty("CustomURL"));
	      if (!StringUtils.isNullOrEmpty(storage)) {
	        type = ConnectionType.CUSTOM_S3_SERVICE;
	        // Any of these patterns in the storage URL returns AMAZON_S3; for example, a storage
	        // URL containing "s3-fips." stays AMAZON_S3, while a non-empty URL without any of them
	        // leaves CUSTOM_S3_SERVICE.
	        final String[] prefixes = {"s3.dualstack.", "s3-accesspoint.", "s3-website-", "s3-website.",
	            "s3-fips-", "s3-fips.", "s3-"};
	        for (String prefix : prefixes) {
	          if (StringUtils.contains(storage, prefix, true)) {
	            return ConnectionType.AMAZON_S3;
	          }
	        }
	      }
    	}
    } else if (type == ConnectionType.UNKNOWN) {
      if (lowerUri.startsWith("{") && lowerUri.endsWith("}")) {
        type = ConnectionType.CUSTOM_STREAM;
      } else if (!lowerUri.contains("://") || lowerUri.startsWith("file://")) {
        type = ConnectionType.LOCAL_FILE;
      }
    }
    return type;
  }

  public static String resolvePath(final String uri, final String path) throws RSBException {
    return applyPrefix(getType(uri), path);
  }

  /**
   * A path already carrying the type's prefix is returned unchanged; otherwise it must pass
   * validatePrefix (a bare path such as "bkt/key" with the prefix in front) before the prefix is
   * prepended. UNKNOWN has an empty prefix, so the path is returned as is.
   */
  public static String applyPrefix(final ConnectionType type, final String path) throws RSBException {
    final String prefix = getPrefix(type);
    if (StringUtils.startsWith(path, prefix, true)) {
      return path;
    }

    validatePrefix(type, StringUtils.contains(path, "://", false) ? path : prefix + path);
    return !StringUtils.isNullOrEmpty(prefix)
            ? prefix + path
            : path;
  }

  /**
   * LOCAL_FILE and UNKNOWN accept any URI; every other type needs detectType, called without
   * settings so an S3 match is never refined, to return exactly that type.
   */
  public static void validatePrefix(final ConnectionType type, final String uri) throws RSBException {
    if (type == ConnectionType.LOCAL_FILE || type == ConnectionType.UNKNOWN) {
      return;
    }
    
      if(detectType(uri, null) != type) {
        throw new RSBException("500", StringUtils.format(
            prefixErrorTemplate, new Object[]{StringUtils.capitalize(getName(type)), getPrefix(type)}));
      }
  }

  /**
   * Scans every entry and returns the first key mapped to the type, or an empty string for a type
   * without a display name, such as UNKNOWN or CUSTOM_STREAM.
   */
  public static String getName(final ConnectionType  type) {
    final HashMap<String, ConnectionType> map = INSTANCE.typesByName;
    for (Enumeration<String> e = (Enumeration<String>)StringUtils.keys(map); e.hasMoreElements();) {
      final String entry = e.nextElement();
      if (type == map.get(entry)) {
        return entry;
      }
    }
    return "";
  }

  /**
   * UNKNOWN, and any type missing from the table such as CUSTOM_STREAM, gives an empty string,
   * which applyPrefix treats as no prefix.
   */
  private String findPrefix(final ConnectionType type) {
    if (type == ConnectionType.UNKNOWN) {
      return "";
    }
    return prefixByType.containsKey(type)
            ? prefixByType.get(type)
            : "";
  }

  /**
   * Lower-cases the name, so "Amazon S3" finds AMAZON_S3; a null, empty or unregistered name gives
   * UNKNOWN.
   */
  private ConnectionType lookupType(final String name) {
    if (StringUtils.isNullOrEmpty(name)) {
      return ConnectionType.UNKNOWN;
    }
    return typesByName.containsKey(name.toLowerCase())
            ? typesByName.get(name.toLowerCase())
            : ConnectionType.UNKNOWN;
  }

  /**
   * Each prefix must stay lower-case and end in "://" for detectType's comparison to hold;
   * CUSTOM_STREAM and CUSTOM_S3_SERVICE get no entry.
   */
  private void initPrefixes() {
    prefixByType.put(ConnectionType.HTTPS, "https://");
    prefixByType.put(ConnectionType.HTTP, "http://");
    prefixByType.put(ConnectionType.FTPS, "ftps://");
    prefixByType.put(ConnectionType.FTP, "ftp://");
    prefixByType.put(ConnectionType.GOOGLE_DRIVE, "gdrive://");
    prefixByType.put(ConnectionType.BOX, "box://");
    prefixByType.put(ConnectionType.SHARE_POINT, "sp://");
    prefixByType.put(ConnectionType.SHARE_POINT_REST, "sprest://");
    prefixByType.put(ConnectionType.AMAZON_S3, "s3://");
    prefixByType.put(ConnectionType.DROPBOX, "dropbox://");
    prefixByType.put(ConnectionType.AZURE_BLOB, "azureblob://");
    prefixByType.put(ConnectionType.SFTP, "sftp://");
    prefixByType.put(ConnectionType.ABFSS, "abfss://");
    prefixByType.put(ConnectionType.ABFS, "abfs://");
    prefixByType.put(ConnectionType.ADL, "adl://");
    prefixByType.put(ConnectionType.WASABI, "wasabi://");
    prefixByType.put(ConnectionType.ONE_DRIVE, "onedrive://");
    prefixByType.put(ConnectionType.GOOGLE_CLOUD_STORAGE, "gs://");
    prefixByType.put(ConnectionType.ORACLE_CLOUD_STORAGE, "os://");
    prefixByType.put(ConnectionType.IBM_OBJECT_STORAGE, "ibmobjectstorage://");
    prefixByType.put(ConnectionType.WEBHDFS, "webhdfs://");
    prefixByType.put(ConnectionType.WEBHDFSS, "webhdfss://");
    prefixByType.put(ConnectionType.AZURE_FILE, "azurefile://");
    prefixByType.put(ConnectionType.LOCAL_FILE, "file://");
  }

  /**
   * Keys must stay lower-case because lookupType lower-cases its argument before the lookup.
   */
  private void initNames() {
    typesByName.put("local", ConnectionType.LOCAL_FILE);
    typesByName.put("amazon s3", ConnectionType.AMAZON_S3);
    typesByName.put("azure blob storage", ConnectionType.AZURE_BLOB);
    typesByName.put("azure data lake storage gen1", ConnectionType.ADL);
    typesByName.put("azure data lake storage gen2", ConnectionType.ABFS);
    typesByName.put("azure data lake storage gen2 ssl", ConnectionType.ABFSS);
    typesByName.put("azure files", ConnectionType.AZURE_FILE);
    typesByName.put("box", ConnectionType.BOX);
    typesByName.put("dropbox", ConnectionType.DROPBOX);
    typesByName.put("ftp", ConnectionType.FTP);
    typesByName.put("ftps", ConnectionType.FTPS);
    typesByName.put("google cloud storage", ConnectionType.GOOGLE_CLOUD_STORAGE);
    typesByName.put("google drive", ConnectionType.GOOGLE_DRIVE);
    typesByName.put("hdfs", ConnectionType.WEBHDFS);
    typesByName.put("hdfs secure", ConnectionType.WEBHDFSS);
    typesByName.put("http", ConnectionType.HTTP);
    typesByName.put("https", ConnectionType.HTTPS);
    typesByName.put("ibm object storage source", ConnectionType.IBM_OBJECT_STORAGE);
    typesByName.put("onedrive", ConnectionType.ONE_DRIVE);
    typesByName.put("oracle cloud storage", ConnectionType.ORACLE_CLOUD_STORAGE);
    typesByName.put("sftp", ConnectionType.SFTP);
    typesByName.put("sharepoint rest", ConnectionType.SHARE_POINT_REST);
    typesByName.put("sharepoint soap", ConnectionType.SHARE_POINT);
    typesByName.put("wasabi", ConnectionType.WASABI);
 }

  private static ConnectionUriRegistry getInstance() {
    return INSTANCE;
  }
}
