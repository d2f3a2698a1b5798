package stubs;

import java.security.Provider;

/**
 * Stands in for the "BCFIPS" JCE provider of BouncyCastle's FIPS module (bc-fips), which cannot share
 * one class path with the bcprov-jdk18on that the product uses. Registered under the same name, it
 * serves the HMACs with bcprov's own implementations; it makes no FIPS claim.
 */
public class FipsProvider extends Provider {
    public FipsProvider() {
        super("BCFIPS", "1.0", "stand-in for the BCFIPS provider (HMAC only)");
        for (String digest : new String[] {"SHA1", "SHA224", "SHA256", "SHA384", "SHA512", "MD5", "RIPEMD160"})
            put("Mac.HMAC" + digest, "org.bouncycastle.jcajce.provider.digest." + digest + "$HashMac");
    }
}
