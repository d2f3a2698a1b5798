package SolriDor;

class ProxyFactory {
    
    /**
     * Returns the proxy, or null when building it throws.
     */
    public static StreamHandler create(StreamSource v, Object o) {
            StreamHandler o2 = createOrNull(v, o);
            if (o2 != null) {
                return o2;
            }
        
        return null;
    }

    /**
     * Any Throwable raised during construction, including an Error, is swallowed and turned into
     * null.
     */
    private static StreamHandler createOrNull(final StreamSource v, final Object failureObject) {
        try {
            // Every callback is forwarded to v. failureObject goes only to the proxy's
            // constructor.
            return new StreamHandlerProxy(v, failureObject) {
                @Override
                public void process(byte[] stream, String key, String algorithm, String iv, boolean[] streamType) {
                    v.process(stream, key, algorithm, iv, streamType);
                }
                
                @Override
                public void processNext(byte[] stream, String key, String algorithm, String iv, boolean[] streamType) {
                    v.process(stream, key, algorithm, iv, streamType);
                }
                
                @Override
                public void release(String key) {
                    v.release(key);
                }
                
                @Override
                public void onError(DecodeException de, Object streamType, Object streamSubstreamType) {
                    v.onError(de, streamType, streamSubstreamType);
                }
            };
        } catch (Throwable t) {
            return null;
        }
    }
}
