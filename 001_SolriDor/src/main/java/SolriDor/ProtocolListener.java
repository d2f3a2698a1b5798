package SolriDor;

/** Receives the events of one client connection: the connect, then the bytes read. */
interface ProtocolListener {
    void connect();

    void onData(byte[] buffer, int offset, int len);
}
