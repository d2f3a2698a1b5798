/*
 * Wraps a temporary file in a given folder. getOutputStream opens one writer and returns the same
 * writer on later calls, and finish closes it. getInputStream opens a new reader on each call.
 * release closes both streams and deletes the file.
 */
package SolriDor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A temporary file in a folder: written once, finished, read back, then released (deleted). */
public class TempBuffer
{
    private final File file;
    private OutputStream out;
    private InputStream in;

    public TempBuffer(String tempPath, String prefix) throws IOException
    {
        // createTempFile puts a unique part between the prefix plus dash and the .tmp suffix;
        // StringUtils.defaultIfEmpty supplies tmp as the prefix.
        file = File.createTempFile(StringUtils.defaultIfEmpty(prefix, "tmp") + "-", ".tmp", new File(tempPath));
    }

    public OutputStream getOutputStream() throws IOException
    {
        if (out == null)
            out = new FileOutputStream(file);
        return out;
    }

    public void finish() throws IOException
    {
        if (out != null)
            out.close();
    }

    /**
     * Each call replaces in with a new stream, so release closes only the stream opened last.
     */
    public InputStream getInputStream() throws IOException
    {
        in = new FileInputStream(file);
        return in;
    }

    public void release()
    {
        try
        {
            if (out != null)
                out.close();
            if (in != null)
                in.close();
        }
        catch (IOException ex)
        {
            // the file is deleted all the same
        }
        file.delete();
    }
}
