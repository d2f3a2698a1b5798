/*
 * Keeps the vector in a Buffer, decoding it on first read through ensureParsed. encode writes the
 * length field lengthBytes wide and then the bytes, so with a width of 2 and three bytes it writes
 * a 2-byte 3 followed by the three bytes.
 */
package SolriDor;

/** An attribute holding a byte vector, encoded as its length (lengthBytes wide) and the bytes. */
abstract class AbstractByteVector extends BaseAttribute {
    protected int type;
    private int lengthBytes;
    private Buffer bytes = new Buffer();

    protected void initialize(int tag, int lengthBytes, boolean chunked) {
        init(tag, chunked);
        this.lengthBytes = lengthBytes;
    }

    public byte[] getBytes() {
        ensureParsed();
        return bytes.getBytes();
    }

    public int getLength() {
        ensureParsed();
        return bytes.length();
    }

    @Override
    protected void encode(Buffer out) {
        encodeInt(out, bytes.length(), lengthBytes);
        out.append(bytes.getBytes());
    }

    @Override
    protected void decode() {
        // The buffer is cleared first so that decoding again replaces the bytes instead of
        // appending to them.
        bytes.clear();
        readString(bytes, readInt(lengthBytes));
    }
}
