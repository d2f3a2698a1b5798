package SolriDor;

/** A packet header that the reader cannot accept. */
class PacketFormatException extends Exception {
    public PacketFormatException(String message) {
        super(message);
    }
}
