package SolriDor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Writes a request to a file in place of posting it: the headers (when asked), a blank line, the body. */
public class PostFileWriter
{
    public static void write(String headers, boolean includeHeaders, InputStream body, String contentType, String path) throws IOException
    {
        try (OutputStream out = new FileOutputStream(path))
        {
            if (includeHeaders)
                out.write(("Content-Type: " + contentType + "\r\n" + headers + "\r\n").getBytes(StandardCharsets.UTF_8));
            body.transferTo(out);
        }
    }
}
