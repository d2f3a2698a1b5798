package SolriDor;

/** The protocol settings a message context may be made with; the AS4 component passes none. */
public class ProtocolConfig
{
}
