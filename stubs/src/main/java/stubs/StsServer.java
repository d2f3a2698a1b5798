package stubs;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for AWS STS (sts.amazonaws.com) on 127.0.0.1: GET /?Action=AssumeRole&... signed
 * with SigV4 (service "sts") by one of the key pairs given at the start, checked against its
 * secret with "sts.amazonaws.com" as the signed host. Checks RoleArn, RoleSessionName and
 * DurationSeconds (900-43200) and returns fresh temporary credentials, expiring after the duration.
 * Start: java -cp "001_SolriDor/target/lib/*" stubs.StsServer <port> <accessKey>:<secret>...
 */
public class StsServer {
    private static final String HOST = "sts.amazonaws.com";
    private static final Map<String, String> SECRETS = new HashMap<String, String>();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    }

    public static synchronized HttpServer start(int port, String... keys) throws IOException {
        for (String key : keys)
            SECRETS.put(key.substring(0, key.indexOf(':')), key.substring(key.indexOf(':') + 1));
        return StandIns.serve(port, StsServer::handle);
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = StandIns.query(ex);
        String duration = q.getOrDefault("DurationSeconds", "3600");
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        Matcher m = Pattern.compile("AWS4-HMAC-SHA256 Credential=([^/]+)/(\\d{8})/([^/]+)/sts/aws4_request, ?SignedHeaders=([^,]+), ?Signature=(\\w+)").matcher(auth);
        if (!m.matches() || !SECRETS.containsKey(m.group(1))) {
            error(ex, 403, "InvalidClientTokenId", "The security token included in the request is invalid.");
        } else if (!m.group(5).equals(signature(ex, SECRETS.get(m.group(1)), m.group(2), m.group(3), m.group(4)))) {
            error(ex, 403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
        } else if (!"AssumeRole".equals(q.get("Action")) || !"2011-06-15".equals(q.get("Version"))) {
            error(ex, 400, "InvalidAction", "Could not find operation " + q.get("Action") + " for version " + q.get("Version"));
        } else if (!String.valueOf(q.get("RoleArn")).matches("arn:aws:iam::\\d{12}:role/[\\w+=,.@/-]+")) {
            error(ex, 400, "ValidationError", "RoleArn is not a valid role ARN: " + q.get("RoleArn"));
        } else if (!String.valueOf(q.get("RoleSessionName")).matches("[\\w+=,.@-]{2,64}")) {
            error(ex, 400, "ValidationError", "RoleSessionName must match [\\w+=,.@-]{2,64}.");
        } else if (!duration.matches("\\d{3,5}") || Integer.parseInt(duration) < 900 || Integer.parseInt(duration) > 43200) {
            error(ex, 400, "ValidationError", "DurationSeconds must be between 900 and 43200.");
        } else {
            String accessKey = "ASIA" + random(12).toUpperCase().replaceAll("[^A-Z0-9]", "X");
            String secret = random(30);
            String role = q.get("RoleArn").substring(q.get("RoleArn").indexOf(":role/") + 6);
            String account = q.get("RoleArn").split(":")[4];
            // Issued keys sign later calls here without a session token, whereas AWS requires the
            // token with temporary keys.
            SECRETS.put(accessKey, secret);
            StandIns.reply(ex, 200, "text/xml", "<AssumeRoleResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\">"
                + "<AssumeRoleResult><AssumedRoleUser><AssumedRoleId>AROA" + account + ":" + q.get("RoleSessionName") + "</AssumedRoleId>"
                + "<Arn>arn:aws:sts::" + account + ":assumed-role/" + role + "/" + q.get("RoleSessionName") + "</Arn></AssumedRoleUser>"
                + "<Credentials><AccessKeyId>" + accessKey + "</AccessKeyId><SecretAccessKey>" + secret + "</SecretAccessKey>"
                + "<SessionToken>" + random(96) + "</SessionToken><Expiration>"
                + Instant.now().truncatedTo(ChronoUnit.SECONDS).plusSeconds(Integer.parseInt(duration))
                + "</Expiration></Credentials></AssumeRoleResult><ResponseMetadata><RequestId>" + java.util.UUID.randomUUID()
                + "</RequestId></ResponseMetadata></AssumeRoleResponse>");
        }
    }

    /** The SigV4 signature of the request as received, the body empty. */
    private static String signature(HttpExchange ex, String secret, String day, String region, String signedHeaders) {
        List<String> pairs = new ArrayList<String>();
        for (Map.Entry<String, String> p : StandIns.query(ex).entrySet())
            pairs.add(encode(p.getKey()) + "=" + encode(p.getValue()));
        Collections.sort(pairs);
        StringBuilder headers = new StringBuilder();
        for (String name : signedHeaders.split(";"))
            headers.append(name).append(':').append(name.equals("host") ? HOST : String.valueOf(ex.getRequestHeaders().getFirst(name)).trim()).append('\n');
        String request = ex.getRequestMethod() + "\n" + ex.getRequestURI().getRawPath() + "\n" + String.join("&", pairs) + "\n"
            + headers + "\n" + signedHeaders + "\n" + hex(sha256(new byte[0]));
        String scope = day + "/" + region + "/sts/aws4_request";
        // The request time only enters the string to sign; AWS also rejects times far from its
        // clock.
        String toSign = "AWS4-HMAC-SHA256\n" + ex.getRequestHeaders().getFirst("x-amz-date") + "\n" + scope + "\n"
            + hex(sha256(request.getBytes(StandardCharsets.UTF_8)));
        byte[] key = ("AWS4" + secret).getBytes(StandardCharsets.UTF_8);
        for (String part : scope.split("/"))
            key = hmac(key, part);
        return hex(hmac(key, toSign));
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder out = new StringBuilder();
        for (byte x : b)
            out.append(String.format("%02x", x & 0xff));
        return out.toString();
    }

    private static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getEncoder().withoutPadding().encodeToString(b).replace('/', 'x').replace('+', 'y');
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        StandIns.reply(ex, status, "text/xml", "<ErrorResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\"><Error><Type>Sender</Type><Code>"
            + code + "</Code><Message>" + message.replace("&", "&amp;").replace("<", "&lt;") + "</Message></Error></ErrorResponse>");
    }
}
