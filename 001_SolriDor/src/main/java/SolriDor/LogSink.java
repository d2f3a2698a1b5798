package SolriDor;

/** Receives the entries a connection reports. */
interface LogSink {
	void addEntry(String name, boolean isDirectory, long size, String value, String extra);
}
