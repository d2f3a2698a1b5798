package SolriDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

class StreamsTest {
    @TempDir
    Path dir;

    @Test
    void zipCryptoEntryOfZip4jDecrypts() throws Exception {
        File plain = dir.resolve("a.txt").toFile();
        Files.writeString(plain.toPath(), "Hello, ZipCrypto!");
        ZipParameters params = new ZipParameters();
        params.setEncryptFiles(true);
        params.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
        params.setCompressionMethod(CompressionMethod.STORE);
        ZipFile zip = new ZipFile(dir.resolve("a.zip").toFile(), "secret".toCharArray());
        zip.addFile(plain, params);
        FileHeader entry = zip.getFileHeaders().get(0);
        byte[] raw = Files.readAllBytes(dir.resolve("a.zip"));
        // the entry data follows the 30-byte local header, its name and its extra field
        int start = 30 + (raw[26] & 0xFF | (raw[27] & 0xFF) << 8) + (raw[28] & 0xFF | (raw[29] & 0xFF) << 8);
        ByteArrayInputStream data = new ByteArrayInputStream(raw, start, (int) entry.getCompressedSize());
        ZipDecryptingInputStream in = new ZipDecryptingInputStream(data, "secret".getBytes(), entry.getCrc(), entry.getLastModifiedTime());
        assertEquals("Hello, ZipCrypto!", new String(in.readAllBytes()));
        // the check byte lets about 2 wrong passwords in 256 through, so one of two must be refused
        DecodeException e = null;
        for (String wrong : new String[] {"wrong", "Secret"}) {
            data.reset();
            try {
                new ZipDecryptingInputStream(data, wrong.getBytes(), entry.getCrc(), entry.getLastModifiedTime());
            } catch (DecodeException x) {
                e = x;
            }
        }
        assertEquals(105, e.getCode());
        assertEquals("The password supplied is incorrect.", e.getMessage());
    }
}
