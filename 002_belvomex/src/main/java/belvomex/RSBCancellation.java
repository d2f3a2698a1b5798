package belvomex;

/**
 * RSBCancellation represents the cancellation state of an RSBContext (parent).
 * 
 */
public class RSBCancellation {
	
	/**
	 * Context name for ensemble automation cancellation support.
	 */
	public static final String CONTEXT_NAME = "cancellation";
	
	/**
	 * Volatile so a cancel() on one thread is seen by threads polling isCancelled(); once set,
	 * nothing resets it.
	 */
	private volatile boolean cancelled = false;
	
	public RSBCancellation() {}
	
	/**
	 * Indicates, the request should be terminated.
	 * 
	 * true: Cancellation is in progress and child requests should be aborted.
	 * false: Request continues.
	 */
	public boolean isCancelled() {
		return cancelled;
	}
	
	/**
	 * Cancel the request.
	 */
	public void cancel() {
		cancelled = true;
	}
}
