/*
 * Holds a password, salt and derived key in Buffers, plus a hash algorithm code, iteration count,
 * key length in bits and KDF type. derive checks that these settings fit together, then runs
 * PBKDF2 through EccUtils when FIPS_MODE is set or through Pbkdf2Engine when it is not. The PBKDF1
 * path uses Pbkdf1Engine and is refused under FIPS. The constructor defaults to code 0 (HMACSHA1),
 * 10000 iterations, a 1024-bit key and PBKDF2. getDerivedKey passes the stored key through
 * Crypto.process when autoRederive is on, and config adds the AllowEmptyPassword property ahead of
 * the base properties.
 */
package SolriDor;

// Derives a key from a password with PBKDF1 or PBKDF2.
public class PasswordKeyDeriver extends BaseDeriver {

    // allocations
    private Buffer password = new Buffer();
    private Buffer salt = new Buffer();
    private Buffer derivedKey = new Buffer();
    // 0-6 = HMAC algorithms, 7 = SHA1, 8 = MD5, 9 = MD2
    private int hashAlgorithm;
    private int iterations;
    private int keyLength;
    // 0 = PBKDF1, 1 = PBKDF2
    private int kdfType;
    private boolean autoRederive;
    protected DeriverListener handler = null;
    private boolean allowEmptyPassword;

    public PasswordKeyDeriver(Object provider, Object res) {
        super(res);
        // handler stays null unless the provider implements DeriverListener.
        if (provider instanceof DeriverListener) {
            handler = (DeriverListener) provider;

        }
        // default properties
        hashAlgorithm = 0;
        iterations = 10000;
        // Key length is in bits; the FIPS PBKDF2 and PBKDF1 paths divide it by 8, so 1024 asks for
        // 128 bytes, while Pbkdf2Engine receives the bit count unchanged.
        keyLength = 1024;
        // PBKDF2
        kdfType = 1;
        allowEmptyPassword = false;
        // clear
        clearBuffers();
    }

    // Java-style properties
    public void setHashAlgorithm(int algo) {
        hashAlgorithm = algo;
    }

    public int getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setKdfType(int kdfType) {
        this.kdfType = kdfType;
    }

    public int getKdfType() {
        return this.kdfType;
    }

    public void setIterations(int iter) {
        iterations = iter;
    }

    public int getIterations() {
        return iterations;
    }

    public void setKeyLength(int keyLen) {
        keyLength = keyLen;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public byte[] getPassword() {
        return password.getBytes();
    }

    public void setPassword(byte[] in) {
        password.set(in);
    }

    public void setSalt(byte bytes[]) {
        salt.set(bytes);
    }

    public byte[] getSalt() {
        return salt.getBytes();
    }

    public byte[] getDerivedKey() {
        // with autoRederive, the stored key is passed through Crypto.process before it is returned
        if (autoRederive) {
            Buffer temp = new Buffer();
            // The key is copied out first because derivedKey is cleared and then used as the
            // output of Crypto.process.
            temp.append(derivedKey.getBytes(), derivedKey.length());
            derivedKey.clear();
            // The result overwrites derivedKey, so each later call with autoRederive on starts
            // from the previous call's output.
            Crypto.process(temp.getBytes(), temp.length(), derivedKey);
        }
        return derivedKey.getBytes();
    }

    public boolean isAutoRederive() {
        return autoRederive;
    }

    public void setAutoRederive(boolean rederive) {
        autoRederive = rederive;
    }

    public boolean isAllowEmptyPassword() {
        return allowEmptyPassword;
    }

    public void setAllowEmptyPassword(boolean allowEmptyPassword) {
        this.allowEmptyPassword = allowEmptyPassword;
    }

    public void resetAll() {
        clearBuffers();
    }

    public void derive() {
        // Validation runs first, so a bad setting throws before any engine runs.
        validateParams();
        try {
            // Any kdfType other than 1 takes the PBKDF1 branch.
            if (this.kdfType == 1) {
                //for PBKDF2
                if (BaseDeriver.FIPS_MODE) {
                    derivedKey.set(EccUtils.derive(this.iterations, getHmacName(this.hashAlgorithm), this.password.getBytes(), salt.getBytes(), this.keyLength / 8));
                    // Returning here keeps Pbkdf2Engine from also deriving under FIPS.
                    return;
                }
                Pbkdf2Engine engine = new Pbkdf2Engine();
                derivedKey.set(engine.derive(EccUtils.getDigest(getHmacName(this.hashAlgorithm)), this.password.getBytes(), this.salt.getBytes(), this.iterations, this.keyLength));
            } else {
                //kdfType==0 for PBKDF1
                if (BaseDeriver.FIPS_MODE) {
                    throw new DecodeException("FIPS does not support this algorithm.");
                }
                // PBKDF1 takes the password's string form, where the PBKDF2 paths take its bytes.
                derivedKey.set(Pbkdf1Engine.derive(this.iterations, getHmacName(this.hashAlgorithm), this.password.getValue(), salt.getBytes(), this.keyLength / 8, false));
            }
        } catch (EccException e) {
            // Engine failures are rethrown as DecodeException code 117 with the engine's message.
            throw new DecodeException(117, e.getMessage());
        }
    }

    // Property setter and getter
    @Override
    protected String config(ConfigRequest prop) throws DecodeException {
        if (prop.hasName("AllowEmptyPassword")) {
            if (prop.isQuery()) {
                // A query returns "true" or "false"; a set falls through to return "".
                return "" + isAllowEmptyPassword();
            } else {
                setAllowEmptyPassword(prop.getBoolValue());
            }
        } else {
            return super.config(prop);
        }
        return "";
    }

    protected void clearBuffers() throws DecodeException {
        // reset data
        password.clear();
        salt.clear();
        derivedKey.clear();
        autoRederive = false;
    }

    private void validateParams() {
        // An empty password fails with code 116 unless allowEmptyPassword is set.
        if (!allowEmptyPassword && password.length() <= 0) {
            throw new DecodeException(116, "No password specified.");
        }

        // The key length must be a positive multiple of 8: 1024 passes, while 100 (remainder 4)
        // and 0 fail with code 108.
        if (keyLength % 8 != 0 || keyLength < 1) {
            throw new DecodeException(108, "Invalid key length, the value must be divisible by 8.");
        }
        // PBKDF1 takes only the plain digests: MD5 and MD2 (8, 9) up to 128 bits, SHA1 (7) up to
        // 160.
        if (kdfType == 0) {
            // PBKDF1
            if ((hashAlgorithm != 7) && (hashAlgorithm != 8)
                    && (hashAlgorithm != 9)) {
                throw new DecodeException(118, "Invalid hash algorithm for PBKDF1.");
            }
            if (((hashAlgorithm == 8) || (hashAlgorithm == 9)) && keyLength > 128) {
                throw new DecodeException(108, "Invalid key length, the maximum value is 128.");
            }
            if (hashAlgorithm == 7 && keyLength > 160) {
                throw new DecodeException(108, "Invalid key length, the maximum value is 160.");
            }

        } else if (kdfType == 1) {
            // PBKDF2 rejects the plain digest codes 7 to 9.
            if (hashAlgorithm == 7
                    || hashAlgorithm == 8 || hashAlgorithm == 9) {
                throw new DecodeException(118, "Invalid hash algorithm for PBKDF2.");
            }
        }
    }

    private String getHmacName(int hashAlgorithm) {
        // Codes 0 to 6 map to HMAC names, 7 to 9 to plain digest names, and any other code to "".
        switch (hashAlgorithm) {
            case 0:
                return "HMACSHA1";
            case 1:
                return "HMACSHA224";
            case 2:
                return "HMACSHA256";
            case 3:
                return "HMACSHA384";
            case 4:
                return "HMACSHA512";
            case 5:
                return "HMACMD5";
            case 6:
                return "HMACRIPEMD160";
            case 7:
                return "SHA1";
            case 8:
                return "MD5";
            case 9:
                return "MD2";
        }
        return "";
    }

}
