/*
 * Wraps one jar file on disk as a shared code source: doOpen opens a JarFile, and the resource,
 * stream, length, timestamp and manifest methods all read from that open jar until doClose
 * releases it. These methods therefore rely on doOpen having run, and not doClose since. The
 * constructor passes the file's timestamp and length to the superclass as of construction.
 * canSubstituteFor decides whether another file may stand in for this one through stepped checks:
 * length, manifest, entry count, then a per-entry or byte-for-byte comparison chosen by mode.
 */
package oracle.classloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oracle.classloader.util.ClassLoadLogger;

/**
 * SharedJar makes it possible to load resources from JarFiles.
 *
 */
public class SharedJar extends SharedCodeSource {
  /**
   * file is the canonical file given at construction; jar is set by doOpen and nulled by doClose;
   * manifest is filled lazily by doGetManifest.
   */
  File file;
  JarFile jar;
  Manifest manifest;

  protected SharedJar(File existingCanonicalFile, URL url) {
    super(url, existingCanonicalFile.lastModified(), existingCanonicalFile.length());
    this.file = existingCanonicalFile;
  }

  /**
   * Mode 0 accepts without touching the file. Otherwise the file needs equal length, equal
   * manifests (or both absent) and an equal entry count; then mode 3 also checks each entry, mode
   * 4 compares raw bytes, and any other mode accepts. This reads this.jar, so the source must be
   * open. Any exception is logged and gives false.
   */
  public boolean canSubstituteFor(int equalityMode, File file, PolicyClassLoader subscriber) {
    // 0: no comparison needed, 3: compare zip entries, 4: compare bytes
    if (equalityMode == 0) {
      return true;
    }

    boolean result = false;

    // The cheap length test rejects a mismatched file before it is opened as a jar.
    if (file.isFile() && this.file.length() == file.length()) {
      JarFile jar = null;

      try {
        jar = new JarFile(file);

        Manifest myManifest = getManifest();
        Manifest theirManifest = jar.getManifest();

        if (((myManifest == null) && (theirManifest == null)) || myManifest.equals(theirManifest)) {
          if (this.jar.size() == jar.size()) {
            if (equalityMode == 3) {
              result = entriesEqual(this.jar, jar);
            } else if (equalityMode == 4) {
              result = bitwiseEqual(this.file, file);
            } else {
              result = true;
            }
          }
        }
      } catch (Throwable t) {
        ClassLoadLogger.log(Level.CONFIG, "comparison.error", t, this, file);
      }

      // Only the temporary jar opened for the comparison is closed here, whatever the outcome;
      // this source's own jar stays open.
      if (jar != null) {
        try {
          jar.close();
        } catch (IOException e) {
          ClassLoadLogger.log(Level.CONFIG, "comparison.error", e, this, file);
        }
      }
    }

    return result;
  }

  /**
   * Walks both entry lists in step, so entries must also appear in the same order; the same
   * entries in a different order count as different. Equal entry counts were checked by the caller
   * before this runs.
   */
  private static boolean entriesEqual(ZipFile left, ZipFile right) {
    boolean result = true;

    try {
      Enumeration enumL = left.entries();
      Enumeration enumR = right.entries();

      while (enumL.hasMoreElements()) {
        ZipEntry el = (ZipEntry) enumL.nextElement();
        ZipEntry er = (ZipEntry) enumR.nextElement();

        if (el.getName().equals(er.getName())) {
          if (el.getSize() == er.getSize()) {
            if (el.getCrc() != er.getCrc()) {
              result = false;
              break;
            }
          } else {
            result = false;
            break;
          }
        } else {
          result = false;
          break;
        }
      }
    } catch (Throwable t) {
      result = false;
    }

    return result;
  }

  /**
   * Reads both files in 4096-byte blocks. Each pair of reads must return the same count and the
   * same bytes, and result becomes true only when both files end on the same step. Any read error
   * leaves it false.
   */
  private static boolean bitwiseEqual(File _left, File _right) {
    boolean result = false;
    FileInputStream left = null;
    FileInputStream right = null;
    byte[] leftBytes = new byte[4096];
    byte[] rightBytes = new byte[4096];

    try {
      left = new FileInputStream(_left);
      right = new FileInputStream(_right);

      while (true) {
        int leftRead = left.read(leftBytes);

        if (leftRead <= 0) {
          // Equal only if both streams end together
          result = right.read(rightBytes) <= 0;
          break;
        }

        int rightRead = right.read(rightBytes);

        if (leftRead != rightRead) {
          break;
        }

        boolean differ = false;

        for (int i = 0; i < leftRead; i++) {
          if (leftBytes[i] != rightBytes[i]) {
            differ = true;
            break;
          }
        }

        if (differ) {
          break;
        }
      }
    } catch (Throwable t) {
    }

    try {
      if (left != null) {
        left.close();
      }

      if (right != null) {
        right.close();
      }
    } catch (Throwable t) {
    }

    return result;
  }

  /**
   * The existence check gives a FileNotFoundException that names the file.
   */
  protected void doOpen() throws IOException {
    if (!file.exists()) {
      throw new FileNotFoundException(file + " does not exist.");
    }

    jar = new JarFile(file);
  }

  protected long doGetLastModifiedTime() throws IOException {
    return file.lastModified();
  }

  protected long doGetSize() throws IOException {
    return file.length();
  }

  /**
   * The manifest is cached after the first read. A jar with no manifest caches null, so that jar
   * is queried again on every call.
   */
  protected Manifest doGetManifest() throws IOException {
    if (manifest == null) {
      manifest = jar.getManifest();

      //
      // If the Manifest is not null, and contains per-entry information
      // (signing information presumably), read the first entry of the
      // JarFile to "pre-load" the Jar verifier.
      //
      if ((manifest != null) && (!manifest.getEntries().isEmpty())) {
        try {
          // Opening and closing the first entry's stream is the pre-load. A failure is only
          // logged, and the manifest is still returned.
          JarEntry entry = jar.entries().nextElement();

          jar.getInputStream(entry).close();
        } catch (Throwable t) {
          ClassLoadLogger.log(Level.CONFIG, "Jar verifier pre-load: " + t);
        }
      }
    }

    return manifest;
  }

  /**
   * Returns null when the entry is missing. Otherwise it fills the buffer the caller passed in, or
   * one sized to the entry's size.
   */
  protected RecoverableByteBuffer doGetResourceBytes(int currentMaintenanceTick, String resourceName,
      RecoverableByteBuffer bytes) throws IOException {
    JarEntry entry = jar.getJarEntry(resourceName);

    if (entry != null) {
      int size = (int) entry.getSize();

      if (bytes == null) {
        bytes = new RecoverableByteBuffer(size);
      }

      InputStream input = null;

      try {
        input = jar.getInputStream(entry);
        bytes.read(this, currentMaintenanceTick, input, size);
        // Certificates are read after the bytes because JarEntry.getCertificates returns null
        // until the entry's data has been fully read.
        bytes.setCertificates(entry.getCertificates());
      } finally {
        if (input != null) {
          input.close();
        }
      }

      return bytes;
    }

    return null;
  }

  protected boolean doContainsResource(String resourceName) throws IOException {
    return (jar.getJarEntry(resourceName) != null);
  }

  protected URL doGetResource(String resourceName) {
    JarEntry entry = jar.getJarEntry(resourceName);

    if (entry != null) {
      // The URL is built from this source's location plus the entry name, not by the jar itself.
      return SharedCodeSourceURL.create(getLocation(), resourceName);
    } else {
      return null;
    }
  }

  protected long doGetLastModifiedTime(String resourceName) throws IOException {
    JarEntry entry = jar.getJarEntry(resourceName);

    if (entry != null) {
      return entry.getTime();
    }

    return 0L;
  }

  /**
   * The caller owns the returned stream and must close it. A missing entry throws here, where the
   * other lookups return null, 0 or -1.
   */
  protected InputStream doGetStream(String resourceName) throws IOException {
    JarEntry entry = jar.getJarEntry(resourceName);

    if (entry != null) {
      return jar.getInputStream(entry);
    }

    throw new FileNotFoundException(resourceName + " not found in " + getLocation());
  }

  protected long doGetLength(String resourceName) {
    JarEntry entry = jar.getJarEntry(resourceName);

    if (entry != null) {
      return entry.getSize();
    } else {
      return -1L;
    }
  }

  /**
   * Only a null name maps to the jar file itself; entries inside the jar have no File of their
   * own.
   */
  protected File doGetFile(String resourceName) {
    if (resourceName == null) {
      return file;
    } else {
      return null;
    }
  }

  protected void doClose() throws IOException {
    if (jar != null) {
      // The fields are cleared before close is called, so they are already reset even if close
      // throws. Dropping the cached manifest makes a later reopen read it again.
      JarFile theJar = jar;

      jar = null;
      manifest = null;
      theJar.close();
    }
  }

  /**
   * Hashes the raw bytes of the whole file on disk, not the decoded entries.
   */
  protected void doUpdateDigest(MessageDigest digest) throws IOException {
    FileInputStream input = null;

    try {
      byte[] buffer = new byte[4096];

      input = new FileInputStream(file);

      int bytesRead = 0;

      while (true) {
        bytesRead = input.read(buffer);

        if (bytesRead <= 0) {
          break;
        }

        digest.update(buffer, 0, bytesRead);
      }
    } finally {
      if (input != null) {
        input.close();
      }
    }
  }

  /**
   * Always returns true. Directory entries are added only when includeDirectoryPaths is set.
   */
  protected boolean addPaths(ArrayList paths, boolean includeDirectoryPaths) {
    for (Enumeration e = jar.entries(); e.hasMoreElements();) {
      JarEntry entry = (JarEntry) e.nextElement();
      String name = entry.getName();

      if (includeDirectoryPaths) {
        paths.add(name);
      } else {
        if (!entry.isDirectory()) {
          paths.add(name);
        }
      }
    }

    return true;
  }

  protected void doAddMetaInfPaths(List paths) {
    for (Enumeration e = jar.entries(); e.hasMoreElements();) {
      JarEntry entry = (JarEntry) e.nextElement();
      String name = entry.getName();

      // The prefix test is case-sensitive, and directory entries are skipped.
      if ((!entry.isDirectory()) && name.startsWith("META-INF/")) {
        paths.add(name);
      }
    }
  }
}
