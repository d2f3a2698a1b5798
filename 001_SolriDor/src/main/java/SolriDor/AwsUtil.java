/*
 * Maps region settings to AWS region codes and builds a Signature Version 4 Authorization value.
 * resolveRegion turns a region name into its code, lookupRegion checks that text is already a
 * known code, and getDomain picks the endpoint suffix for a code. sign builds a canonical request
 * from the method, raw path, canonical query, sorted headers and payload hash. It hashes that
 * request into a string to sign and derives the signing key by chaining HMACs over the scope
 * parts. sha256, hmac and hex are the primitives it relies on.
 */
package SolriDor;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import belvomex.RSBException;

/** AWS regions and Signature Version 4 request signing. */
public class AwsUtil {
    /** The region names of the AWSRegion setting and their region codes. */
    private static final String[][] REGIONS = {
        {"OHIO", "us-east-2"}, {"NORTHERNVIRGINIA", "us-east-1"}, {"NORTHERNCALIFORNIA", "us-west-1"}, {"OREGON", "us-west-2"},
        {"CAPETOWN", "af-south-1"}, {"HONGKONG", "ap-east-1"}, {"MUMBAI", "ap-south-1"}, {"OSAKA", "ap-northeast-3"},
        {"SEOUL", "ap-northeast-2"}, {"SINGAPORE", "ap-southeast-1"}, {"SYDNEY", "ap-southeast-2"}, {"TOKYO", "ap-northeast-1"},
        {"CENTRAL", "ca-central-1"}, {"BEIJING", "cn-north-1"}, {"NINGXIA", "cn-northwest-1"}, {"FRANKFURT", "eu-central-1"},
        {"IRELAND", "eu-west-1"}, {"LONDON", "eu-west-2"}, {"MILAN", "eu-south-1"}, {"PARIS", "eu-west-3"},
        {"STOCKHOLM", "eu-north-1"}, {"BAHRAIN", "me-south-1"}, {"SAOPAULO", "sa-east-1"}, {"GOVCLOUDEAST", "us-gov-east-1"},
        {"GOVCLOUDWEST", "us-gov-west-1"}
    };

    /** The region code when the text is one; "" otherwise. */
    public static String lookupRegion(String region) {
        // Only the code column is compared, ignoring case, so "US-WEST-2" returns "us-west-2"
        // while a name such as "OREGON" returns "".
        for (String[] r : REGIONS)
            if (r[1].equalsIgnoreCase(region))
                return r[1];
        return "";
    }

    /** The code of a region name such as "OREGON"; an empty name is NORTHERNVIRGINIA; other text stays. */
    public static String resolveRegion(String name) {
        // Spaces and underscores are removed and the text upper-cased before matching, so
        // "northern virginia" and "NORTHERN_VIRGINIA" both give "us-east-1".
        String key = StringUtils.defaultIfEmpty(name, "NORTHERNVIRGINIA").replace(" ", "").replace("_", "").toUpperCase();
        for (String[] r : REGIONS)
            if (r[0].equals(key))
                return r[1];
        // Unmatched text is returned exactly as given, so a code such as "eu-west-1" passes
        // through unchanged.
        return name;
    }

    public static String getDomain(String region) {
        // In the table only BEIJING and NINGXIA have codes starting with "cn-", so only they get
        // the .com.cn domain.
        return region.startsWith("cn-") ? "amazonaws.com.cn" : "amazonaws.com";
    }

    /**
     * Signs the request with SigV4 and returns the Authorization value. The host header is added
     * to the headers; every header given is signed. The time is taken in UTC.
     */
    public static String sign(String service, String accessKey, String secretKey, DateTimeValue now, String region,
                              String method, String url, String payload, Map<String, String> headers) throws RSBException {
        URI uri = URI.create(url);
        // The first eight characters, the yyyyMMdd part, are the date that starts the credential
        // scope.
        String amzDate = now.format("yyyyMMdd'T'HHmmss'Z'", true);
        String scope = amzDate.substring(0, 8) + "/" + region + "/" + service + "/aws4_request";
        // The caller's map gains the host entry, so the same map both carries and signs the host.
        headers.put("host", uri.getHost());
        // The TreeMap orders headers by lowercased name; if two names differ only in case, the
        // later one iterated wins. Values are trimmed and inner whitespace runs become one space.
        TreeMap<String, String> canonical = new TreeMap<String, String>();
        for (Map.Entry<String, String> h : headers.entrySet())
            canonical.put(h.getKey().toLowerCase(), h.getValue().trim().replaceAll("\\s+", " "));
        StringBuilder canonicalHeaders = new StringBuilder();
        for (Map.Entry<String, String> h : canonical.entrySet())
            canonicalHeaders.append(h.getKey()).append(':').append(h.getValue()).append('\n');
        // The signed header list uses the same sorted lowercased names joined by ';', e.g.
        // "content-type;host;x-amz-date".
        String signedHeaders = String.join(";", canonical.keySet());
        // The raw, still percent-encoded path is used, with an empty path written as "/". The last
        // line is the hex SHA-256 of the UTF-8 payload.
        String request = method.toUpperCase() + "\n" + (StringUtils.isNullOrEmpty(uri.getRawPath()) ? "/" : uri.getRawPath()) + "\n"
            + canonicalQuery(uri.getRawQuery()) + "\n" + canonicalHeaders + "\n" + signedHeaders + "\n" + hex(sha256(payload));
        String toSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n" + hex(sha256(request));
        byte[] key = ("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8);
        // The key starts as "AWS4" plus the secret and is HMAC-ed in turn with the date, region,
        // service and "aws4_request"; the final HMAC of the string to sign is the signature.
        for (String part : StringUtils.split(scope, "/"))
            key = hmac(key, part);
        return "AWS4-HMAC-SHA256 Credential=" + accessKey + "/" + scope + ", SignedHeaders=" + signedHeaders
            + ", Signature=" + hex(hmac(key, toSign));
    }

    /** Each name and value decoded and encoded again by RFC 3986, sorted. */
    static String canonicalQuery(String query) {
        ArrayList<String> pairs = new ArrayList<String>();
        // A pair without '=' gets an empty value. Each part is decoded before encoding, so input
        // that is already encoded is not encoded twice.
        for (String pair : StringUtils.split(query, true, "&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            pairs.add(StringUtils.urlEncode(StringUtils.urlDecode(name)) + "=" + StringUtils.urlEncode(StringUtils.urlDecode(value)));
        }
        // Whole "name=value" strings are sorted, which orders the pairs by encoded name.
        Collections.sort(pairs);
        return String.join("&", pairs);
    }

    private static byte[] sha256(String text) throws RSBException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Provider failures are wrapped with the code "AWS", so callers of sign see a single
            // exception type.
            throw new RSBException("AWS", ErrorMessages.getMessage(e));
        }
    }

    private static byte[] hmac(byte[] key, String data) throws RSBException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RSBException("AWS", ErrorMessages.getMessage(e));
        }
    }

    private static String hex(byte[] b) {
        return new String(StringUtils.encodeBytes(b, true), StandardCharsets.US_ASCII);
    }
}
