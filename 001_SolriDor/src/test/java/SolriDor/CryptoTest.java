package SolriDor;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class CryptoTest {
    static final byte[] FOX = "The quick brown fox jumps over the lazy dog".getBytes();

    static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }

    @Test
    void hmacDigestThroughTheFipsProvider() throws Exception {
        Security.addProvider(new stubs.FipsProvider());
        HmacDigest digest = new HmacDigest("hmacsha1");
        assertEquals(160, digest.hashSize);
        digest.setKey("key".getBytes());
        digest.hashBlock(FOX, 0, 20);
        EccException e = assertThrows(EccException.class, () -> digest.setKey(new byte[1]));
        assertEquals("Cannot set key once hashing has begun.", e.getMessage());
        digest.hashBlock(FOX, 20, FOX.length - 20);
        assertEquals("de7c9b85b8b78aa6bc8a7a36f70a90701c9db4d9", hex(digest.computeHash()));
    }

    static PasswordKeyDeriver deriver(int kdf, int hash, int bits) {
        PasswordKeyDeriver d = new PasswordKeyDeriver(null, null);
        d.setKdfType(kdf);
        d.setHashAlgorithm(hash);
        d.setKeyLength(bits);
        d.setIterations(1);
        d.setPassword("password".getBytes());
        d.setSalt("salt".getBytes());
        return d;
    }

    @Test
    void passwordKeyDeriverRunsEachKdfByItsRole() {
        PasswordKeyDeriver d = deriver(1, 0, 160);
        d.derive();
        assertEquals("0c60c80f961f0e71f3a9b524af6012062fe037a6", hex(d.getDerivedKey()));
        d = deriver(0, 7, 160); // PBKDF1-SHA1 with one iteration is SHA1(password || salt)
        d.derive();
        assertEquals("c88e9c67041a74e0357befdff93f87dde0904214", hex(d.getDerivedKey()));
        d = deriver(1, 6, 160); // HMAC-RIPEMD160 comes from BouncyCastle
        d.derive();
        assertEquals(20, d.getDerivedKey().length);
    }

    @Test
    void passwordKeyDeriverRefusesBadSettings() {
        assertEquals(108, assertThrows(DecodeException.class, () -> deriver(1, 0, 1020).derive()).getCode());
        assertEquals(118, assertThrows(DecodeException.class, () -> deriver(1, 7, 160).derive()).getCode());
        assertEquals(108, assertThrows(DecodeException.class, () -> deriver(0, 7, 168).derive()).getCode());
        PasswordKeyDeriver d = deriver(1, 0, 160);
        d.setPassword(new byte[0]);
        assertEquals(116, assertThrows(DecodeException.class, d::derive).getCode());
        d.config(new ConfigRequest("AllowEmptyPassword", "true"));
        assertEquals("true", d.config(new ConfigRequest("allowemptypassword", null)));
        d.derive();
    }

    @Test
    void eccKeyExchangeAgreesOnX25519AndP256() throws Exception {
        for (int[] curve : new int[][] {{29, 1}, {0, 0}}) {
            EccKeyExchange a = new EccKeyExchange(), b = new EccKeyExchange();
            a.setCurve(curve[0], curve[1] == 1);
            b.setCurve(curve[0], curve[1] == 1);
            a.loadCurve(a.getCurveId());
            b.loadCurve(b.getCurveId());
            a.setEncodedLocalPoint(b.getEncodedPoint());
            b.setEncodedLocalPoint(a.getEncodedPoint());
            assertArrayEquals(a.getSharedSecret(), b.getSharedSecret());
        }
        EccKeyExchange x = new EccKeyExchange();
        x.loadCurve(30); // the key is made on the curve asked for, X448
        assertEquals(56, x.getEncodedPoint().length);
        assertEquals(5, EccKeyExchange.fromTlsCurveId(29));
        assertEquals("Unknown TLS ECC curve id.", assertThrows(DecodeException.class, () -> EccKeyExchange.fromTlsCurveId(99)).getMessage());
    }

    static byte[] der(String pem) {
        return Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]+-----", ""));
    }

    @Test
    void rsaKeyRoundTripsThroughPemAndIsReadByTheJdk() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        RSAPrivateCrtKey jdk = (RSAPrivateCrtKey) gen.generateKeyPair().getPrivate();
        RsaKey key = new RsaKey(jdk.getModulus().toByteArray(), jdk.getPublicExponent().toByteArray());
        key.setPrivateExponent(jdk.getPrivateExponent().toByteArray());
        key.setPrimeP(jdk.getPrimeP().toByteArray());
        key.setPrimeQ(jdk.getPrimeQ().toByteArray());
        key.setKeyMode(2);
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        assertEquals(jdk, rsa.generatePrivate(new PKCS8EncodedKeySpec(der(key.exportPrivateKeyPem()))));
        RSAPublicKey pub = (RSAPublicKey) rsa.generatePublic(new X509EncodedKeySpec(der(key.exportPublicKeyPem())));
        assertEquals(jdk.getModulus(), pub.getModulus());
        key.setKeyMode(0);
        String pkcs1 = key.exportPrivateKeyPem();
        assertTrue(pkcs1.startsWith("-----BEGIN RSA PRIVATE KEY-----"));
        RsaKey back = new RsaKey();
        back.importPrivateKeyPem(pkcs1);
        assertEquals(jdk.getPrivateExponent(), new java.math.BigInteger(1, back.getPrivateExponent()));
        back.setKeyMode(1);
        RsaKey xml = new RsaKey();
        xml.importPublicKeyPem(back.exportPublicKeyPem());
        assertTrue(xml.isPublicOnly());
        assertEquals(jdk.getModulus(), new java.math.BigInteger(1, xml.getModulus()));
        assertEquals(122, assertThrows(DecodeException.class, () -> xml.importPublicKeyPem("hello")).getCode());
        assertEquals(122, assertThrows(DecodeException.class, () -> xml.importPrivateKeyPem(back.exportPublicKeyPem())).getCode());
        assertEquals(102, assertThrows(DecodeException.class, () -> new RsaKey().exportKey(true, new Buffer())).getCode());
    }

    @Test
    void rsaKeyFromModulusAndPrivatePartsExportsTheJdkPublicKey() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        java.security.KeyPair pair = gen.generateKeyPair();
        RSAPrivateCrtKey jdk = (RSAPrivateCrtKey) pair.getPrivate();
        RsaKey key = new RsaKey(jdk.getModulus().toByteArray(), jdk.getPrivateExponent().toByteArray(), jdk.getPrimeP().toByteArray(),
                jdk.getPrimeQ().toByteArray(), jdk.getPrimeExponentP().toByteArray(), jdk.getPrimeExponentQ().toByteArray());
        key.setKeyMode(2);
        assertArrayEquals(pair.getPublic().getEncoded(), der(key.exportPublicKeyPem()));
        assertEquals(jdk, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der(key.exportPrivateKeyPem()))));
        ((RsaKey) key.clone()).reset(); // the clone's reset leaves the key whole
        assertArrayEquals(pair.getPublic().getEncoded(), der(key.exportPublicKeyPem()));
    }

    static org.bouncycastle.openpgp.PGPKeyPair pgpPair() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        return new org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair(org.bouncycastle.openpgp.PGPPublicKey.RSA_GENERAL, gen.generateKeyPair(), new java.util.Date());
    }

    static PgpKey key(org.bouncycastle.openpgp.PGPKeyPair pair) throws Exception {
        PgpKey key = new PgpKey();
        byte[] packet = pair.getPublicKey().getEncoded();
        key.load(packet, packet.length);
        return key;
    }

    static PgpKeyInfo info(PgpKey key, byte[] signature) {
        SignaturePacket packet = new SignaturePacket();
        packet.load(signature, signature.length);
        PgpKeyInfo info = new PgpKeyInfo();
        info.copyFrom(key, packet);
        return info;
    }

    @Test
    void pgpRevocationIsCheckedAgainstTheIssuer() throws Exception {
        org.bouncycastle.openpgp.PGPKeyPair a = pgpPair(), b = pgpPair();
        org.bouncycastle.openpgp.PGPSignatureGenerator gen = new org.bouncycastle.openpgp.PGPSignatureGenerator(
                new org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder(a.getPublicKey().getAlgorithm(), 8), a.getPublicKey());
        gen.init(org.bouncycastle.openpgp.PGPSignature.KEY_REVOCATION, a.getPrivateKey());
        byte[] revocation = gen.generateCertification(a.getPublicKey()).getEncoded();
        PgpKeyInfo revoked = info(key(a), revocation);
        assertEquals(String.format("%016x", a.getKeyID()).toUpperCase(), revoked.getKeyId());
        assertTrue(revoked.hasValidSignature());
        revoked.applyRevocation(key(a));
        assertEquals(2, revoked.getStatus());
        PgpKeyInfo other = info(key(a), revocation);
        other.applyRevocation(key(b));
        assertEquals(0, other.getStatus());
        PgpKeyInfo forged = info(key(b), revocation);
        assertEquals(119, assertThrows(DecodeException.class, () -> forged.applyRevocation(key(a))).getCode());
        PgpKeyInfo empty = new PgpKeyInfo();
        empty.applyRevocation(key(a));
        assertEquals(4, empty.getStatus());
    }
}
