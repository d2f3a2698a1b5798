package SolriDor;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.generators.PKCS5S1ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

/** PBKDF1 (PKCS #5 v1) with SHA1, MD5 or MD2; the key is at most one digest long. */
class Pbkdf1Engine {
    public static byte[] derive(int iterations, String hashName, String password, byte[] salt, int keyLengthBytes, boolean unused) throws EccException {
        PKCS5S1ParametersGenerator generator = new PKCS5S1ParametersGenerator(EccUtils.getDigest(hashName));
        generator.init(password.getBytes(StandardCharsets.UTF_8), salt, iterations);
        return ((KeyParameter) generator.generateDerivedParameters(keyLengthBytes * 8)).getKey();
    }
}
