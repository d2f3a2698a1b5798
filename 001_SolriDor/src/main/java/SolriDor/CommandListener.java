/*
 * Callbacks for connecting, disconnecting, errors, and the output and error bytes.
 */
package SolriDor;

/** The events of a CommandExecutor. */
public interface CommandListener
{
	void onConnected(int code, String text);

	void onDisconnected(int code, String text);

	void onError(int code, String message);

	void onStdout(byte[] data);

	void onStderr(byte[] data);
}
