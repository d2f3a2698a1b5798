/*
 * Reads and writes files, streams and byte arrays that may be "protected". Protected data starts
 * with `MAGIC_HEADER` and is passed through `DecryptingInputStream` or `EncryptingOutputStream`
 * with the primary or secondary key of a `ProtectionSettings`, chosen by the `LEVEL_*` value.
 * Plain data goes through buffered streams. `wrapInput` and `wrapOutput` hold the shared logic.
 * The open methods first decide the effective level: when protection is disabled the level becomes
 * `LEVEL_NONE`, and when reading, the level also drops to `LEVEL_NONE` for files lacking the
 * header. Each operation has two variants, one taking an `RSBContext` (settings from `TableUtils`,
 * files via its file provider) and one taking `ProtectionSettings` plus a file-system path. The
 * whole-file helpers chain open, read or write, and close.
 */
package SolriDor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import belvomex.RSBContext;
import belvomex.RSBException;

/**
 * Helpers for protected file access and file I/O.
 */
public class ProtectedFileIO {
    /**
     * `LEVEL_PRIMARY` and `LEVEL_SECONDARY` pick which key in `ProtectionSettings` is used;
     * `LEVEL_NONE` means no header and no encryption. Any other value makes `wrapInput` and
     * `wrapOutput` throw.
     */
    public static final int LEVEL_PRIMARY = 0;
    public static final int LEVEL_SECONDARY = 1;
    public static final int LEVEL_NONE = 2;

    /**
     * Marker written before protected content and checked by `isProtectedFile` and
     * `unprotectBytes`; its length (8) is also the number of bytes skipped on read.
     */
    public static final byte[] MAGIC_HEADER = { 0, 82, 83, 66, 69, 78, 67, 0 };

    /**
     * Reads in a loop because one `read` call may return fewer bytes than asked. A file shorter
     * than the header returns false as soon as a read yields end of stream. Open or read failures
     * surface as `ProtectionException`, and the stream is closed in every case.
     */
    public static boolean isProtectedFile(String path) throws ProtectionException {
        InputStream in = null;
        try {
            in = new FileInputStream(path);

            byte[] buffer = new byte[MAGIC_HEADER.length];
            int read = 0;
            int totalRead = 0;

            while (totalRead < MAGIC_HEADER.length && read >= 0) {
                try {
                    read = in.read(buffer, totalRead, MAGIC_HEADER.length - totalRead);
                } catch (Exception e) {
                    throw new ProtectionException(e);
                }

                if (read <= 0) {
                    return false;
                }

                totalRead += read;
            }

            for (int i = 0; i < buffer.length; i++) {
                if (MAGIC_HEADER[i] != buffer[i]) {
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
            throw new ProtectionException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private static InputStream wrapInput(InputStream in, ProtectionSettings settings, int level) throws RSBException {
        // Protected content starts with the magic header, which is not part of the payload
        if (level != LEVEL_NONE) {
            try {
                in.skip(MAGIC_HEADER.length);
            } catch (Exception e) {
                throw new ProtectionException(e);
            }
        }

        switch (level) {
        case LEVEL_PRIMARY:
            return new DecryptingInputStream(in, settings.primaryKey);
        case LEVEL_SECONDARY:
            return new DecryptingInputStream(in, settings.secondaryKey);
        case LEVEL_NONE:
            return new BufferedInputStream(in);
        default:
            throw new ProtectionException("Invalid file protection level");
        }
    }

    private static OutputStream wrapOutput(OutputStream out, ProtectionSettings settings, int level) throws RSBException {
        // The header is written before the encrypting stream wraps `out`, so it stays in the clear
        // and `isProtectedFile` can detect it later.
        if (level != LEVEL_NONE) {
            try {
                out.write(MAGIC_HEADER, 0, MAGIC_HEADER.length);
            } catch (Exception e) {
                throw new ProtectionException(e);
            }
        }

        switch (level) {
        case LEVEL_PRIMARY:
            return new EncryptingOutputStream(out, settings.primaryKey);
        case LEVEL_SECONDARY:
            return new EncryptingOutputStream(out, settings.secondaryKey);
        case LEVEL_NONE:
            return new BufferedOutputStream(out);
        default:
            throw new ProtectionException("Invalid file protection level");
        }
    }

    // Core stream/file operations
    public static String readString(InputStream in, String encoding) throws RSBException {
        // Reads in 8192-char blocks until -1. A null `encoding` uses the platform default charset.
        // Closing the reader also closes the given stream, so the caller's stream is consumed and
        // closed here.
        StringBuilder string = new StringBuilder();
        char[] buffer = new char[8192];
        int read;

        InputStreamReader reader = null;
        try {
            if (encoding == null) {
                reader = new InputStreamReader(in);
            } else {
                reader = new InputStreamReader(in, encoding);
            }

            while ((read = reader.read(buffer, 0, buffer.length)) != -1) {
                string.append(buffer, 0, read);
            }
        } catch (Exception e) {
            throw new ProtectionException(e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
        }

        return string.toString();
    }

    /**
     * Closes `out` whether or not the write succeeds, so callers pass a stream they no longer
     * need; close errors are ignored.
     */
    public static void writeBytes(OutputStream out, byte[] data, int start, int length) throws RSBException {
        try {
            out.write(data, start, length);
        } catch (Exception e) {
            throw new ProtectionException(e);
        } finally {
            try {
                out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Closing the writer flushes the encoded characters to `out` and closes it; without the close,
     * text held by the writer could be lost.
     */
    public static void writeString(OutputStream out, String data, String encoding) throws RSBException {
        OutputStreamWriter writer = null;

        try {
            if (encoding == null) {
                writer = new OutputStreamWriter(out);
            } else {
                writer = new OutputStreamWriter(out, encoding);
            }

            writer.write(data);
        } catch (Exception e) {
            throw new ProtectionException(e);
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
            }
        }
    }

    // In-memory conversions between protected/unprotected bytes
    public static byte[] unprotectBytes(ProtectionSettings settings, byte[] data, int level) throws RSBException {
        // Input without the header is returned as the same array, whatever the level. With the
        // header, `LEVEL_NONE` (including when protection is disabled) throws rather than return
        // encrypted bytes. For example, a 5-byte array is shorter than the header and comes back
        // unchanged.
        if (!settings.protectionEnabled) {
            level = LEVEL_NONE;
        }

        boolean magicAtStart = data.length >= MAGIC_HEADER.length;

        if (magicAtStart) {
            for (int i = 0; i < MAGIC_HEADER.length; i++) {
                if (MAGIC_HEADER[i] != data[i]) {
                    magicAtStart = false;
                    break;
                }
            }
        }

        if (magicAtStart) {
            if (level == LEVEL_NONE) {
                throw new ProtectionException("Cannot read protected data in public mode");
            }

            // `wrapInput` skips the 8 header bytes before the payload is decrypted.
            return StringUtils.readAllBytes(wrapInput(new ByteArrayInputStream(data), settings, level));
        } else {
            return data;
        }
    }

    /**
     * `writeBytes` closes the wrapped stream before `toByteArray` is read. For `LEVEL_NONE`, this
     * is what pushes the `BufferedOutputStream` contents into `out`. For the other levels, the
     * result is the header followed by the encrypting stream's output.
     */
    public static byte[] protectBytes(ProtectionSettings settings, byte[] data, int level) throws RSBException {
        if (!settings.protectionEnabled) {
            level = LEVEL_NONE;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeBytes(wrapOutput(out, settings, level), data, 0, data.length);
        return out.toByteArray();
    }

    // Context/path based factories
    public static InputStream openInputFromContext(RSBContext context, String path, int level) throws RSBException {
        try {
            ProtectionSettings settings = TableUtils.getProtectionSettings(context);

            if (!settings.protectionEnabled) {
                level = LEVEL_NONE;
            }

            if (isProtectedFile(path)) {
                if (level == LEVEL_NONE) {
                    throw new ProtectionException("Cannot read protected file in public mode");
                }
            } else {
                level = LEVEL_NONE;
            }

            InputStream in = StringUtils.getFileProvider(context).open(path, "r", false);
            return wrapInput(in, settings, level);
        } catch (RSBException e) {
            throw e;
        } catch (Exception e) {
            throw new ProtectionException(e);
        }
    }

    /**
     * Same level rules as `openInputFromContext`, but the stream is a `FileInputStream` on the
     * path resolved by `StringUtils.getAbsolutePath`.
     */
    public static InputStream openInputFile(ProtectionSettings settings, String path, int level) throws RSBException {
        try {
            if (!settings.protectionEnabled) {
                level = LEVEL_NONE;
            }

            if (isProtectedFile(path)) {
                if (level == LEVEL_NONE) {
                    throw new ProtectionException("Cannot read protected file in public mode");
                }
            } else {
                level = LEVEL_NONE;
            }

            String absoluteFilename = StringUtils.getAbsolutePath(path);
            FileInputStream in;

            try {
                in = new FileInputStream(absoluteFilename);
            } catch (Exception e) {
                throw new ProtectionException("Unable to open file for read: " + ErrorMessages.getMessage(e));
            }

            return wrapInput(in, settings, level);
        } catch (RSBException e) {
            throw e;
        } catch (Exception e) {
            throw new ProtectionException(e);
        }
    }

    /**
     * The append check runs before the settings are consulted, so appending with a protected level
     * throws even when protection is disabled; only `LEVEL_NONE` may append. Appending uses mode
     * "fw+" without create, and overwriting uses "fw" with create.
     */
    public static OutputStream openOutputFromContext(RSBContext context, String path, int level, boolean append) throws RSBException {
        try {
            if (append && level != LEVEL_NONE) {
                throw new ProtectionException("Cannot append to protected files");
            }

            ProtectionSettings settings = TableUtils.getProtectionSettings(context);

            if (!settings.protectionEnabled) {
                level = LEVEL_NONE;
            }

            String mode = append ? "fw+" : "fw";
            boolean create = !append;

            OutputStream out = StringUtils.getFileProvider(context).openWrite(path, mode, create);
            return wrapOutput(out, settings, level);
        } catch (RSBException e) {
            throw e;
        } catch (Exception e) {
            throw new ProtectionException(e);
        }
    }

    /**
     * Same rules as `openOutputFromContext`; `FileOutputStream` is opened in append or truncate
     * mode according to `append`.
     */
    public static OutputStream openOutputFile(ProtectionSettings settings, String path, int level, boolean append) throws RSBException {
        try {
            if (append && level != LEVEL_NONE) {
                throw new ProtectionException("Cannot append to protected files");
            }

            if (!settings.protectionEnabled) {
                level = LEVEL_NONE;
            }

            String absoluteFilename = StringUtils.getAbsolutePath(path);
            return wrapOutput(new FileOutputStream(absoluteFilename, append), settings, level);
        } catch (RSBException e) {
            throw e;
        } catch (Exception e) {
            throw new ProtectionException(e);
        }
    }

    // Create (overwrite) stream helpers
    public static OutputStream createOutputFromContext(RSBContext context, String path, int level) throws RSBException {
        return openOutputFromContext(context, path, level, false);
    }

    public static OutputStream createOutputFile(ProtectionSettings settings, String path, int level) throws RSBException {
        return openOutputFile(settings, path, level, false);
    }

    // Whole-file byte helpers
    public static byte[] readFileBytesFromContext(RSBContext context, String path, int level) throws RSBException {
        // The stream comes from `openInputFromContext`, so its level rules (plain files read
        // plain, protected files refused at `LEVEL_NONE`) apply to the returned bytes.
        return StringUtils.readAllBytes(openInputFromContext(context, path, level));
    }

    public static byte[] readFileBytes(ProtectionSettings settings, String path, int level) throws RSBException {
        return StringUtils.readAllBytes(openInputFile(settings, path, level));
    }

    // Whole-file text helpers
    public static String readTextFromContext(RSBContext context, String path, int level, String encoding) throws RSBException {
        // `readString` closes the opened stream after reading.
        return readString(openInputFromContext(context, path, level), encoding);
    }

    public static String readText(ProtectionSettings settings, String path, int level, String encoding) throws RSBException {
        return readString(openInputFile(settings, path, level), encoding);
    }

    // Whole-file write helpers
    public static void writeFileBytesFromContext(RSBContext context, byte[] data, String path, int level, boolean append, int start, int length) throws RSBException {
        // Writes `length` bytes of `data` from `start`; `writeBytes` closes the stream, so the
        // header and encrypted output are complete on return.
        writeBytes(openOutputFromContext(context, path, level, append), data, start, length);
    }

    public static void writeFileBytes(ProtectionSettings settings, byte[] data, String path, int level, boolean append, int start, int length) throws RSBException {
        writeBytes(openOutputFile(settings, path, level, append), data, start, length);
    }

    public static void writeFileTextFromContext(RSBContext context, String content, String path, int level, boolean append, String encoding, boolean addNewLine) throws RSBException {
        // A line separator is added only when both `addNewLine` and `append` are true; an
        // overwrite never gets one. "\r\n" is passed as the default when the system property is
        // not returned.
        if (addNewLine && append) {
            content += StringUtils.getSystemProperty("line.separator", "\r\n");
        }

        writeString(openOutputFromContext(context, path, level, append), content, encoding);
    }

    /**
     * Same as `writeFileTextFromContext` but opens the file through `openOutputFile`.
     */
    public static void writeFileText(ProtectionSettings settings, String content, String path, int level, boolean append, String encoding, boolean addNewLine) throws RSBException {
        if (addNewLine && append) {
            content += StringUtils.getSystemProperty("line.separator", "\r\n");
        }

        writeString(openOutputFile(settings, path, level, append), content, encoding);
    }

    // Convenience overloads
    public static String readTextDefaultEncodingFromContext(RSBContext context, String path, int level) throws RSBException { return readTextFromContext(context, path, level, null); }
    public static String readTextDefaultEncoding(ProtectionSettings settings, String path, int level) throws RSBException { return readText(settings, path, level, null); }

    public static String readUtf8FromContext(RSBContext context, String path, int level) throws RSBException { return readTextFromContext(context, path, level, "utf-8"); }
    public static String readUtf8(ProtectionSettings settings, String path, int level) throws RSBException { return readText(settings, path, level, "utf-8"); }

    /**
     * Overwrites the whole file with all of `data`.
     */
    public static void writeFileBytesDefaultFromContext(RSBContext context, byte[] data, String path, int level) throws RSBException { writeFileBytesFromContext(context, data, path, level, false, 0, data.length); }
    public static void writeFileBytesDefault(ProtectionSettings settings, byte[] data, String path, int level) throws RSBException { writeFileBytes(settings, data, path, level, false, 0, data.length); }

    /**
     * Writes all of `data`, appending or overwriting per `append`; appending needs `LEVEL_NONE`.
     */
    public static void writeFileBytesModeFromContext(RSBContext context, byte[] data, String path, int level, boolean append) throws RSBException { writeFileBytesFromContext(context, data, path, level, append, 0, data.length); }
    public static void writeFileBytesMode(ProtectionSettings settings, byte[] data, String path, int level, boolean append) throws RSBException { writeFileBytes(settings, data, path, level, append, 0, data.length); }

    /**
     * Appends as UTF-8 and adds a line separator, so a protected level throws here.
     */
    public static void writeFileTextUtf8FromContext(RSBContext context, String content, String path, int level) throws RSBException { writeFileTextFromContext(context, content, path, level, true, "utf-8", true); }
    public static void writeFileTextUtf8(ProtectionSettings settings, String content, String path, int level) throws RSBException { writeFileText(settings, content, path, level, true, "utf-8", true); }

    /**
     * UTF-8 with `addNewLine` set; the separator is only added when `append` is true.
     */
    public static void writeFileTextModeFromContext(RSBContext context, String content, String path, int level, boolean append) throws RSBException { writeFileTextFromContext(context, content, path, level, append, "utf-8", true); }
    public static void writeFileTextMode(ProtectionSettings settings, String content, String path, int level, boolean append) throws RSBException { writeFileText(settings, content, path, level, append, "utf-8", true); }

    /**
     * Always passes `addNewLine` as true, which takes effect only when appending.
     */
    public static void writeFileTextEncodingFromContext(RSBContext context, String content, String path, int level, boolean append, String encoding) throws RSBException { writeFileTextFromContext(context, content, path, level, append, encoding, true); }
    public static void writeFileTextEncoding(ProtectionSettings settings, String content, String path, int level, boolean append, String encoding) throws RSBException { writeFileText(settings, content, path, level, append, encoding, true); }

    /**
     * Resolves to the same call as `writeFileTextUtf8FromContext`: append, UTF-8, with a line
     * separator.
     */
    public static void appendFileTextUtf8FromContext(RSBContext context, String content, String path, int level) throws RSBException { writeFileTextEncodingFromContext(context, content, path, level, true, "utf-8"); }
    public static void appendFileTextUtf8(ProtectionSettings settings, String content, String path, int level) throws RSBException { writeFileTextEncoding(settings, content, path, level, true, "utf-8"); }

    /**
     * Equivalent to `writeFileTextModeFromContext`; both end in UTF-8 with `addNewLine` true.
     */
    public static void writeFileTextModeUtf8FromContext(RSBContext context, String content, String path, int level, boolean append) throws RSBException { writeFileTextEncodingFromContext(context, content, path, level, append, "utf-8"); }
    public static void writeFileTextModeUtf8(ProtectionSettings settings, String content, String path, int level, boolean append) throws RSBException { writeFileTextEncoding(settings, content, path, level, append, "utf-8"); }
}
