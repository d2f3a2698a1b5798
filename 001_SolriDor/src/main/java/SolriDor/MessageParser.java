package SolriDor;

/** The parser a message context may be made with; the AS4 component passes none. */
public class MessageParser
{
}
