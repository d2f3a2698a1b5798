/*
 * Declares what a stream handler receives: blocks with their key, algorithm, IV and type flags, a
 * key's release, and decode errors.
 */
package SolriDor;

/** Handles stream blocks, their release and errors. */
interface StreamHandler {
    void process(byte[] stream, String key, String algorithm, String iv, boolean[] streamType);

    void processNext(byte[] stream, String key, String algorithm, String iv, boolean[] streamType);

    void release(String key);

    void onError(DecodeException de, Object streamType, Object streamSubstreamType);
}
