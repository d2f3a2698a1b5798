package SolriDor;

/** The source a stream handler proxy forwards to. */
interface StreamSource {
    void process(byte[] stream, String key, String algorithm, String iv, boolean[] streamType);

    void release(String key);

    void onError(DecodeException de, Object streamType, Object streamSubstreamType);
}
