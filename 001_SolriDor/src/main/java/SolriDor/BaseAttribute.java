package SolriDor;

/**
 * A tagged binary attribute. Its encoding (encode) is parsed lazily (decode) from the bytes given to
 * load. A chunk of a chunked stream is preceded by a length header: one byte holding the "more chunks"
 * flag (0x80) and the count of big-endian length bytes that follow (1 to 4).
 */
abstract class BaseAttribute {
    private int tag;
    private boolean chunked;
    private byte[] data = new byte[0];
    private int pos;
    private boolean parsed = true;
    protected Buffer details = new Buffer();

    protected void init(int tag, boolean chunked) {
        this.tag = tag;
        this.chunked = chunked;
    }

    public boolean isChunked() {
        return chunked;
    }

    public int getTag() {
        return tag;
    }

    /** Takes an encoded attribute; it is parsed on first use. */
    public void load(byte[] encoded) {
        data = encoded;
        pos = 0;
        parsed = false;
    }

    public byte[] getHeaderBytes() throws DecodeException {
        Buffer out = new Buffer();
        encode(out);
        return out.getBytes();
    }

    public int getHeaderLength() throws DecodeException {
        return getHeaderBytes().length;
    }

    protected abstract void encode(Buffer out) throws DecodeException;

    protected abstract void decode() throws DecodeException;

    protected void ensureParsed() throws DecodeException {
        if (!parsed) {
            parsed = true;
            decode();
        }
    }

    protected int readInt(int nBytes) throws DecodeException {
        if (pos + nBytes > data.length)
            throw new DecodeException(105, HexUtils.errorMessage(105));
        int v = 0;
        for (int i = 0; i < nBytes; i++)
            v = (v << 8) | (data[pos++] & 0xFF);
        return v;
    }

    protected void readString(Buffer dst, int len) throws DecodeException {
        if (pos + len > data.length)
            throw new DecodeException(105, HexUtils.errorMessage(105));
        dst.append(ByteArrays.slice(data, pos, len));
        pos += len;
    }

    protected void encodeString(Buffer dst, String s) {
        dst.append(s);
    }

    protected void encodeInt(Buffer dst, int v, int nBytes) {
        for (int i = nBytes - 1; i >= 0; i--)
            dst.append((byte) (v >>> (8 * i)));
    }

    /** countOnly: how many length bytes follow hdr[0]; else the length they give. */
    protected int decodeLength(byte[] hdr, boolean chunked, boolean countOnly) throws DecodeException {
        int n = hdr[0] & 0x07;
        if (n < 1 || n > 4)
            throw new DecodeException(105, HexUtils.errorMessage(105));
        if (countOnly)
            return n;
        int len = 0;
        for (int i = 1; i <= n; i++)
            len = (len << 8) | (hdr[i] & 0xFF);
        return len;
    }

    public static void writeChunkLength(Buffer out, int len, boolean more) {
        int n = len > 0xFFFFFF ? 4 : len > 0xFFFF ? 3 : len > 0xFF ? 2 : 1;
        out.append((byte) ((more ? 0x80 : 0) | n));
        for (int i = n - 1; i >= 0; i--)
            out.append((byte) (len >>> (8 * i)));
    }

    public static boolean hasMoreChunks(byte first) {
        return (first & 0x80) != 0;
    }

    @Override
    public String toString() {
        details.clear();
        details.append("Tag: ");
        details.append(tag);
        return details.getValue();
    }
}
