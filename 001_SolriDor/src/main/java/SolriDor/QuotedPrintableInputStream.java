package SolriDor;

import java.io.IOException;
import java.io.InputStream;

// Reads the wrapped stream and returns its bytes quoted-printable encoded.
public class QuotedPrintableInputStream extends InputStream {

    /**
     * Indexed by a 4-bit nibble. An escape writes "=" and then the entries for the high and low
     * nibble, so byte 200 uses entries 12 and 8.
     */
    private static final byte HEX_DIGITS[] = {
            48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 
            65, 66, 67, 68, 69, 70
    };

    /**
     * Holds encoded output. fillBuffer stops past 16284 bytes, which leaves 100 bytes for one more
     * line. A line written is at most 78 bytes: 76 characters, then CRLF.
     */
    private byte buffer[];
    private int bufferPos;
    private int available;
    /**
     * Byte read after the fill limit was reached. The next fill uses it first; -1 means there is
     * none.
     */
    private int pushedBack;
    /**
     * Holds the unfinished line. It stays within 79 bytes because a break is forced once it passes
     * 76 and one step adds at most 3.
     */
    private byte lineBuffer[];
    private int lineLength;
    private InputStream source;

    public QuotedPrintableInputStream(InputStream source)
    {
        buffer = new byte[16384];
        bufferPos = 0;
        available = 0;
        pushedBack = -1;
        lineBuffer = new byte[128];
        lineLength = 0;
        this.source = source;
    }

    @Override
    public int read(byte b[], int offset, int size)
            throws IOException
    {
        if(available == 0)
        {
            bufferPos = 0;
            fillBuffer();
            if(available == 0)
                return -1;
        }
        int actualSize = available <= size ? available : size;
        System.arraycopy(buffer, bufferPos, b, offset, actualSize);
        bufferPos += actualSize;
        available -= actualSize;
        return actualSize;
    }

    @Override
    public int read(byte b[])
            throws IOException
    {
        return read(b, 0, b.length);
    }

    @Override
    public int read()
            throws IOException
    {
        if(available == 0)
        {
            bufferPos = 0;
            fillBuffer();
            if(available == 0)
                return -1;
        }
        available--;
        // The mask keeps bytes above 127 from coming back as negative values that could be taken
        // for -1.
        return buffer[bufferPos++] & 0xff;
    }

    @Override
    public void close()
            throws IOException
    {
        source.close();
    }

    // Moves the pending line into the output buffer, splitting it with a soft line break when it is too long.
    private void writeSoftLineBreak()
            throws IOException
    {
        int softLineBreakOffset = 75;
        // A long line is cut at 75, or at 73 or 74 when an escape starts there.
        if(lineLength > 76)
        {
            // do not split an "=XX" escape sequence
            for(int i = 73; i < 75; i++)
                if(lineBuffer[i] == 61)
                {
                    softLineBreakOffset = i;
                    break;
                }

            // The first part gets a trailing "=" soft break. The rest, at most 6 bytes, stays
            // pending as the start of the next line.
            System.arraycopy(lineBuffer, 0, buffer, available, softLineBreakOffset);
            available += softLineBreakOffset;
            lineLength -= softLineBreakOffset;
            buffer[available++] = 61;
            System.arraycopy(lineBuffer, softLineBreakOffset, lineBuffer, 0, lineLength);
        } else
        if(lineLength > 0)
        {
            System.arraycopy(lineBuffer, 0, buffer, available, lineLength);
            available += lineLength;
            lineLength = 0;
            // trailing whitespace must be encoded
            byte b = buffer[available - 1];
            if(b == 32 || b == 9)
            {
                buffer[available - 1] = 61;
                buffer[available++] = HEX_DIGITS[b >> 4 & 0xf];
                buffer[available++] = HEX_DIGITS[b & 0xf];
            }
        }
        // Both branches end with CRLF, so a split line ends with "=" and then CRLF.
        buffer[available++] = 13;
        buffer[available++] = 10;
    }

    private void fillBuffer()
            throws IOException
    {
        int peekbyte = -1;
        int nread;
        if(pushedBack == -1)
            nread = source.read();
        else
        {
            nread = pushedBack;
            pushedBack = -1;
        }
        while(nread != -1)
        {
            // Only CR followed by LF is a hard line break. A lone CR is escaped, and the peeked
            // byte is processed next.
            if(nread == 13)
                if((peekbyte = source.read()) == 10)
                {
                    peekbyte = -1;
                    writeSoftLineBreak();
                    nread = source.read();
                    // stop while there is still room for one more encoded line
                    if(available > 16284)
                    {
                        pushedBack = nread;
                        break;
                    }
                    continue;
                }
            // Tab and printable ASCII other than 61 ("=") pass through. Everything else, including
            // a bare LF and a blank from column 75 on (its escape would pass 76 if it ends the line),
            // becomes a three-byte escape.
            if((nread >= 32 && nread <= 60 || nread >= 62 && nread <= 126 || nread == 9) && (lineLength < 74 || nread != 32 && nread != 9))
            {
                lineBuffer[lineLength++] = (byte)nread;
            } else
            {
                lineBuffer[lineLength++] = 61;
                lineBuffer[lineLength++] = HEX_DIGITS[nread >> 4 & 0xf];
                lineBuffer[lineLength++] = HEX_DIGITS[nread & 0xf];
            }
            if(lineLength > 76)
                writeSoftLineBreak();
            if(peekbyte == -1)
                nread = source.read();
            else
            {
                nread = peekbyte;
                peekbyte = -1;
            }
            if(available > 16284)
            {
                pushedBack = nread;
                break;
            }
        }

        // At end of stream the pending line is copied without a CRLF. After a limit stop with a
        // byte pushed back, the line stays pending for the next fill.
        if(pushedBack == -1 && lineLength > 0)
        {
            System.arraycopy(lineBuffer, 0, buffer, available, lineLength);
            available += lineLength;
            lineLength = 0;
            // a trailing blank of the last line is encoded as on every other line (it was copied as it was)
            byte b = buffer[available - 1];
            if(b == 32 || b == 9)
            {
                buffer[available - 1] = 61;
                buffer[available++] = HEX_DIGITS[b >> 4 & 0xf];
                buffer[available++] = HEX_DIGITS[b & 0xf];
            }
        }
    }
}
