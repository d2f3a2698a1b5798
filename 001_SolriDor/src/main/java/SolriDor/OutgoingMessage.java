/*
 * Builds the whole MIME body of an outgoing AS4 message once, in the constructor, and keeps it as
 * bytes. It also keeps the matching multipart/related Content-Type. The body can then be copied
 * into a Buffer, read as a stream, or written to an OutputStream, which closeBody closes later.
 * dispose drops the envelope and the body bytes.
 */
package SolriDor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.mail.MessagingException;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

/**
 * One outgoing AS4 message: the SOAP envelope as the root part of a MIME multipart/related body,
 * followed by the payload files, each part with the Content-ID its PartInfo names.
 */
public class OutgoingMessage
{
    /**
     * This type appears twice: on the root part and as the type parameter of the multipart header.
     */
    static final String SOAP_TYPE = "application/soap+xml";

    private String content;
    private byte[] body;
    private final String contentType;
    private String headers;
    private OutputStream bodyOut;

    /** payloads: file paths; contentIds: their Content-IDs without the angle brackets. */
    OutgoingMessage(String envelope, String rootId, List<String> payloads, List<String> contentIds)
    {
        this.content = envelope;
        try
        {
            MimeMultipart mp = new MimeMultipart("related");
            MimeBodyPart root = new MimeBodyPart();
            root.setDataHandler(new DataHandler(new ByteArrayDataSource(envelope.getBytes(StandardCharsets.UTF_8), SOAP_TYPE + "; charset=UTF-8")));
            root.setHeader("Content-Type", SOAP_TYPE + "; charset=UTF-8");
            root.setHeader("Content-Transfer-Encoding", "binary");
            // The root Content-ID must match the start parameter built below, or the receiver
            // cannot find the envelope.
            root.setContentID("<" + rootId + ">");
            mp.addBodyPart(root);
            // Payloads and contentIds are paired by index, so contentIds needs at least as many
            // entries as payloads.
            for (int i = 0; i < payloads.size(); i++)
            {
                FileDataSource file = new FileDataSource(new File(payloads.get(i)));
                MimeBodyPart part = new MimeBodyPart();
                part.setDataHandler(new DataHandler(file));
                // FileDataSource derives this type from the file name through the activation file
                // type map.
                part.setHeader("Content-Type", file.getContentType());
                part.setHeader("Content-Transfer-Encoding", "binary");
                part.setContentID("<" + contentIds.get(i) + ">");
                mp.addBodyPart(part);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // writeTo emits only the parts and their delimiters. The boundary that MimeMultipart
            // generated is read back so the HTTP header matches the body.
            mp.writeTo(out);
            this.body = out.toByteArray();
            String boundary = new ContentType(mp.getContentType()).getParameter("boundary");
            // For rootId "r1" and boundary "b" this gives: multipart/related;
            // type="application/soap+xml"; boundary="b"; start="<r1>".
            this.contentType = "multipart/related; type=\"" + SOAP_TYPE + "\"; boundary=\"" + boundary + "\"; start=\"<" + rootId + ">\"";
        }
        catch (MessagingException | IOException ex)
        {
            // Any MIME or file read failure is wrapped in a DecodeException with code 1205.
            throw new DecodeException(ex, 1205, "Could not build the message: " + ErrorMessages.getMessage(ex));
        }
    }

    /** The SOAP envelope. */
    public String getContent()
    {
        return content;
    }

    String getContentType()
    {
        return contentType;
    }

    public void dispose()
    {
        content = null;
        body = null;
    }

    /** Appends the whole body. */
    public void writeTo(Buffer buffer)
    {
        buffer.append(body);
    }

    /** The HTTP headers the message goes with. */
    public void setHeaders(String headers)
    {
        this.headers = headers;
    }

    public InputStream getInputStream()
    {
        return new ByteArrayInputStream(body);
    }

    public void writeBody(OutputStream out) throws IOException
    {
        // The stream is remembered so closeBody can close it after the caller finishes sending.
        bodyOut = out;
        out.write(body);
    }

    /** Flushes and closes the stream the body was written to. */
    public void closeBody() throws IOException
    {
        if (bodyOut != null)
            bodyOut.close();
        // Clearing the field makes a second closeBody do nothing.
        bodyOut = null;
    }
}
