/*
 * Runs one command per call on a session channel in exec mode and forwards connection, error and
 * output events to the host object when it implements CommandListener. execute holds syncRoot and
 * appends the end-of-line marker if it is missing. It connects on demand, opens the channel, sends
 * the exec request and any stdin, then closes the write side. When timeout > 0 it blocks in
 * waitForExit, which pumps events until the exited flag is set. The config hook lets callers query
 * the exited flag or block on exit through "CloseStdIn".
 */
package SolriDor;

public class CommandExecutor extends SshClientBase
{
    private CommandListener listener = null;
    
    public CommandExecutor(Object hostObject, Object resources)
    {
    	super(hostObject, resources);
    	
    	if (hostObject instanceof CommandListener)
    		listener = (CommandListener) hostObject;
    	
    	setExecMode(true);
    	setSingleChannel(true);
    	
    	shellMode = false;
    }
    
    public void reset()
    {
    	super.reset();
    	// Cleared again after the base reset so that a reset executor is back in the same
    	// non-shell state the constructor sets up.
    	shellMode = false;
    }
    
    public void setOwner(Object hostObject)
    {
    	// The listener is only replaced when the new owner implements CommandListener; any other
    	// owner leaves the previous listener in place.
    	if (hostObject instanceof CommandListener)
    		listener = (CommandListener) hostObject;
    	
    	super.setOwner(hostObject);
    }
    
	protected String config(ConfigRequest msg)
	{
		// "CommandHasExited" answers "true" or "false" from the exited flag. "CloseStdIn" blocks
		// until exit, always releases the wait and returns "". Any other name goes to the base
		// class.
		if (msg.hasName("CommandHasExited"))
            return ((Object)exited).toString();
        if (msg.hasName("CloseStdIn"))
        {
            try
            {
                waitForExit();
            }
            finally
            {
                releaseWait();
            }
            return "";
        }
        return super.config(msg);
	}
    
    public void execute(String cmd) throws DecodeException
    {
    	synchronized(syncRoot)
    	{
	        // Computed before connecting. Only a call that finds no connection and will wait
	        // (timeout > 0) disconnects afterwards; with timeout 0 the connection is left open
	        // because the command may still be running.
	        boolean disconnectAfter = !isConnected() && timeout > 0;
	        
	        // Returns before beginOperation, so no endOperation is needed for an empty or null
	        // command.
	        if (cmd == null || cmd.length() <= 0)
	            return;
	        
	        try
	        {
	            beginOperation();
	            
	            // For example "ls" gains the end-of-line marker, while a command that already ends
	            // with it is sent unchanged.
	            cmd = !cmd.endsWith(getEol()) ? cmd + getEol() : cmd;
	            command = cmd;
	            
	            // connect and execute command
	            if (!isConnected())
	                setConnected(true);
	            
	            // Busy loop with no limit of its own: events are pumped until the connection
	            // reports as established.
	            for (; !isConnected(); doEvents());
	            
	            // Timeout 0 is the non-blocking mode: the wait is released at once and execute
	            // returns after sending the request and input.
	            if (timeout == 0)
	            {
	                releaseWait();
	            }
	            channel = openChannel("session");
	            sendChannelRequest(channel, "exec", command);
	            awaitRequestReply();
	            if (!StringUtils.isNullOrEmpty(stdinData))
	                sendStdin(stdinData);
	            channel.finishWrite();
	
	            if (timeout > 0)
	                waitForExit();
	        }
	        catch (Exception ex)
	        {
	            String message = "Error executing command: " + ErrorMessages.getMessage(ex);
	            // Error 301 keeps its own message without the prefix; every failure is wrapped as
	            // code 1033 and passed to reportError rather than thrown directly.
	            if (ex instanceof DecodeException && ((DecodeException) ex).getCode() == 301)
	                message = ErrorMessages.getMessage(ex);
	            reportError(new DecodeException(ex, 1033, message));
	        }
	        finally
	        {
	        	// disconnect if not previously connected
	            if (disconnectAfter)
	                setConnected(false);
	            // Pairs with the blocking wait; in timeout 0 mode the wait was already released
	            // before the channel was opened.
	            if (timeout > 0)
	                releaseWait();
	        	// unlock operation state
	            endOperation();
	        }
    	}
    }

    /**
     * Loops until the exited flag is set, rechecking it after each doEvents so that a disconnect
     * arriving with the exit is not treated as a failure. If the connection drops first, the
     * channel is dropped and error 1001 is thrown. After the exit, a failure to close the channel
     * is passed to fireError instead of being thrown, and the channel is cleared in every case.
     */
    private void waitForExit()
    {
    	synchronized(syncRoot)
    	{
    		while(!exited)
    		{
	            doEvents();
	            if (exited)
	                break;
	            if (!isConnected())
	            {
	                channel = null;
	                throw new DecodeException(1001, "Command execution failed: server disconnected before the process exited.");
	            }
    		}
	        try
	        {
	            if (channel != null)
	                channel.close();
	        }
	        catch (DecodeException cfe)
	        {
	            fireError(cfe.getCode(), cfe.getMessage());
	        }
	        finally
	        {
	            channel = null;
	        }
    	}
    }
    
    /**
     * The fire methods do nothing when no listener has been set.
     */
    public void fireConnected(int commandId, String commandText)
    {
    	if (listener != null)
    		listener.onConnected(commandId, commandText);
    }
    
	 public void fireDisconnected(int commandId, String commandText)
	 {
		 if (listener != null)
			 listener.onDisconnected(commandId, commandText);
	 }

	public void fireError(int exitCode, String exitMessage)
	{
		if (listener != null)
			listener.onError(exitCode, exitMessage);
	}
	
	public void fireStdout(byte[] stdoutBytes)
	 {
		 if (listener != null)
			 listener.onStdout(stdoutBytes);
	 }

	public void fireStderr(byte[] stderrBytes)
	{
		if (listener != null)
			listener.onStderr(stderrBytes);
	}
}
