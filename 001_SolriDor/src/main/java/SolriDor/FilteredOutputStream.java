package SolriDor;

/**
 * Forwards channel data to a DataSink and reports errors to a TransferMonitor. If the sink is null
 * or closed, the data is dropped.
 */
class FilteredOutputStream extends DataChannel {
	public FilteredOutputStream(Object object1, Object object2, DataSink ds, TransferMonitor os) {
		super(object1, object2);
		setTargets(ds, os);
		setMode(0);
	}
	

	public void setTargets(DataSink ds, TransferMonitor os) {
		sink = ds;
		progress = os;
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
	protected void onReadyChanged(boolean bool) {
		// A change is pushed only when it differs, so the sink is never told the same ready state
		// twice.
		if (sink != null && !sink.isClosed() && sink.isReady() != bool) {
			sink.setReady(bool);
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
	protected void onData(byte[] bs) {
		if (sink != null && !sink.isClosed())
			sink.write(bs);
	}

	@Override
	public void onError(int i, String string) {
		super.onError(i, string);
		// Code 0 and cancelled transfers are not reported to the monitor, and with no monitor there is
		// none to report to (this threw NullPointerException; every other method checks progress).
		if (i != 0 && !isCancelled() && progress != null) {
			progress.reportError(i, string);
		}
	}

	private DataSink sink = null;
	private TransferMonitor progress = null;
}
