/*
 * Builds a multipart/form-data body in memory and sends it through HttpTransfer. Each addField or
 * addFile call appends one part to the parts buffer as it is made. execute then closes the body
 * with the final delimiter and hands the bytes to the base class. Fields and files must therefore
 * be added before execute, and close releases every file stream the request took.
 */
package SolriDor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import belvomex.RSBException;

/** A multipart/form-data POST: text fields and files, sent as one body. */
public class MultipartRequest extends HttpTransfer {
    /**
     * The header set in the constructor and every delimiter in the body both use this one value,
     * so they always agree.
     */
    private final String boundary = "----SolriDor" + StringUtils.uniqueId();
    private final ByteArrayOutputStream parts = new ByteArrayOutputStream();
    private final ArrayList<InputStream> files = new ArrayList<InputStream>();

    public MultipartRequest(HttpRequestOptions options) {
        super(options);
        options.setContentType("multipart/form-data; boundary=" + boundary);
    }

    public void addField(String name, String value) {
        part("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
        parts.writeBytes(value.getBytes(StandardCharsets.UTF_8));
    }

    /** The stream is read here and closed by close(). */
    public void addFile(String field, String fileName, InputStream in) throws RSBException {
        // The stream is recorded before it is read, so close() still closes it when the read
        // throws.
        files.add(in);
        // Double quotes are turned into %22 so a file name cannot end the quoted filename
        // parameter early.
        part("Content-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName.replace("\"", "%22")
            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        try {
            parts.writeBytes(in.readAllBytes());
        } catch (IOException e) {
            throw new RSBException("HTTP", ErrorMessages.getMessage(e));
        }
    }

    private void part(String head) {
        // The first part gets no leading CRLF, so the body opens with "--boundary". Later parts
        // are preceded by "\r\n", which ends the previous part's content.
        parts.writeBytes(((parts.size() == 0 ? "" : "\r\n") + "--" + boundary + "\r\n" + head).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void execute(String method) throws RSBException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // The closing "--boundary--" goes into a copy, so parts stays open and a second execute
        // sends the same body.
        all.writeBytes(parts.toByteArray());
        all.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        body = all.toByteArray();
        super.execute(method);
    }

    @Override
    public void close() {
        for (InputStream in : files) {
            try {
                in.close();
            } catch (IOException e) {
                // already released
            }
        }
        super.close();
    }
}
