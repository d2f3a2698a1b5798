package SolriDor;

/** Watches a transfer and takes its errors. */
interface TransferMonitor {
	boolean isActive();

	boolean isFinished();

	boolean isAborted();

	void reportError(int code, String message);
}
