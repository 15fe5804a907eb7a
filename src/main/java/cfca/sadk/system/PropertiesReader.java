/*
 * Loads a key=value configuration file into a Properties object.
 */
package cfca.sadk.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 配置文件(key=value)读取
 */
public final class PropertiesReader {

    private PropertiesReader() {
    }

    public static Properties loadPropertiesFile(File file) throws IOException {
        Properties properties = new Properties();
        // try-with-resources closes the stream even when loading fails; load(InputStream) reads
        // the bytes as ISO 8859-1.
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }
}
