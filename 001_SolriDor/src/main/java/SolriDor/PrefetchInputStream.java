/*
 * Wraps a stream with a 4096-byte read-ahead buffer and lets callers push bytes back in front of
 * the unread data. pos and count mark the unread window in buf, and fill refills that window from
 * the wrapped stream.
 */
package SolriDor;

import java.io.IOException;
import java.io.InputStream;

// This stream is not thread safe.
class PrefetchInputStream extends InputStream
{
	private byte[] buf = new byte[4096];
	private int pos = 0, count = 0;
	private InputStream in = null;

	public PrefetchInputStream(InputStream in)
	{
		this.in = in;
	}

	@Override
	public int available() throws IOException
	{
		int total = count - pos + this.in.available();
		return (total > 0 ? total : 0);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int fillsize = 0;
		// Keeps filling until len bytes are copied; at end of data it returns the bytes copied so
		// far, or -1 if none were copied.
		for(int i = 0; i < len; i += fillsize)
		{
			if (pos >= count)
			{
				fill();
				if (count == 0)
					return ((i==0) ? -1 : i);
			}

			fillsize = len - i;
			if ((count - pos) < fillsize)
				fillsize = count - pos;

			System.arraycopy(buf, pos, b, off, fillsize);
			pos += fillsize;
			off += fillsize;
		}
		return len;
	}

	@Override
	public int read(byte b[]) throws IOException
	{
		return read(b, 0, b.length);
	}

	@Override
	public int read() throws IOException
	{
		// At end of data this throws IOException.
		if (pos >= count)
		{
			fill();
			if (count == 0)
				throw new IOException("No more data.");
		}
		return (int)buf[pos++] & 0xff;
	}

	@Override
	public void close() throws IOException
	{
		this.in.close();
	}

	public void unread(byte[] data)
	{
		// Pushed bytes go before the unread ones: 3 bytes with pos 4 and count 10 give count 9, in
		// a buffer of at least 4096 bytes.
		int newcount = data.length + count - pos;
		byte[] newbuf = new byte[newcount > 4096 ? newcount : 4096];

		System.arraycopy(data, 0, newbuf, 0, data.length);
		System.arraycopy(buf, pos, newbuf, data.length, count - pos);
		buf = newbuf;

		pos = 0;
		count = newcount;
	}

	private void fill() throws IOException
	{
		pos = count = 0;
		count = this.in.read(buf, pos, 4096);
		if (count < 0)
			count = 0;
	}
}
