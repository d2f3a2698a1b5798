package SolriDor;

/** Receives a channel's data. */
interface DataSink {
	boolean isClosed();

	boolean isReady();

	void setReady(boolean ready);

	void write(byte[] data);
}
