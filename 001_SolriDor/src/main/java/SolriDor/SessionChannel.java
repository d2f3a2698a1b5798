package SolriDor;

/** The packet channel of one session. */
final class SessionChannel implements PacketChannel {
    private byte sequence;

    /** The session's key and host; the channel only numbers and frames, the sink sends. */
    public SessionChannel(String key, ConnectionHost host) {
    }

    @Override
    public synchronized void setSequence(byte sequence) {
        this.sequence = sequence;
    }

    @Override
    public synchronized byte nextSequence() {
        sequence = Packet.nextSequence(sequence);
        return sequence;
    }

    @Override
    public byte[] frame(byte[] payload) {
        return ProtocolPackets.frame(nextSequence(), payload);
    }
}
