/*
 * Mutable record of one protocol exchange. Most of its state sits in public fields that callers
 * read and write directly: progress counters, flags, request details, streams and buffers. Two
 * private Vectors act as queues, one of integer field codes and one of pending messages. Changes
 * to them happen while holding the object's own lock, and peeking always reads index 0.
 * closeStreams releases the streams, closing them only when ownsStreams is set.
 */
package SolriDor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

class ProtocolState {
	public int status = 0;
	public int mode = 0;
	public String name = "";
	public String value = "";
	public byte[] data = null;
	public int flags = 0;
	public long position = 0L;
	public long length = 0L;
	public long startTime = 0L;
	public long endTime = 0L;
	public int offset = 0;
	public int count = 0;
	public byte[] header = null;
	public boolean ownsStreams = true;
	public boolean started = false;
	public boolean finished = false;
	public boolean enabled = true;
	public boolean secure = false;
	public boolean compressed = false;
	public boolean chunked = false;
	public boolean aborted = false;
	public boolean timedOut = false;
	public int retryLimit = 3;
	public int retryCount = 0;
	public int bitWidth = 8;
	public int state = 0;
	public int version = 0;
	public int errorCode = 0;
	public long bytesRead = 0L;
	public long bytesWritten = 0L;
	public String host = "";
	public String path = "";
	public String query = "";
	public String method = "";
	public String contentType = "";
	public String charset = "";

	public OutputStream output = null;
	public InputStream input = null;

	public byte[] readBuffer = null;
	public byte[] writeBuffer = null;
	public byte[] tempBuffer = null;

	public MessageHandler handler = null;
	public ContentCodec codec = null;
	public Vector entries = new Vector();
	public DecodeException error = null;
	/**
	 * Appending in addField and removing at index 0 make this a first-in, first-out queue, and
	 * hasField searches it by value.
	 */
	private Vector fields = new Vector();
	/**
	 * Ordered by MessageQueue.insert rather than simple appending, so the head is whatever that
	 * insertion puts first.
	 */
	private Vector pending = new Vector();

	public boolean hasField(int field) {
		return this.fields.contains(Integer.valueOf(field));
	}

	public void addPending(QueuedMessage item) {
		synchronized (this) {
			MessageQueue.insert(item, this.pending);
		}
	}

	/**
	 * Not synchronized, and on an empty queue Vector.elementAt(0) throws
	 * ArrayIndexOutOfBoundsException, so callers check pendingCount first. peekField behaves the
	 * same way.
	 */
	public QueuedMessage peekPending() {
		return (QueuedMessage)this.pending.elementAt(0);
	}

	public void removePending() {
		synchronized (this) {
			this.pending.removeElementAt(0);
		}
	}

	public int pendingCount() {
		return this.pending.size();
	}

	public void addField(int field) {
		synchronized (this) {
			this.fields.addElement(Integer.valueOf(field));
		}
	}

	public int peekField() {
		return ((Integer)this.fields.elementAt(0)).intValue();
	}

	public void removeField() {
		synchronized (this) {
			this.fields.removeElementAt(0);
		}
	}

	public int fieldCount() {
		return this.fields.size();
	}

	/**
	 * Output is flushed even when it is not owned, and flush or close failures are ignored so that
	 * cleanup continues. Both references are set to null either way, so a second call does
	 * nothing. With ownsStreams false, the streams stay open for whoever supplied them.
	 */
	public void closeStreams() {
		if (this.output != null) {
			try {
				this.output.flush();
			} catch (IOException e) {}
			if (this.ownsStreams)
				try {
					this.output.close();
				} catch (IOException e) {}
			this.output = null;
		}
		if (this.input != null) {
			if (this.ownsStreams)
				try {
					this.input.close();
				} catch (IOException e) {}
			this.input = null;
		}
	}
}
