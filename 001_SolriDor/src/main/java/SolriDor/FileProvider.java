/*
 * Opens local files by their absolute path. Reads use only the path. Writes overwrite the file
 * unless mode is exactly "fw+", which appends.
 */
package SolriDor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Opens files for the context: "r" reads, "fw" overwrites, "fw+" appends. */
public class FileProvider {
    public InputStream open(String path, String mode, boolean create) throws IOException {
        return new FileInputStream(StringUtils.getAbsolutePath(path));
    }

    public OutputStream openWrite(String path, String mode, boolean create) throws IOException {
        String file = StringUtils.getAbsolutePath(path);
        // Without create, a missing file throws FileNotFoundException instead of being created.
        // The "fw+" check is case-sensitive.
        if (!create && !StringUtils.pathExists(file))
            throw new FileNotFoundException(file);
        return new FileOutputStream(file, "fw+".equals(mode));
    }
}
