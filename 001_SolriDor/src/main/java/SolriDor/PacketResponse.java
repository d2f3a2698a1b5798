package SolriDor;

/** Sends packets built beforehand; nothing when there are none. */
final class PacketResponse extends Response {
    private final byte[] packets;
    private final ResponseSink sink;

    public PacketResponse(byte[] packets, ResponseSink sink) {
        this.packets = packets;
        this.sink = sink;
    }

    @Override
    public void execute() {
        sink.send(packets, packets.length);
    }
}
