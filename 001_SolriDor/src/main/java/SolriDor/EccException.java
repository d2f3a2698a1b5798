package SolriDor;

/** A failure in the crypto helpers (key exchange, digests, key derivation). */
public class EccException extends Exception {
    public EccException(String message) {
        super(message);
    }
}
