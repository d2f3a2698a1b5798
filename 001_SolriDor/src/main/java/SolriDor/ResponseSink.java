package SolriDor;

/** Where a response goes: raw packets, or payloads that still need their header. */
interface ResponseSink {
    void send(byte[] packets, int len);

    void write(byte[] payload);

    byte nextSequence();
}
