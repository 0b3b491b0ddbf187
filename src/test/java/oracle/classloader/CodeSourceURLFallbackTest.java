/*
 * Installs a URL stream handler factory that returns null for every protocol before any loader is
 * made. It then checks that resources from a jar and from a directory still resolve as jar and
 * file URLs and read back their content.
 */
package oracle.classloader;

import static oracle.classloader.TestJars.jar;
import static oracle.classloader.TestJars.loader;
import static oracle.classloader.TestJars.origin;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Where another URL handler factory is installed first, resource URLs are plain jar and file URLs. */
class CodeSourceURLFallbackTest
{
  @TempDir
  Path tmp;

  @Test
  void jarAndDirectoryResourcesStillRead() throws Exception
  {
    // URL accepts a factory only once per JVM and throws an Error on a second call; returning null
    // leaves each protocol to the built-in handlers.
    URL.setURLStreamHandlerFactory(protocol -> null);
    Path dir = Files.createDirectories(tmp.resolve("dir/d"));
    Files.writeString(dir.resolve("d.txt"), "in dir");
    PolicyClassLoader loader = loader("fallback", ConfigurationPolicy.MAIN);
    loader.addCodeSource(jar(tmp.resolve("j.jar"), null, "j/j.txt", "in jar"), origin(false));
    // The code source is the parent of d, so the resource path d/d.txt resolves beneath it.
    loader.addCodeSource(dir.getParent().toFile(), origin(false));

    String[][] cases = { { "j/j.txt", "jar", "in jar" }, { "d/d.txt", "file", "in dir" } };
    for (String[] c : cases)
    {
      URL url = loader.getResource(c[0]);
      assertEquals(c[1], url.getProtocol());
      try (InputStream in = url.openStream())
      {
        assertEquals(c[2], new String(in.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
  }
}
