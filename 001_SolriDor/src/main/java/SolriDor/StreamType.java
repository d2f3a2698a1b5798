/*
 * Lists three stream kinds: input, output and string-buffer streams.
 */
package SolriDor;

public enum StreamType
{
	IN_STREAM,
	OUT_STREAM,
	STRING_BUFFER_STREAM,
}
