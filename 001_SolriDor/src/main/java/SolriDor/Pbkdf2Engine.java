/*
 * Derives a key with PBKDF2 through BouncyCastle's PKCS5S2 generator, using an HMAC built from the
 * digest the caller passes in.
 */
package SolriDor;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

/** PBKDF2 (PKCS #5 v2) with the HMAC of the given digest. */
class Pbkdf2Engine {
    public byte[] derive(Digest digest, byte[] password, byte[] salt, int iterations, int keyLengthBits) {
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(digest);
        generator.init(password, salt, iterations);
        // The length is given in bits and the key comes back in bytes, so 256 gives a 32-byte key.
        return ((KeyParameter) generator.generateDerivedParameters(keyLengthBits)).getKey();
    }
}
