/*
 * Reads whole files into memory and tests by path whether a regular file exists.
 */
package cfca.sadk.system;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * 文件读取
 */
public final class FileHelper {

    private FileHelper() {
    }

    public static byte[] read(String filePath) throws IOException {
        return Files.readAllBytes(new File(filePath).toPath());
    }

    public static boolean isFileExist(String filePath) {
        // Returns false for null and for paths that name a directory or do not exist.
        return filePath != null && new File(filePath).isFile();
    }
}
