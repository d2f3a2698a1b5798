/*
 * Defines encode, decode and two-stage transform steps over streams with parameter vectors. Every
 * step here is empty, so subclasses supply the work. transformAndEmit chains transform into emit
 * through memory.
 */
package SolriDor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

class StreamTransform {

    private EncodingContext handler;

    public StreamTransform(EncodingContext handler)
    {
        this.handler = handler;
    }

    protected void start()
    {
    }

    protected void end()
            throws DecodeException
    {
    }

    public void encodeStream(InputStream source, OutputStream sink, Vector inParams, Vector outParams)
            throws DecodeException
    {
    }

    public void decodeStream(InputStream source, OutputStream sink, Vector inParams, Vector outParams)
            throws DecodeException
    {
    }

    public void finishEncode(InputStream source, OutputStream sink, Vector inParams, Vector outParams)
            throws DecodeException
    {
    }

    public void transform(InputStream source, OutputStream sink, Vector inParams, Vector outParams)
    {
    }

    public void emit(InputStream source, OutputStream sink, Vector inParams, Vector outParams)
    {
    }

    // Runs transform into a memory buffer and passes the result to emit.
    public void transformAndEmit(InputStream source, OutputStream sink, Vector inParams, Vector outParams)
    {
        // The whole transformed output is held in memory before emit starts reading it.
        ByteArrayOutputStream transformed = new ByteArrayOutputStream();
        // The parameters that transform produces become emit's input parameters; the caller's
        // outParams reach only emit.
        Vector transformOutParams = new Vector();
        transform(source, transformed, inParams, transformOutParams);
        ByteArrayInputStream transformedInput = new ByteArrayInputStream(transformed.toByteArray());
        emit(transformedInput, sink, transformOutParams, outParams);
    }
}
