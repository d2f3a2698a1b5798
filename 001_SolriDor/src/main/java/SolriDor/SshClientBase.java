package SolriDor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.channel.ChannelExec;
import org.apache.sshd.client.channel.ClientChannelEvent;
import org.apache.sshd.client.future.OpenFuture;
import org.apache.sshd.client.session.ClientSession;

/**
 * The SSH client root of the command runner, over Apache MINA sshd's client. Options (config):
 * SSHHost, SSHPort (22), SSHUser, SSHPassword, Timeout (seconds, 60; 0 = do not wait for the
 * command), Stdin (text written to the command's input).
 */
public class SshClientBase extends ComponentBase
{
	protected boolean shellMode;
	protected volatile boolean exited;
	protected final Object syncRoot = new Object();
	protected int timeout = 60;
	protected String command;
	protected Channel channel;
	protected String stdinData;

	private Object owner;
	private boolean execMode;
	private boolean singleChannel;
	private String sshHost;
	private int sshPort = 22;
	private String sshUser;
	private String sshPassword;
	private SshClient client;
	private ClientSession session;
	private long operationStart;

	public SshClientBase(Object host, Object res)
	{
		this.owner = host;
	}

	/** One SSH channel; the exec request opens the library's exec channel. */
	protected class Channel
	{
		final String type;
		ChannelExec exec;
		OpenFuture opened;

		Channel(String type)
		{
			this.type = type;
		}

		/** Sends EOF on the command's input. */
		public void finishWrite() throws IOException
		{
			exec.getInvertedIn().close();
		}

		public void close() throws DecodeException
		{
			try
			{
				if (exec != null)
					exec.close(false).await(timeout * 1000L);
			}
			catch (IOException ex)
			{
				throw new DecodeException(ex, 1002, "Could not close the channel: " + ErrorMessages.getMessage(ex));
			}
		}
	}

	public void setExecMode(boolean execMode)
	{
		this.execMode = execMode;
	}

	public void setSingleChannel(boolean singleChannel)
	{
		this.singleChannel = singleChannel;
	}

	/** Disconnects and forgets the command and its state; the connection options stay. */
	public void reset()
	{
		if (isConnected())
			setConnected(false);
		command = null;
		stdinData = null;
		exited = false;
		channel = null;
	}

	public void setOwner(Object host)
	{
		this.owner = host;
	}

	@Override
	protected String config(ConfigRequest req)
	{
		if (req.hasName("SSHHost"))
		{
			if (req.isQuery()) return sshHost; sshHost = req.getValue();
		}
		else if (req.hasName("SSHPort"))
		{
			if (req.isQuery()) return String.valueOf(sshPort); sshPort = req.getIntValue();
		}
		else if (req.hasName("SSHUser"))
		{
			if (req.isQuery()) return sshUser; sshUser = req.getValue();
		}
		else if (req.hasName("SSHPassword"))
		{
			if (req.isQuery()) return sshPassword; sshPassword = req.getValue();
		}
		else if (req.hasName("Timeout"))
		{
			if (req.isQuery()) return String.valueOf(timeout); timeout = req.getIntValue();
		}
		else if (req.hasName("Stdin"))
		{
			if (req.isQuery()) return stdinData; stdinData = req.getValue();
		}
		else
			return super.config(req);
		return "";
	}

	/** Wakes whoever waits on the component. */
	protected void releaseWait()
	{
		synchronized (syncRoot)
		{
			syncRoot.notifyAll();
		}
	}

	public boolean isConnected()
	{
		return session != null && session.isOpen();
	}

	/** true connects and authenticates with the password; false disconnects. */
	public void setConnected(boolean connect)
	{
		try
		{
			if (connect)
			{
				if (client == null)
				{
					client = SshClient.setUpDefaultClient();
					client.start();
				}
				long wait = (timeout > 0 ? timeout : 60) * 1000L;
				ClientSession s = client.connect(sshUser, sshHost, sshPort).verify(wait).getSession();
				s.addPasswordIdentity(sshPassword == null ? "" : sshPassword);
				s.auth().verify(wait);
				session = s;
				fireConnected(0, "Connected to " + sshHost + ":" + sshPort + ".");
			}
			else if (session != null)
			{
				ClientSession s = session;
				session = null;
				s.close(false);
				fireDisconnected(0, "Disconnected from " + sshHost + ".");
			}
		}
		catch (IOException ex)
		{
			session = null;
			throw new DecodeException(ex, 1004, "Could not connect to " + sshHost + ": " + ErrorMessages.getMessage(ex));
		}
	}

	protected void beginOperation()
	{
		exited = false;
		operationStart = System.currentTimeMillis();
	}

	protected void endOperation()
	{
		operationStart = 0;
	}

	public String getEol()
	{
		return "\n";
	}

	/**
	 * Waits a moment for the channel's events: the command's exit (a non-zero status is reported
	 * as an error) or its close. A close without an exit status is the server dropping the command
	 * before the process exited: the session is closed, as a lost connection. Past the timeout it
	 * throws code 301.
	 */
	protected void doEvents()
	{
		if (timeout > 0 && operationStart > 0 && System.currentTimeMillis() - operationStart > timeout * 1000L)
			throw new DecodeException(301, "Timeout: the command did not finish within " + timeout + " seconds.");
		Channel ch = channel;
		if (ch == null || ch.exec == null)
		{
			synchronized (syncRoot)
			{
				try
				{
					syncRoot.wait(50);
				}
				catch (InterruptedException ex)
				{
					Thread.currentThread().interrupt();
				}
			}
			return;
		}
		Set<ClientChannelEvent> events = ch.exec.waitFor(EnumSet.of(ClientChannelEvent.EXIT_STATUS, ClientChannelEvent.CLOSED), 100);
		if (events.contains(ClientChannelEvent.EXIT_STATUS) || events.contains(ClientChannelEvent.CLOSED))
		{
			Integer status = ch.exec.getExitStatus();
			exited = status != null;
			if (!exited)
				setConnected(false);
			if (status != null && status.intValue() != 0)
				fireError(status.intValue(), "The command exited with status " + status + ".");
		}
	}

	protected Channel openChannel(String type)
	{
		return new Channel(type);
	}

	/** Sends the exec request: opens the session channel with the command. */
	protected void sendChannelRequest(Channel ch, String type, String data) throws IOException
	{
		ChannelExec exec = session.createExecChannel(data);
		exec.setOut(new EventStream(false));
		exec.setErr(new EventStream(true));
		ch.exec = exec;
		ch.opened = exec.open();
	}

	/** Waits until the server has taken the channel and its request. */
	protected void awaitRequestReply() throws IOException
	{
		channel.opened.verify((timeout > 0 ? timeout : 60) * 1000L);
	}

	protected void sendStdin(String data) throws IOException
	{
		OutputStream in = channel.exec.getInvertedIn();
		in.write(data.getBytes("UTF-8"));
		in.flush();
	}

	/** Reports the error to the listener and throws it. */
	protected void reportError(DecodeException ex)
	{
		fireError(ex.getCode(), ex.getMessage());
		throw ex;
	}

	public void fireConnected(int code, String text)
	{
	}

	public void fireDisconnected(int code, String text)
	{
	}

	public void fireError(int code, String message)
	{
	}

	public void fireStdout(byte[] data)
	{
	}

	public void fireStderr(byte[] data)
	{
	}

	/** Hands what the command writes to the stdout or stderr event. */
	private class EventStream extends OutputStream
	{
		private final boolean stderr;

		EventStream(boolean stderr)
		{
			this.stderr = stderr;
		}

		@Override
		public void write(int b)
		{
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len)
		{
			byte[] data = Arrays.copyOfRange(b, off, off + len);
			if (stderr)
				fireStderr(data);
			else
				fireStdout(data);
		}
	}
}
