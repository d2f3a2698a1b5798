package SolriDor;

/** Bytes to read: readByte gives -1 at the end, read fills buf from 0 with up to max bytes. */
interface ByteSource {
    int readByte() throws DecodeException;

    int read(byte[] buf, int max) throws DecodeException;
}
