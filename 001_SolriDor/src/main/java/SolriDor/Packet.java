package SolriDor;

/** One packet of the client/server protocol: 3-byte little-endian payload length, sequence id, payload. */
final class Packet {
    /** Header and payload. */
    public int length;
    public byte[] payload;
    public byte sequence;

    /** The header at the start of the bytes, or null when fewer than 4 bytes are there. */
    public static Packet peekHeader(byte[] buffer, long maxLength) throws PacketFormatException {
        return peekHeader(buffer, 0, buffer.length, maxLength);
    }

    static Packet peekHeader(byte[] buffer, int offset, int len, long maxLength) throws PacketFormatException {
        if (len < 4) {
            return null;
        }
        int n = (int) ProtocolPackets.readInt(buffer, offset, 3);
        if (n > maxLength) {
            throw new PacketFormatException("Packet of " + n + " bytes exceeds the limit of " + maxLength + ".");
        }
        Packet p = new Packet();
        p.length = n + 4;
        p.sequence = buffer[offset + 3];
        return p;
    }

    public static byte nextSequence(byte sequence) {
        return (byte) (sequence + 1);
    }
}
