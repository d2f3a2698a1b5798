/*
 * A two-way byte filter built around one 131072-byte buffer. On the read side, readByte and read
 * serve bytes from the buffer and call the subclass's fill when it runs out. readSource pulls
 * upstream bytes under a byte limit and, in strict chunked mode, reads a new chunk header whenever
 * that limit reaches 0. On the write side, write collects bytes and hands each full buffer to the
 * subclass's drain through flush. emit is the framed route to the sink: it writes a one-byte
 * header once, then either streams data or queues it in pending for length-prefixed chunks. finish
 * ends the output.
 */
package SolriDor;

abstract class AbstractBufferedFilter extends BaseAttribute implements ByteSource, ByteSink {
	/**
	 * Bytes still allowed from the source, where -1 means unlimited. It starts at 0, so readSource
	 * returns -1 until setLimit or a chunk header supplies a positive value.
	 */
	private int limit = 0;

  /**
   * When set, a limit of 0 makes readSource read the next chunk header instead of stopping.
   * readNextHeader resets it from that header's more-chunks flag.
   */
  private boolean strictLimit = false;

	private ByteSource source = null;

	/**
	 * Stays true until the first emit writes the frame header, so the header goes out exactly
	 * once.
	 */
	private boolean headerPending = true;

	private ByteSink sink = null;

	/**
	 * Shared by the read and write sides: readPos and writePos index into it, and 131072 is also
	 * the chunk size used by emit.
	 */
	protected byte[] buffer = new byte[131072];

	protected int readPos = 0;

	protected int writePos = 0;

	/**
	 * Chunked output not yet sent to the sink. emit sends it in full 131072-byte chunks and finish
	 * sends the remainder.
	 */
	private Buffer pending = new Buffer();

	public AbstractBufferedFilter() {
		this.pending.clear();
	}

	public boolean isFilter() {
		return true;
	}

	public abstract int frameType();

	public void setLimit(int value) {
		if (value < 0)
			value = -1;
		this.limit = value;
	}

	public void setStrictLimit(boolean strict) {
		this.strictLimit = strict;
	}

	public void setSource(ByteSource source) {
		this.source = source;
	}

	public void setSink(ByteSink sink) {
		this.sink = sink;
	}

	protected int getLimit() {
		return this.limit;
	}

	protected boolean isStrictLimit() {
		return this.strictLimit;
	}

	protected boolean hasSource() {
		return (this.source != null);
	}

	protected boolean hasSink() {
		return (this.sink != null);
	}

	public int readByte() throws DecodeException {
		// End of input is signalled by fill leaving writePos at 0; otherwise the byte at readPos
		// is returned as 0 to 255.
		if (this.readPos >= this.writePos) {
			fill();
			if (this.writePos == 0)
				return -1;
		}
		return this.buffer[this.readPos++] & 0xFF;
	}

	/**
	 * The first byte goes through readByte, so -1 means no data at all; after that the count read
	 * so far is returned even if input ends early. Example: limit 10 with 4 bytes left after the
	 * first gives a copy of 4 (count 5), then fill for the remaining 5. buf must hold limit bytes,
	 * and a limit of 0 or 1 still yields one byte.
	 */
	public int read(byte[] buf, int limit) throws DecodeException {
		int result = readByte();
		if (result == -1)
			return result;
		buf[0] = (byte)result;
		int count = 1;
		for (int toRead = limit - count; toRead > 0; ) {
			if (this.readPos >= this.writePos) {
				fill();
				if (this.writePos == 0)
					return count;
			}
			int chunk = (toRead < this.writePos - this.readPos) ? toRead : (this.writePos - this.readPos);
			HexUtils.copy(this.buffer, this.readPos, buf, count, chunk);
			toRead -= chunk;
			this.readPos += chunk;
			count += chunk;
		}
		return count;
	}

	public void rewind() {
		// Only the read position moves, so bytes already in the buffer up to writePos are served
		// again.
		this.readPos = 0;
	}

	public void write(byte[] bytes, int length) throws DecodeException {
		int offset = 0;
		while (length > 0) {
			// flush runs only when the buffer is already full, before more bytes are copied.
			// Example: writePos 131000 and length 200 copy 72 bytes, then flush, then the
			// remaining 128.
			if (this.writePos >= 131072)
				flush();
			int chunk = HexUtils.min(length, 131072 - this.writePos);
			HexUtils.copy(bytes, offset, this.buffer, this.writePos, chunk);
			this.writePos += chunk;
			offset += chunk;
			length -= chunk;
		}
	}

	/**
	 * Requires setSink to have been called, since the sink is used without a null check.
	 */
	public void flush() throws DecodeException {
		drain();
		this.sink.flush();
	}

	/**
	 * The order matters. flush drains buffered bytes first, complete lets the subclass add
	 * trailing output, and only then is the leftover pending data written as one chunk. That chunk
	 * uses the flag false, whereas emit passes true for its full chunks.
	 */
	public void finish(boolean fin) throws DecodeException {
		flush();
		complete();
		if (this.pending.length() > 0) {
			Buffer bb = new Buffer();
			BaseAttribute.writeChunkLength(bb, this.pending.length(), false);
			this.sink.write(bb.getBytes(), bb.length());
			this.sink.write(this.pending.getBytes(), this.pending.length());
			this.pending.clear();
		}
		if (fin)
			this.sink.finish(fin);
	}

	protected abstract void fill() throws DecodeException;

	/**
	 * Throws error 105 when no source is set. The while loop skips chunk headers that announce
	 * length 0. Example: limit 100 and maxRead 131072 read at most 100 bytes; once those are
	 * consumed the limit hits 0 and the next header is read. A limit of -1 never clamps and never
	 * reads headers.
	 */
	protected int readSource(byte[] buffer, int maxRead) throws DecodeException {
		if (this.source == null)
			throw new DecodeException(105, HexUtils.errorMessage(105));
		while (isStrictLimit() && getLimit() == 0)
			readNextHeader();
		if (getLimit() >= 0)
			maxRead = HexUtils.min(maxRead, getLimit());
		if (maxRead <= 0)
			return -1;
		int result = this.source.read(buffer, maxRead);
		if (result < 0)
			return result;
		if (getLimit() >= 0) {
			setLimit(getLimit() - result);
			if (getLimit() == 0)
				readNextHeader();
		}
		return result;
	}

	protected abstract void drain() throws DecodeException;

	protected void complete() throws DecodeException {}

	protected void emit(byte[] data, int length) throws DecodeException {
		// In chunked mode the header bytes are placed in pending ahead of the data, so they count
		// toward the first chunk. Otherwise they go to the sink directly.
		if (this.headerPending) {
			Buffer bb = new Buffer();
			writeHeader(bb);
			this.sink.write(bb.getBytes(), bb.length());
			this.pending.clear();
			if (isChunked()) {
				this.pending.append(getHeaderBytes(), getHeaderLength());
			} else {
				this.sink.write(getHeaderBytes(), getHeaderLength());
			}
			this.headerPending = false;
		}
		if (isChunked()) {
			this.pending.append(data, length);
			// The loop runs only while more than 131072 bytes wait, so up to one full chunk can
			// stay pending for later data or finish. Example: 300000 pending bytes send two chunks
			// and leave 37856.
			while (this.pending.length() > 131072) {
				Buffer bb = new Buffer();
				BaseAttribute.writeChunkLength(bb, 131072, true);
				this.sink.write(bb.getBytes(), bb.length());
				this.sink.write(this.pending.getBytes(), 131072);
				this.pending.removeFirst(131072);
			}
		} else {
			this.sink.write(data, length);
		}
	}

	/**
	 * Does nothing unless the filter is chunked, strict and has a source. The first byte tells
	 * decodeLength how many more header bytes follow, and the buffer holds at most 5 in total. The
	 * decoded length becomes the new limit. A header without the more-chunks flag turns strict
	 * mode off, so the limit then counts down to 0 and readSource returns -1.
	 */
	private void readNextHeader() throws DecodeException {
		if (!isChunked())
			return;
		if (!isStrictLimit())
			return;
		if (!hasSource())
			return;
		byte[] buffer = new byte[5];
		int bytesInProtocolHeader = 0;
		int temp = this.source.readByte();
		if (temp < 0)
			throw new DecodeException(105, HexUtils.errorMessage(105));
		buffer[0] = (byte)temp;
		bytesInProtocolHeader = decodeLength(buffer, isChunked(), true);
		for (int i = 0; i < bytesInProtocolHeader; i++) {
			temp = this.source.readByte();
			if (temp < 0)
				throw new DecodeException(105, HexUtils.errorMessage(105));
			buffer[i + 1] = (byte)temp;
		}
		setLimit(decodeLength(buffer, isChunked(), false));
		setStrictLimit(BaseAttribute.hasMoreChunks(buffer[0]));
	}

	private void writeHeader(Buffer bb) {
		// Bit 0x80 is always set. Example with tag 5: chunked gives 0x80|0x40|0x05 = 0xC5, and
		// non-chunked puts the low four tag bits in bits 2 to 5 with the low two bits set, giving
		// 0x80|0x14|0x03 = 0x97.
		int protocolHeaderByte = 128;
		if (isChunked()) {
			protocolHeaderByte |= 64;
			protocolHeaderByte |= getTag() & 0x3F;
			bb.append((byte)protocolHeaderByte);
		} else {
			protocolHeaderByte |= (getTag() & 0xF) << 2;
			protocolHeaderByte |= 0x3;
			bb.append((byte)protocolHeaderByte);
		}
	}
}
