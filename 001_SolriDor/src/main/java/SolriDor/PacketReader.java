package SolriDor;

/** Collects received bytes and cuts them into packets; the channel learns each packet's sequence id. */
final class PacketReader {
    private final PacketChannel channel;
    private long maxLength;
    private byte[] data = new byte[0];
    private int size;

    public PacketReader(PacketChannel channel) {
        this.channel = channel;
    }

    public void setMaxLength(long maxLength) {
        this.maxLength = maxLength;
    }

    public void append(byte[] buffer, int offset, int len) throws PacketFormatException {
        if (size + len > data.length) {
            byte[] grown = new byte[Math.max(size + len, 2 * data.length)];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
        System.arraycopy(buffer, offset, data, size, len);
        size += len;
        Packet.peekHeader(data, 0, size, maxLength);
    }

    /** The next whole packet, or null while its bytes are incomplete. */
    public Packet readPacket() throws PacketFormatException {
        Packet p = Packet.peekHeader(data, 0, size, maxLength);
        if (p == null || p.length > size) {
            return null;
        }
        p.payload = new byte[p.length - 4];
        System.arraycopy(data, 4, p.payload, 0, p.payload.length);
        size -= p.length;
        System.arraycopy(data, p.length, data, 0, size);
        channel.setSequence(p.sequence);
        return p;
    }
}
