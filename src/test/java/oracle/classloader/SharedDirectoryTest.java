/*
 * Tests the code-source factory and the directory code source it builds. The factory's result type
 * follows the file kind: directory, jar or missing file. A directory source is checked for
 * resource bytes, streams, existence, lengths, files, sorted listings, its manifest and the
 * extension declaration it registers. The last test covers RecoverableByteBuffer reading a stream
 * of unknown size and failing on a stream shorter than the size given.
 */
package oracle.classloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SharedDirectoryTest
{
  @TempDir
  Path tmp;

  /**
   * Fills with i * 7 cast to byte, wrapping past 127, so a wrong offset or truncation shows up in
   * an array comparison.
   */
  private static byte[] bytes(int length)
  {
    byte[] b = new byte[length];
    for (int i = 0; i < length; i++)
      b[i] = (byte) (i * 7);
    return b;
  }

  @Test
  void factoryPicksSourceByFileKind() throws Exception
  {
    File dir = Files.createDirectory(tmp.resolve("classes")).toFile();
    File jar = tmp.resolve("lib.jar").toFile();
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
    {
      out.putNextEntry(new ZipEntry("x.txt"));
      out.write(1);
    }
    File missing = tmp.resolve("missing.jar").toFile();

    assertTrue(SharedCodeSourceFactory.create(dir.toURI().toURL(), dir) instanceof SharedDirectory);
    assertTrue(SharedCodeSourceFactory.create(jar.toURI().toURL(), jar) instanceof SharedJar);
    // A missing file yields null, with or without a File argument.
    assertNull(SharedCodeSourceFactory.create(missing.toURI().toURL(), missing));
    assertNull(SharedCodeSourceFactory.create(missing.toURI().toURL(), null));
  }

  @Test
  void servesBytesManifestAndListing() throws Exception
  {
    Path root = Files.createDirectory(tmp.resolve("dir"));
    byte[] classBytes = bytes(5000);
    Files.createDirectories(root.resolve("a/b"));
    Files.write(root.resolve("a/b/C.class"), classBytes);
    Files.write(root.resolve("a/r.txt"), "hi".getBytes("UTF-8"));
    Files.createDirectories(root.resolve("META-INF"));
    Files.write(root.resolve("META-INF/MANIFEST.MF"),
                "Manifest-Version: 1.0\nExtension-Name: dir.ext\n".getBytes("UTF-8"));
    File dir = root.toFile();

    // The directory holds a nested class file, a text file and a manifest, so every listing call
    // has both files and directories to report.
    SharedCodeSource source = SharedCodeSourceFactory.create(dir.toURI().toURL(), dir);

    // A small buffer passed back in grows to take the larger resource.
    RecoverableByteBuffer buffer = source.getResourceBytes("a/r.txt", null);
    assertEquals(2, buffer.getBytesUsed());
    buffer = source.getResourceBytes("a/b/C.class", buffer);
    assertEquals(classBytes.length, buffer.getBytesUsed());
    assertArrayEquals(classBytes, Arrays.copyOf(buffer.getArray(), buffer.getBytesUsed()));
    // A missing resource returns null rather than a buffer, even when one is passed in.
    assertNull(source.getResourceBytes("a/Missing.class", buffer));

    try (InputStream in = source.getStream("a/r.txt"))
    {
      assertEquals("hi", new String(in.readAllBytes(), "UTF-8"));
    }
    // A directory path ending in a slash counts as a resource.
    assertTrue(source.containsResource("a/b/"));
    assertFalse(source.containsResource("a/x.txt"));
    // A missing resource has length -1, not 0.
    assertEquals(-1L, source.getLength("a/x.txt"));
    assertEquals(new File(dir, "a/r.txt"), source.getFile("a/r.txt"));

    // The listing is cached per open, with or without the directories as asked.
    assertEquals(Arrays.asList("META-INF/", "META-INF/MANIFEST.MF", "a/", "a/b/", "a/b/C.class",
                               "a/r.txt"),
                 Arrays.asList(source.list()));
    // The file-only listing drops the entries that end in a slash.
    assertEquals(Arrays.asList("META-INF/MANIFEST.MF", "a/b/C.class", "a/r.txt"),
                 Arrays.asList(source.listFilePaths()));
    // Package paths have no trailing slash, unlike the directory entries in list.
    assertTrue(Arrays.asList(source.listPackagePaths()).contains("a/b"));

    assertEquals("dir.ext", source.getManifest().getMainAttributes().getValue("Extension-Name"));
    // The manifest's Extension-Name makes the source register a declaration that find returns.
    assertSame(source.getExtensionDeclaration(), ExtensionDeclaration.find("dir.ext")[0]);
  }

  @Test
  void bufferReadsUnknownSizeAndRejectsShortStream() throws Exception
  {
    byte[] data = bytes(10000);
    // A size of -1 means unknown, so the buffer grows until the stream ends; here 10000 bytes are
    // read.
    RecoverableByteBuffer buffer = new RecoverableByteBuffer(-1);
    buffer.read(null, 0, new ByteArrayInputStream(data), -1);
    assertArrayEquals(data, Arrays.copyOf(buffer.getArray(), buffer.getBytesUsed()));

    // Asking for 10001 bytes from a 10000-byte stream fails with EOFException instead of returning
    // a short buffer.
    assertThrows(EOFException.class,
                 () -> buffer.read(null, 0, new ByteArrayInputStream(data), data.length + 1));
  }
}
