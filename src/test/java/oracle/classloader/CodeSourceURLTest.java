/*
 * Installs the code-source URL handling, then adds a jar and a directory that both hold
 * r/data.txt, and checks every URL getResources returns. Each URL must carry the
 * SharedCodeSourceURL protocol and reopen from its text alone, and report a content length equal
 * to the bytes read. Its last-modified time must be the jar entry's time or the file's time. URLs
 * come in the order the code sources were added, and getResource returns the first.
 */
package oracle.classloader;

import static oracle.classloader.TestJars.jar;
import static oracle.classloader.TestJars.loader;
import static oracle.classloader.TestJars.origin;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;

import oracle.classloader.util.ClassLoadEnvironment;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Resource URLs of a loader, through the code-source handler that the launcher installs. */
class CodeSourceURLTest
{
  @TempDir
  Path tmp;

  @Test
  void resourceURLsReadBytesLengthAndTime() throws Exception
  {
    // Runs before any resource URL is made, since new URL(url.toString()) below resolves the
    // custom protocol only through the installed factory.
    ClassLoadEnvironment.initURLHandling();
    File jar = jar(tmp.resolve("r.jar"), null, "r/data.txt", "from the jar");
    Path dir = Files.createDirectories(tmp.resolve("dir/r"));
    File file = Files.writeString(dir.resolve("data.txt"), "from the directory, longer").toFile();
    PolicyClassLoader loader = loader("urls", ConfigurationPolicy.MAIN);
    loader.addCodeSource(jar, origin(false));
    loader.addCodeSource(dir.getParent().toFile(), origin(false));

    long jarTime;
    // The jar entry's stored time is read through JarFile, since a resource inside a jar reports
    // that time rather than the jar file's time.
    try (JarFile jarFile = new JarFile(jar))
    {
      jarTime = jarFile.getEntry("r/data.txt").getTime();
    }

    List<String> read = new ArrayList<String>();
    for (URL url : Collections.list(loader.getResources("r/data.txt")))
    {
      assertEquals(SharedCodeSourceURL.PROTOCOL, url.getProtocol());
      // The URL's text opens the same resource through the installed factory.
      URLConnection connection = new URL(url.toString()).openConnection();
      try (InputStream in = connection.getInputStream())
      {
        byte[] bytes = in.readAllBytes();
        // The two contents differ in length, so a length reported from the wrong code source fails
        // here.
        assertEquals(bytes.length, connection.getContentLength());
        read.add(new String(bytes, StandardCharsets.UTF_8));
      }
      // ".jar!" in the path marks the resource that lies inside the jar.
      assertEquals(url.getPath().contains(".jar!") ? jarTime : file.lastModified(), connection.getLastModified());
    }
    assertEquals(List.of("from the jar", "from the directory, longer"), read);
    // The URLs are rebuilt by each call, so this compares them by equals(), not identity.
    assertEquals(loader.getResources("r/data.txt").nextElement(), loader.getResource("r/data.txt"));
  }
}
