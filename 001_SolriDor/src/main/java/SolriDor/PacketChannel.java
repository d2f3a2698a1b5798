package SolriDor;

/** Frames the server's packets of one exchange, numbering them after the client's last packet. */
interface PacketChannel {
    void setSequence(byte sequence);

    byte nextSequence();

    /** Header plus payload, with the next sequence id. */
    byte[] frame(byte[] payload);
}
