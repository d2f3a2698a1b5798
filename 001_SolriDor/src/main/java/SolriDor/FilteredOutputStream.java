package SolriDor;

/**
 * Forwards channel data to a DataSink and reports errors to a TransferMonitor. If the sink is null
 * or closed, the data is dropped.
 */
class FilteredOutputStream extends DataChannel {
	public FilteredOutputStream(Object owner, Object resources, DataSink sink, TransferMonitor monitor) {
		super(owner, resources);
		setTargets(sink, monitor);
		setMode(0);
	}
	

	public void setTargets(DataSink sink, TransferMonitor monitor) {
		this.sink = sink;
		progress = monitor;
	}

	public DataSink getSink() {
		return sink;
	}

	/**
	 * Output is flushed only while the monitor is active and not finished. With no monitor,
	 * nothing is flushed.
	 */
	protected boolean isFlushable() {
		return progress != null && progress.isActive() && !progress.isFinished();
	}

	@Override
	protected void onReadyChanged(boolean ready) {
		// A change is pushed only when it differs, so the sink is never told the same ready state
		// twice.
		if (sink != null && !sink.isClosed() && sink.isReady() != ready) {
			sink.setReady(ready);
		}
	}

	@Override
	protected void processOutput() {
		if (progress != null && progress.isAborted()) {
			return;
		}

		if (sink != null && !sink.isClosed() && isFlushable()) {
			super.processOutput();
		}
	}

	@Override
	protected void onData(byte[] data) {
		if (sink != null && !sink.isClosed())
			sink.write(data);
	}

	@Override
	public void onError(int code, String message) {
		super.onError(code, message);
		// Code 0 and cancelled transfers are not reported to the monitor, and with no monitor there is
		// none to report to (this threw NullPointerException; every other method checks progress).
		if (code != 0 && !isCancelled() && progress != null) {
			progress.reportError(code, message);
		}
	}

	private DataSink sink = null;
	private TransferMonitor progress = null;
}
