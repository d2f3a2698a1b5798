package SolriDor;

class ConnectionState
{
	public ConnectionContext context;
	public ScopeConfig localScope;
	public ScopeConfig globalScope;
	public InboundState inbound;
	public OutboundState outbound;
	
	public static byte[] keyBytes = null;
	
	// status flags
	public boolean firstFlag;
	public boolean secondFlag;
	
	
	public ScopeConfig scopeFor(String handshake)
	{
    	return (handshake != null && handshake.equalsIgnoreCase("GLOBAL")) ? globalScope
				: localScope;
	}
}
