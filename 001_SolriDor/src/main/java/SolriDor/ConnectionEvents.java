package SolriDor;

/** Receives the status and entry events of a connection. */
interface ConnectionEvents {
	void onStatus(String source, String message, String path, int code, String details, String extra);

	void onEntry(String source, String name, String path, String attributes, int flag, String group, String value, long size, String raw, boolean last);
}
