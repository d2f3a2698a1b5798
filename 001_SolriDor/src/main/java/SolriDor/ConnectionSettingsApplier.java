/*
 * Copies connection settings from the attributes of an input item onto a StorageClient, and adds
 * helpers for the access policy, content type lookup and file logging. applyContextSettings only
 * takes the context's input item and passes it to applyItemSettings. applyItemSettings then works
 * through credentials, upload limit, firewall, proxy, virtual hosting, certificates, local host,
 * provider, region, url, keep-alive and redirects in turn. Most values are set only when their
 * attribute is non-empty, so otherwise the client keeps its existing setting. The logging helpers
 * read Logfile and the hide flags from the context and drop any RSBException, so logging never
 * fails the caller.
 */
package SolriDor;

import belvomex.RSBContext;
import belvomex.RSBException;
import belvomex.RSBItem;
import belvomex.RSBUtils;

/**
 * This class is responsible for taking in the input of the rsbus using
 * <code>RSBItem rsb</code> and sets the settings of the connection
 * <code>StorageClient connection</code> accordingly.
 *
 */
public class ConnectionSettingsApplier {

	public static final String BUCKET_KEY = "Bucket"; //$NON-NLS-1$
	public static final String OBJECT_KEY = "Object"; //$NON-NLS-1$
	public static final String LOCAL_FILE_KEY = "LocalFile"; //$NON-NLS-1$
	public static final String RANGE_KEY = "Range"; //$NON-NLS-1$
	public static final String ENCRYPTION_PASSWORD_KEY = "EncryptionPassword"; //$NON-NLS-1$
	public static final String EXPIRES_KEY = "Expires"; //$NON-NLS-1$
	public static final String FOLDER_KEY = "Folder"; //$NON-NLS-1$
	public static final String OBJECT_PREFIX_KEY = "ObjectPrefix"; //$NON-NLS-1$
	public static final String PUSH_PREFIX_KEY = "PushPrefix"; //$NON-NLS-1$
	public static final String MAX_OBJECT_KEY = "MaxObject"; //$NON-NLS-1$
	public static final String FILE_MASK_KEY = "FileMask"; //$NON-NLS-1$
	public static final String EXTENSION_MAP_KEY = "ExtensionMap"; //$NON-NLS-1$
	public static final String LOG_REQUEST_KEY = "LogRequest";//$NON-NLS-1$

	public static void applyContextSettings(RSBContext context, StorageClient connection) throws RSBException {
		RSBItem rsb = context.getInputItem();
		applyItemSettings(rsb, connection);
	}

	public static void applyItemSettings(RSBItem rsb, StorageClient connection)
			throws RSBException {
		// The session token goes in through a config string and only when the attribute exists; an
		// empty string still counts as present here, unlike the isNullOrEmpty checks below.
		if (rsb.getAttr("securitytoken") != null) {
			connection.config("SessionToken=" + rsb.getAttr("securitytoken"));
		}
		// Unlike most settings, the secret and access keys are set even when their attributes are
		// missing, so whatever getAttr returns replaces the client's keys.
		connection.setSecretKey(rsb.getAttr("secretkey")); //$NON-NLS-1$
		connection.setAccessKey(rsb.getAttr("accesskey")); //$NON-NLS-1$
		connection.config("UserAgent=Acme Data Provider Engine - www.acme.example - Accepts: gzip"); //$NON-NLS-1$

		String simpleUploadLimit = rsb.getAttr("SimpleUploadLimit"); //$NON-NLS-1$
		if(!StringUtils.isNullOrEmpty(simpleUploadLimit)) {
			connection.config("SimpleUploadLimit=" + simpleUploadLimit); //$NON-NLS-1$
		}

		String firewallServer = rsb.getAttr("firewall_server"); //$NON-NLS-1$
		if(!StringUtils.isNullOrEmpty(firewallServer)) {
			// The reset runs before the type, host, port and credentials are set, so it cannot
			// undo them; the whole block runs only when a firewall server is given.
			connection.resetFirewall();
			// Maps the type name to its numeric code, ignoring case: tunnel 1, socks4 2, socks5 3,
			// anything else or none 0.
			String firewallType = StringUtils.defaultIfEmpty(rsb.getAttr("firewall_type"), "").toLowerCase(); //$NON-NLS-1$ //$NON-NLS-2$
			if (firewallType.equals("tunnel")) { //$NON-NLS-1$
				connection.setFirewallType(1);
			}
			else if (firewallType.equals("socks4")) { //$NON-NLS-1$
				connection.setFirewallType(2);
			}
			else if (firewallType.equals("socks5")) { //$NON-NLS-1$
				connection.setFirewallType(3);
			}
			else {
				connection.setFirewallType(0);
			}
			// With type 0, from an unknown or missing firewall_type, the host, port and
			// credentials are not set even though a server was given.
			if (connection.getFirewallType() != 0) {
				if(!StringUtils.isNullOrEmpty(firewallServer)) {
					connection.setFirewallHost(firewallServer);
				}

				String strFirewallPort = rsb.getAttr("firewall_port"); //$NON-NLS-1$
				if(!StringUtils.isNullOrEmpty(strFirewallPort)) {
					connection.setFirewallPort(RSBUtils.getAsInt(strFirewallPort));
				}

				String firewallUser = rsb.getAttr("firewall_user"); //$NON-NLS-1$
				if(!StringUtils.isNullOrEmpty(firewallUser)) {
					connection.setFirewallUser(firewallUser);
				}
				String firewallPassword = rsb.getAttr("firewall_password"); //$NON-NLS-1$
				if(!StringUtils.isNullOrEmpty(firewallPassword)) {
					connection.setFirewallPassword(firewallPassword);
				}
			}
		}

		String proxyServer = rsb.getAttr("proxy_server"); //$NON-NLS-1$
		if(!StringUtils.isNullOrEmpty(proxyServer)) {
			// As with the firewall, the reset comes first so the server, port, credentials,
			// exception list and authorization set below are applied after it.
			connection.resetProxy();
			connection.setProxyServer(proxyServer);
			String strProxyPort = rsb.getAttr("proxy_port"); //$NON-NLS-1$
			if(!StringUtils.isNullOrEmpty(strProxyPort)) {
				connection.setProxyPort(RSBUtils.getAsInt(strProxyPort));
			}

			String proxyUser = rsb.getAttr("proxy_user"); //$NON-NLS-1$
			if(!StringUtils.isNullOrEmpty(proxyUser)) {
				connection.setProxyUser(proxyUser);
			}

			String proxyExceptions = rsb.getAttr("proxy_exceptions"); //$NON-NLS-1$
			if(!StringUtils.isNullOrEmpty(proxyExceptions)) {
				connection.config("ProxyExceptionsList=" + proxyExceptions); //$NON-NLS-1$
			}

			String proxyPassword = rsb.getAttr("proxy_password"); //$NON-NLS-1$
			if(!StringUtils.isNullOrEmpty(proxyPassword)) {
				connection.setProxyPassword(proxyPassword);
			}

			String proxyAuth = rsb.getAttr("proxy_auth"); //$NON-NLS-1$
			if(!StringUtils.isNullOrEmpty(proxyAuth)) {
				connection.config("ProxyAuthorization=" + proxyAuth); //$NON-NLS-1$
			}
		}

		// A missing attribute counts as true, so virtual hosting stays on unless turned off.
		connection.setUseVirtualHosting(StringUtils.toBoolean(rsb.getAttr("usevirtualhosting"), true)); //$NON-NLS-1$

		// Proxy SSL type 3 is set only when proxy_ssltype is empty; a given value is not applied
		// anywhere in this method.
		if( StringUtils.isNullOrEmpty(rsb.getAttr("proxy_ssltype")) ) {
			connection.setProxySSLType( 3 );
		}

		// sslcert wins over sslservercert; the fallback is read only when sslcert is empty.
		String sSslCert = rsb.getAttr("sslcert"); //$NON-NLS-1$
		if (StringUtils.isNullOrEmpty(sSslCert)) {
			sSslCert = rsb.getAttr("sslservercert"); //$NON-NLS-1$
		}

		if (!StringUtils.isNullOrEmpty(sSslCert)) {
			// Three forms are accepted: "*" turns on acceptance of any server certificate, a value
			// naming an existing path is used as a certificate file, and any other value is
			// decoded as the certificate itself.
			if (sSslCert.equals("*")) { //$NON-NLS-1$
				connection.config("AcceptAnyServerCert=true"); //$NON-NLS-1$
			}
			else if (StringUtils.pathExists(sSslCert)) {
				connection.setSSLServerCertFile(sSslCert);
			}
			else {
				connection.setSSLServerCert(StringUtils.decodeCertificate(sSslCert));
			}
		}

		String strlocalhost = rsb.getAttr("localhost"); //$NON-NLS-1$
		if(!StringUtils.isNullOrEmpty(strlocalhost)) {
			connection.setLocalHost(strlocalhost);
		}
		// A missing value gives 0, which leaves the client's provider as it was.
		int serviceProvider = StringUtils.toInt(rsb.getAttr("ServiceProvider"), 0); //$NON-NLS-1$
		if(serviceProvider != 0) {
			connection.setServiceProvider(serviceProvider);
		}
		String region = rsb.getAttr("Region"); //$NON-NLS-1$
		if(!StringUtils.isNullOrEmpty(region)) {
			connection.setRegion(region);
		}
		// a service provider of 255 takes its endpoint from the url attribute
		String url = rsb.getAttr("url"); //$NON-NLS-1$
		if(serviceProvider == 255) {
			connection.config("Url=" + url); //$NON-NLS-1$
		}

		if (StringUtils.startsWith(url, "http://", true)) { //$NON-NLS-1$
			connection.setUseSSL(false);
		}

		if (StringUtils.toBoolean(rsb.getAttr("UseHTTPKeepAlive"), false)) { //$NON-NLS-1$
			connection.config("KeepAlive=True"); //$NON-NLS-1$
		}
		connection.setFollowRedirects(StringUtils.toInt(rsb.getAttr("FollowRedirects"), 0)); //$NON-NLS-1$
	}

	/**
	 * Maps the AccessPolicy input, ignoring case: private 0, publicread 1, publicreadwrite 2,
	 * authenticatedread 3; any other value, empty or missing included, gives 4.
	 */
	public static void applyAccessPolicy(RSBContext context, StorageClient connection) throws RSBException {
		String accessPolicy = StringUtils.defaultIfEmpty(context.getInput("AccessPolicy"), "").toLowerCase(); //$NON-NLS-1$ //$NON-NLS-2$
		if (accessPolicy.equals("private")) { //$NON-NLS-1$
			connection.setAccessPolicy(0);
		} else if (accessPolicy.equals("publicread")) { //$NON-NLS-1$
			connection.setAccessPolicy(1);
		} else if (accessPolicy.equals("publicreadwrite")) { //$NON-NLS-1$
			connection.setAccessPolicy(2);
		} else if (accessPolicy.equals("authenticatedread")) { //$NON-NLS-1$
			connection.setAccessPolicy(3);
		} else {
			connection.setAccessPolicy(4);
		}
	}

	/**
	 * Picks a default from the file's extension, compared in upper case with its dot, then lets
	 * contentTypeMap override it.
	 */
	public static String contentTypeFor(String file, String contentTypeMap) {
		String ext = StringUtils.getExtension(file).toUpperCase();

		String contentType = "binary/octet-stream"; //$NON-NLS-1$
		if (ext.equals(".TXT")) { //$NON-NLS-1$
			contentType = "text/plain"; //$NON-NLS-1$
		}
		else if (ext.equals(".HTM") || ext.equals(".HTML")) { //$NON-NLS-1$ //$NON-NLS-2$
			contentType = "text/html"; //$NON-NLS-1$
		}
		else if (ext.equals(".GIF")) { //$NON-NLS-1$
			contentType = "image/gif"; //$NON-NLS-1$
		}
		else if (ext.equals(".JPG") || ext.equals(".JPEG")) { //$NON-NLS-1$ //$NON-NLS-2$
			contentType = "image/jpeg"; //$NON-NLS-1$
		}
		else if (ext.equals(".PNG")) { //$NON-NLS-1$
			contentType = "image/png"; //$NON-NLS-1$
		}
		else if (ext.equals(".CSV")) { //$NON-NLS-1$
			contentType = "text/csv"; //$NON-NLS-1$
		}

		/*
		  The map is a comma separated list of extension=content type pairs
		  that override the defaults; '*' or '.*' matches any extension.
		  Example: .txt=text/plain,.json=application/json,.xml=text/xml
		*/
		if (!StringUtils.isNullOrEmpty(contentTypeMap)) {
			// Every entry is checked and a later match replaces an earlier one, so photo.png with
			// ".png=image/x-png,*=application/data" gives application/data. pairs[1] is the text
			// between the first and any second '='; an entry without '=' is skipped.
			String[] contentTypes = StringUtils.split(contentTypeMap, false, ","); //$NON-NLS-1$
			for (String ctype : contentTypes) {
				String[] pairs = ctype.split("="); //$NON-NLS-1$
				if (pairs.length >= 2 && (ext.equals(pairs[0].toUpperCase()) || pairs[0].equals("*") || pairs[0].equals(".*")) ) { //$NON-NLS-1$ //$NON-NLS-2$
					contentType = pairs[1];
				}
			}
		}

		return contentType;
	}
	
	/**
	 * Returns before the bytes are turned into a string when no Logfile is set, so the conversion
	 * is skipped while logging is off.
	 */
	public static void logBytes(RSBContext context, int direction, int code, String prefix, byte[] data) {
		try {
			if (StringUtils.isNullOrEmpty(context.getInput("Logfile"))) { //$NON-NLS-1$
				return;
			}

			logMessage(context, direction, code, prefix, StringUtils.bytesToString(data));
		}
		catch (RSBException ex) {
		}
	}

	public static void logMessage(RSBContext context, int direction, int code, String prefix, String message) {
		try {
			String logFilePath = context.getInput("Logfile"); //$NON-NLS-1$
			// Direction 0 is dropped when hidingrequest is true and direction 1 when hidingreponse
			// is true; any other direction is written whenever a log file is set.
			boolean hideResponse = StringUtils.toBoolean(context.getInput("hidingreponse"), false); //$NON-NLS-1$
			boolean hideRequest =  StringUtils.toBoolean(context.getInput("hidingrequest"), false); //$NON-NLS-1$

			if(StringUtils.isNullOrEmpty(logFilePath)) return;

			if(direction == 0 && hideRequest) return;
			if(direction == 1 && hideResponse) return;

			// If forFile yields null the message is dropped; otherwise it is written as "[prefix]:
			// message" with the given code.
			FileLogger log = FileLogger.forFile(logFilePath);
			if(log != null) log.log(code, "[" + prefix + "]: " + message); //$NON-NLS-1$ //$NON-NLS-2$

		} catch (RSBException ex) {}
	}
}
