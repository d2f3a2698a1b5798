package SolriDor;

/** A data channel of a component; subclasses take its data, ready changes and errors through the hooks. */
abstract class DataChannel {
	protected int mode;
	protected boolean cancelled;

	public DataChannel(Object owner, Object resources) {
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	protected void onReadyChanged(boolean ready) {
	}

	protected void processOutput() {
	}

	protected void onData(byte[] data) {
	}

	public void onError(int code, String message) {
	}
}
