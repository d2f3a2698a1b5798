/*
 * Declares a receiver of byte chunks, with flush and finish steps.
 */
package SolriDor;

/** Where filtered bytes go. */
interface ByteSink {
    void write(byte[] b, int len) throws DecodeException;

    void flush() throws DecodeException;

    void finish(boolean fin) throws DecodeException;
}
