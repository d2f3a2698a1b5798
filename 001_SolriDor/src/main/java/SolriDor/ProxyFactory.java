/*
 * Builds a StreamHandler from an anonymous StreamHandlerProxy subclass that passes the process,
 * processNext, release and onError callbacks on to a StreamSource. create is the public entry and
 * only delegates to createOrNull.
 */
package SolriDor;

class ProxyFactory {
    
    /**
     * Callers must check for null, which means the proxy could not be built.
     */
    public static StreamHandler create(StreamSource source, Object failureObject) {
        return createOrNull(source, failureObject);
    }

    private static StreamHandler createOrNull(final StreamSource source, final Object failureObject) {
        try {
            // Every callback is forwarded to source. failureObject goes only to the proxy's
            // constructor.
            return new StreamHandlerProxy(source, failureObject) {
                @Override
                public void process(byte[] stream, String key, String algorithm, String iv, boolean[] streamType) {
                    source.process(stream, key, algorithm, iv, streamType);
                }
                
                @Override
                public void processNext(byte[] stream, String key, String algorithm, String iv, boolean[] streamType) {
                    source.process(stream, key, algorithm, iv, streamType);
                }
                
                @Override
                public void release(String key) {
                    source.release(key);
                }
                
                @Override
                public void onError(DecodeException de, Object streamType, Object streamSubstreamType) {
                    source.onError(de, streamType, streamSubstreamType);
                }
            };
        } catch (Throwable t) {
            // Catching Throwable turns any failure in the proxy's constructor, including Errors,
            // into a null result instead of an exception.
            return null;
        }
    }
}
