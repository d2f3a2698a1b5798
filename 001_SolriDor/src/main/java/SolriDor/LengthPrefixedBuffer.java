/*
 * Collects output into one byte array as a series of chunks. Each chunk starts with a four-byte
 * header: a three-byte little-endian length, then a one-byte type. The header sits at headerPos,
 * so startChunk must run before the first write. write fills the current chunk and patches its
 * length after every copy. When a full-size chunk overflows, it starts a new chunk with the type
 * taken from the ExecutionContext.
 */
package SolriDor;

import java.io.IOException;

final class LengthPrefixedBuffer extends OutputBuffer {
	public LengthPrefixedBuffer(int chunkSize, ExecutionContext context) {
		size = 0;
		chunkUsed = 0;
		headerPos = 0;
		// A requested size above MAX_CHUNK_SIZE is clamped, and the array is sized for one header
		// plus the requested size.
		this.chunkSize = Math.min(chunkSize, MAX_CHUNK_SIZE);
		buffer = new byte[chunkSize + 4];
		target = context;
	}

	public void startChunk(int chunkType) throws IOException {
		// The buffer doubles when fewer than the header and chunkSize bytes remain, so a full
		// chunk fits after the new header.
		if (buffer.length - size < chunkSize + 4) {
			byte[] newBuffer = new byte[2 * buffer.length];
			System.arraycopy(buffer, 0, newBuffer, 0, size);
			buffer = newBuffer;
		}
		buffer[size] = 0;
		buffer[size + 1] = 0;
		buffer[size + 2] = 0;
		buffer[size + 3] = (byte) (chunkType & 0xff);
		headerPos = size;
		chunkUsed = 0;
		size += 4;
	}

	/**
	 * Stores the count in the three bytes after headerPos, low byte first, and leaves the type
	 * byte alone; for example, 300 becomes 0x2C, 0x01, 0x00.
	 */
	private void writeLength(int chunkUsed) {
		buffer[headerPos] = (byte) (0xff & chunkUsed);
		buffer[headerPos + 1] = (byte) (0xff & chunkUsed >>> 8);
		buffer[headerPos + 2] = (byte) (0xff & chunkUsed >>> 16);
	}

	@Override
	public void write(byte[] data, int offset, int length) throws IOException {
		if (length == 0 || data == null) {
			return;
		}
		int n = offset;
		while (length > 0) {
			// Example: with chunkSize 100, 90 bytes used and 30 to write, only 10 fit. chunkSize
			// then jumps to MAX_CHUNK_SIZE with a larger array, and the next pass puts all 30
			// bytes in the same chunk. A split into a new chunk happens only once chunkSize is
			// already at the maximum.
			int remaining = chunkSize - chunkUsed;
			if (length > remaining) {
				if (chunkSize != MAX_CHUNK_SIZE) {
					chunkSize = MAX_CHUNK_SIZE;
					byte[] newBuffer = new byte[size + chunkSize + 4];
					System.arraycopy(buffer, 0, newBuffer, 0, size);
					buffer = newBuffer;
				} else {
					System.arraycopy(data, n, buffer, size, remaining);
					writeLength(MAX_CHUNK_SIZE);
					length -= remaining;
					n += remaining;
					size += remaining;
					startChunk(target.nextChunkType());
				}
			} else {
				System.arraycopy(data, n, buffer, size, length);
				chunkUsed += length;
				writeLength(chunkUsed);
				size += length;
				length = 0;
			}
		}
	}

	@Override
	public int getSize() throws IOException {
		return size;
	}

	@Override
	public byte[] toByteArray() throws IOException {
		// Returns the backing array itself, which can be longer than getSize; only the first
		// getSize bytes hold written data.
		return buffer;
	}

	@Override
	public void reset() throws IOException {
		size = 0;
	}

	private final ExecutionContext target;
	private byte[] buffer;
	private int size;
	private int chunkSize;
	private int chunkUsed;
	private int headerPos;
	/**
	 * The largest length that fits in the three length bytes of a header.
	 */
	private static int MAX_CHUNK_SIZE = 16777215;
}
