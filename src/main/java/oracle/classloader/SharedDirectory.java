package oracle.classloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.Manifest;

/**
 * SharedDirectory makes it possible to load resources from the files under a directory; the path
 * of a resource is the file's path relative to that directory, with '/' separators.
 */
public class SharedDirectory extends SharedCodeSource {
  private static final String MANIFEST_PATH = "META-INF/MANIFEST.MF";

  File directory;
  Manifest manifest;

  protected SharedDirectory(File existingCanonicalDirectory, URL url) {
    // The size File.length reports for a directory depends on the platform.
    super(url, existingCanonicalDirectory.lastModified(), existingCanonicalDirectory.length());
    this.directory = existingCanonicalDirectory;
  }

  private File getResourceFile(String resourceName) {
    return new File(directory, resourceName);
  }

  protected void doOpen() throws IOException {
    // Opening fails if the directory has been removed or replaced by a file since it was created.
    if (!directory.isDirectory()) {
      throw new FileNotFoundException(directory + " is not a directory.");
    }
  }

  protected long doGetLastModifiedTime() throws IOException {
    return directory.lastModified();
  }

  protected long doGetSize() throws IOException {
    return directory.length();
  }

  /**
   * The manifest is read once from META-INF/MANIFEST.MF and cached until doClose clears it.
   */
  protected Manifest doGetManifest() throws IOException {
    if (manifest == null) {
      // If there is no manifest file, the field stays null and the file is looked for again on
      // each call.
      File file = getResourceFile(MANIFEST_PATH);

      if (file.isFile()) {
        InputStream input = new FileInputStream(file);

        try {
          manifest = new Manifest(input);
        } finally {
          input.close();
        }
      }
    }

    return manifest;
  }

  protected RecoverableByteBuffer doGetResourceBytes(int currentMaintenanceTick, String resourceName,
      RecoverableByteBuffer bytes) throws IOException {
    File file = getResourceFile(resourceName);

    if (file.isFile()) {
      int size = (int) file.length();

      // A buffer passed in is reused and filled again; otherwise a new one is sized to the file.
      if (bytes == null) {
        bytes = new RecoverableByteBuffer(size);
      }

      InputStream input = new FileInputStream(file);

      try {
        bytes.read(this, currentMaintenanceTick, input, size);
        // Files are never signed; this also clears the certificates of a reused buffer.
        bytes.setCertificates(null);
      } finally {
        input.close();
      }

      return bytes;
    }

    // Directories and missing files both give null here, although doContainsResource reports a
    // directory as present.
    return null;
  }

  protected boolean doContainsResource(String resourceName) throws IOException {
    return getResourceFile(resourceName).exists();
  }

  protected URL doGetResource(String resourceName) {
    // exists is true for directories as well, so a subdirectory also gets a URL.
    if (getResourceFile(resourceName).exists()) {
      return SharedCodeSourceURL.create(getLocation(), resourceName);
    } else {
      return null;
    }
  }

  protected long doGetLastModifiedTime(String resourceName) throws IOException {
    // File.lastModified gives 0L for a missing file, as the jar does for a missing entry.
    return getResourceFile(resourceName).lastModified();
  }

  protected InputStream doGetStream(String resourceName) throws IOException {
    File file = getResourceFile(resourceName);

    if (file.isFile()) {
      return new FileInputStream(file);
    }

    throw new FileNotFoundException(resourceName + " not found in " + getLocation());
  }

  protected long doGetLength(String resourceName) {
    File file = getResourceFile(resourceName);

    // The results are the size for a file, 0 for an existing directory and -1 when the path is
    // missing.
    if (file.isFile()) {
      return file.length();
    } else if (file.exists()) {
      return 0L;
    } else {
      return -1L;
    }
  }

  protected File doGetFile(String resourceName) {
    // A null name maps to the directory itself; a resource is its own file.
    if (resourceName == null) {
      return directory;
    }

    File file = getResourceFile(resourceName);

    return file.exists() ? file : null;
  }

  protected void doClose() throws IOException {
    // Clearing the cache makes the next doGetManifest read the file again.
    manifest = null;
  }

  /**
   * The digest covers the relative path and the bytes of every file, in sorted path order.
   */
  protected void doUpdateDigest(MessageDigest digest) throws IOException {
    ArrayList paths = new ArrayList();

    // Sorted, file-only paths make the digest independent of the order dir.list returns names, so
    // unchanged content always gives the same digest.
    addPaths(paths, false);

    byte[] buffer = new byte[4096];

    for (int i = 0; i < paths.size(); i++) {
      String path = (String) paths.get(i);

      // The path is hashed as well, so renaming a file changes the digest even when no bytes
      // change.
      digest.update(path.getBytes("UTF-8"));

      FileInputStream input = new FileInputStream(getResourceFile(path));

      try {
        while (true) {
          int bytesRead = input.read(buffer);

          // read returns -1 at end of stream; 0 cannot occur because the buffer is never empty.
          if (bytesRead <= 0) {
            break;
          }

          digest.update(buffer, 0, bytesRead);
        }
      } finally {
        input.close();
      }
    }
  }

  /**
   * Adds the files under the directory in sorted order, each directory ("a/b/") before its
   * contents when wanted; returns whether directories were added.
   */
  protected boolean addPaths(ArrayList paths, boolean includeDirectoryPaths) {
    addPaths(paths, directory, "", includeDirectoryPaths, new HashSet());

    return includeDirectoryPaths;
  }

  /**
   * A directory already on the way down (a link back to an ancestor) is not entered again, so a
   * loop of links ends.
   */
  private static void addPaths(ArrayList paths, File dir, String prefix, boolean includeDirectoryPaths,
                               Set ancestors) {
    String[] names = dir.list();
    String canonical = canonicalPath(dir);

    // A directory that cannot be listed is skipped silently, along with everything under it.
    if (names == null || !ancestors.add(canonical)) {
      return;
    }

    // String order is used, so upper-case names sort before lower-case ones.
    Arrays.sort(names);

    for (int i = 0; i < names.length; i++) {
      File file = new File(dir, names[i]);

      if (file.isDirectory()) {
        // Example: directory "b" reached under prefix "a/" gives "a/b/", and its files become
        // "a/b/x".
        String path = prefix + names[i] + "/";

        if (includeDirectoryPaths) {
          paths.add(path);
        }

        addPaths(paths, file, path, includeDirectoryPaths, ancestors);
      } else {
        paths.add(prefix + names[i]);
      }
    }
    // Removing the path on the way back up lets the same directory, reached by two links that are
    // not ancestors of each other, be walked twice.
    ancestors.remove(canonical);
  }

  private static String canonicalPath(File file) {
    try {
      return file.getCanonicalPath();
    } catch (IOException e) {
      // If canonicalization fails, the absolute path is used, and a link back to that directory
      // may not be recognised as a loop.
      return file.getAbsolutePath();
    }
  }
}
