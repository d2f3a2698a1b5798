package SolriDor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * Copies a stream block by block: it skips offset bytes, then copies the given number of blocks (-1:
 * to the end). The summary is the count of bytes copied (8 bytes) and their CRC-32 (4 bytes), big-endian.
 */
class StreamProcessor
{
    private int blockSize = 131072;
    private int blockCount = 32;
    private long copied;
    private CRC32 crc = new CRC32();

    public void setBlockSize(int blockSize)
    {
        this.blockSize = blockSize;
    }

    /** How many blocks may be in flight; this copy holds one at a time. */
    public void setBlockCount(int blockCount)
    {
        this.blockCount = blockCount;
    }

    public void transfer(InputStream in, OutputStream out, long offset, long blocks, Object listener) throws IOException
    {
        in.skipNBytes(offset);
        long left = blocks < 0 ? Long.MAX_VALUE : blocks * blockSize;
        byte[] buf = new byte[Math.min(blockSize, 65536)];
        int n;
        while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0)
        {
            out.write(buf, 0, n);
            crc.update(buf, 0, n);
            copied += n;
            left -= n;
        }
        out.flush();
    }

    public void writeSummary(OutputStream out) throws IOException
    {
        DataOutputStream data = new DataOutputStream(out);
        data.writeLong(copied);
        data.writeInt((int) crc.getValue());
        data.flush();
    }
}
