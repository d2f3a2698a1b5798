/*
 * Holds one connection's context, local and global variable scopes, inbound and outbound state,
 * catalog, login handler and server variables as public fields, plus a property table keyed by
 * EncodingKeys.
 */
package SolriDor;

class ConnectionState
{
	public ConnectionContext context;
	public VariableScope localScope;
	public VariableScope globalScope;
	public InboundState inbound;
	public OutboundState outbound;
	public String handshakeOptions;
	public Catalog catalog;
	public LoginHandler loginHandler;
	public ServerVariables serverVariables;
	public java.util.Hashtable<EncodingKeys, String> properties = new java.util.Hashtable<EncodingKeys, String>();
	
	/**
	 * Static, so one value is shared by every instance.
	 */
	public static byte[] keyBytes = null;
	
	// status flags
	public boolean firstFlag;
	public boolean secondFlag;
	
	
	public VariableScope scopeFor(String scopeName)
	{
    	// "GLOBAL" in any case selects the global scope; null or any other name, such as
    	// "session", gives the local scope.
    	return (scopeName != null && scopeName.equalsIgnoreCase("GLOBAL")) ? globalScope
				: localScope;
	}
}
