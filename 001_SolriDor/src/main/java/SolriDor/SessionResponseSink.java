/*
 * Passes a session's output to the connection host under the session key. Framing and sequence
 * numbers come from the shared packet channel.
 */
package SolriDor;

/** Sends a session's responses to its client through the host. */
final class SessionResponseSink implements ResponseSink {
    private final String key;
    private final ConnectionHost host;
    private final PacketChannel channel;

    public SessionResponseSink(String key, ConnectionHost host, PacketChannel channel) {
        this.key = key;
        this.host = host;
        this.channel = channel;
    }

    @Override
    public void send(byte[] packets, int len) {
        // An empty buffer sends nothing.
        if (len > 0) {
            host.send(key, packets, 0, len);
        }
    }

    @Override
    public void write(byte[] payload) {
        // frame takes the channel's next sequence, so it advances the same counter as
        // nextSequence.
        byte[] b = channel.frame(payload);
        host.send(key, b, 0, b.length);
    }

    @Override
    public byte nextSequence() {
        return channel.nextSequence();
    }
}
