package belvomex;

/**
 * BelvoMex RSBIterator class, helps to traverse through huge sets of data.
 * 
 */

public interface RSBIterator  extends Iterable<RSBItem> {
	
    /**
     * Indicates if this iterator has more items.
     */
	boolean hasNext() throws RSBException;
	/**
	 * Indicates if this iterator has more items.
	 */
	boolean hasNext(int timeout) throws RSBException;
    /**
     * Moves the iterator to the next item and retrieves it.
     */
	RSBItem next() throws RSBException;
	/**
	 * Retrieves the current item under the iterator.
	 */
	RSBItem current() throws RSBException;
	/**
	 * Pushes data from the supplied context to the iterator.
	 */
	void push(RSBContext context) throws RSBException;
	/**
	 * Terminates the iteration before all items are processed.
	 */
	void end() throws RSBException;
	/**
	 * Terminates the iteration and sets the lastError to the specified error.
	 */
	void end(RSBException error) throws RSBException;
    /**
     * Returns a reference to the status item.
     */
	RSBItem getStatus() throws RSBException;
	/**
	 * Checks the termination/completion state of the iterator.
	 */
	boolean isFinished();
    /**
     * Returns a maximum number of items to keep in the queue.
     */
	int getQueueSize();
	/**
	 * Sets a maximum number of items to keep in the queue.
	 */
	void setQueueSize(int val) throws RSBException;
	/**
	 * Returns the current policy for cacheSize overflow.
	 */
	int getOverflowPolicy();
	/**
	 * Sets the current policy for cacheSize overflow.
	 */
	void setOverflowPolicy(int val) throws RSBException;
	/**
	 * Returns the timeout for waiting for free space in the queue when the queue is full in milliseconds.
	 */
	int getTimeout();
	/**
	 * Sets the timeout for waiting for free space in the queue when the queue is full in milliseconds.
	 */
	void setTimeout(int val) throws RSBException;
}
