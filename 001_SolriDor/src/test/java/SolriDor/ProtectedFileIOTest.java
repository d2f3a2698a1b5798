/*
 * Tests ProtectedFileIO's per-level file handling. A level-2 write through a context goes to disk
 * as plain bytes that can be appended to, while appending at level 0 is refused. A level-1 write
 * with ProtectionSettings holding a password-derived key produces an encrypted file that is
 * recognised as protected, can be read back from the file or from its raw bytes, and cannot be
 * read through a bare context.
 */
package SolriDor;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import belvomex.MemoryContext;

class ProtectedFileIOTest {
    @TempDir
    Path dir;

    @Test
    void levelNoneWritesAndReadsPlainFilesThroughTheContext() throws Exception {
        MemoryContext ctx = new MemoryContext(null);
        String path = dir.resolve("a.bin").toString();
        ProtectedFileIO.writeFileBytesDefaultFromContext(ctx, "hello".getBytes(), path, 2);
        // At level 2 the file on disk holds exactly the bytes written, so it can be read back as
        // plain text without ProtectedFileIO.
        assertEquals("hello", Files.readString(Path.of(path)));
        ProtectedFileIO.writeFileBytesModeFromContext(ctx, "!".getBytes(), path, 2, true);
        assertEquals("hello!", new String(ProtectedFileIO.readFileBytesFromContext(ctx, path, 2)));
        // Level 0 rejects append mode with a ProtectionException, even though level 2 accepted it
        // on the same file.
        Exception e = assertThrows(ProtectionException.class, () -> ProtectedFileIO.writeFileBytesModeFromContext(ctx, "x".getBytes(), path, 0, true));
        assertEquals("Cannot append to protected files", e.getMessage());
    }

    @Test
    void protectedLevelsEncryptBehindTheHeader() throws Exception {
        ProtectionSettings settings = new ProtectionSettings();
        settings.protectionEnabled = true;
        PasswordKeyDeriver deriver = new PasswordKeyDeriver(null, null);
        deriver.setPassword("pass".getBytes());
        deriver.setSalt("salt".getBytes());
        deriver.setKeyLength(256);
        // derive() must run after the password, salt and key length are set, because getDerivedKey
        // then supplies the secondary key used for level 1.
        deriver.derive();
        settings.secondaryKey = deriver.getDerivedKey();
        String path = dir.resolve("p.bin").toString();
        ProtectedFileIO.writeFileBytesDefault(settings, "secret".getBytes(), path, 1);
        byte[] raw = Files.readAllBytes(Path.of(path));
        assertTrue(ProtectedFileIO.isProtectedFile(path));
        // The 6 plaintext bytes become a 40-byte file, so the stored bytes are not the plaintext.
        assertEquals(8 + 16 + 16, raw.length);
        assertEquals("secret", new String(ProtectedFileIO.readFileBytes(settings, path, 1)));
        // unprotectBytes on the raw file contents gives the same result as readFileBytes on the
        // path.
        assertEquals("secret", new String(ProtectedFileIO.unprotectBytes(settings, raw, 1)));
        Exception e = assertThrows(ProtectionException.class, () -> ProtectedFileIO.readFileBytesFromContext(new MemoryContext(null), path, 2));
        assertEquals("Cannot read protected file in public mode", e.getMessage());
    }
}
