package SolriDor;

import java.io.IOException;

/** A byte sink that keeps what is written. */
abstract class OutputBuffer {
    public abstract void write(byte[] data, int offset, int length) throws IOException;

    public abstract int getSize() throws IOException;

    public abstract byte[] toByteArray() throws IOException;

    public abstract void reset() throws IOException;
}
