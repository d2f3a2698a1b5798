/*
 * Adapts connection events for the listener held by the base class. Each entry event becomes an
 * addEntry call that passes the name, whether flag equals 1, the size, the value and an empty
 * string, while status events are dropped. isActive is true only while an owner is set and not
 * closed.
 */
package SolriDor;

class ConnectionEventListener extends ListenerBase<LogSink> implements ConnectionEvents {
	private ConnectionSession owner;

	public ConnectionEventListener(LogSink log) {
		super(log);
	}

	public void setOwner(ConnectionSession owner) {
		this.owner = owner;
	}

	protected boolean isActive() {
		return (this.owner != null && !this.owner.isClosed());
	}

	public void onStatus(String source, String message, String path, int code, String details, String extra) {}

	public void onEntry(String source, String name, String path, String attributes, int flag, String group, String value, long size, String raw, boolean last) {
		if (this.listener != null)
			this.listener.addEntry(name, (flag == 1), size, value, "");
	}
}
