package SolriDor;

/**
 * Callback for a streamed transfer: receives data blocks as they arrive and status updates tagged
 * with a transfer id.
 */
public interface StreamCallback 
{
	/**
	 * Receives a block of data.
	 */
	void onData(byte[] buffer, String encoding, int outputSize);
	
	/**
	 * Receives a status.
	 */
	void onStatus(int status, String transferId);
}
