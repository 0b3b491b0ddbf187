package oracle.classloader.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import oracle.classloader.ConfigurationOrigin;

/**
 * Static helpers for the canonical form of files and their URLs.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * Makes the path absolute and removes its "." and ".." segments, but leaves symbolic links
     * unresolved, so a linked jar keeps the name it was reached by.
     */
    public static File canonicalizeFileExceptForLinks(File file) {
        // Only the text of the path is changed, so "/opt/lib/../app.jar" becomes "/opt/app.jar"
        // even if "lib" is a link to somewhere else. A relative path is resolved against the
        // working directory.
        return file.toPath().toAbsolutePath().normalize().toFile();
    }

    /**
     * @return the canonical file, or the absolute file when the canonical one cannot be found
     */
    public static File getCanonicalFile(File file) {
        try {
            // This reads the file system and resolves links, so it can fail.
            return file.getCanonicalFile();
        } catch (IOException e) {
            // The absolute file keeps any "." and ".." segments and links.
            return file.getAbsoluteFile();
        }
    }

    /**
     * @param origin the configuration that named the file, given in the error
     * @return the canonical file
     * @throws IOException if the canonical file cannot be found
     */
    public static File getCanonicalFile(File file, ConfigurationOrigin origin) throws IOException {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            // The first failure is kept as the cause.
            throw new IOException("Cannot get canonical path of " + file.getPath() + " (from " + origin + ")", e);
        }
    }

    /**
     * @return the file URL, with unsafe characters of the path escaped; a directory gives a URL
     * ending in '/'
     */
    public static URL toURL(File file) throws MalformedURLException {
        // A directory "/opt/my lib" that exists gives "file:/opt/my%20lib/".
        return file.toURI().toURL();
    }
}
