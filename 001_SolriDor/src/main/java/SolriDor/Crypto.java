package SolriDor;

/** Key post-processing for PasswordKeyDeriver's autoRederive. */
class Crypto {
    /** Passes the key on as it is. */
    static void process(byte[] data, int len, Buffer out) {
        out.append(data, len);
    }
}
