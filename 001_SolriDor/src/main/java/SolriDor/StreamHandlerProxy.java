package SolriDor;

/** A stream handler standing for a source; ProxyFactory fills in the forwarding. */
abstract class StreamHandlerProxy implements StreamHandler {
    public StreamHandlerProxy(StreamSource source, Object failureObject) {
    }
}
