package SolriDor;

/** Key post-processing for PasswordKeyDeriver's autoRederive. */
class Crypto {
    /** The code base does not show what is applied, so the key is passed on as it is. */
    static void process(byte[] data, int len, Buffer out) {
        out.append(data, len);
    }
}
