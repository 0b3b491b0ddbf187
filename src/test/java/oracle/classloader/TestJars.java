/*
 * Builds jars and loaders for the code-source tests. jar writes a manifest from header lines and
 * then the entries, compiling an empty public class for each class-file entry and writing text for
 * the rest. loader makes a parentless standard-search loader, and origin picks whether a code
 * source's manifest Class-Path is followed.
 */
package oracle.classloader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import oracle.classloader.util.VersionNumber;

/** Jars and loaders for the code-source tests. */
final class TestJars
{
  private TestJars()
  {
  }

  /**
   * Writes a jar with the manifest lines (null for none) and the entries: a name ending in
   * ".class" gets an empty public class of that name compiled, any other name its text.
   */
  static File jar(Path file, String manifest, String... entries) throws Exception
  {
    Files.createDirectories(file.getParent());
    Manifest m = new Manifest();
    // With no header lines the manifest stays empty.
    if (manifest != null)
      m.read(new ByteArrayInputStream(("Manifest-Version: 1.0\n" + manifest + "\n").getBytes(StandardCharsets.UTF_8)));
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file), m))
    {
      // Entries come in name and text pairs; a class-file entry still takes two slots, but its
      // text is ignored.
      for (int i = 0; i < entries.length; i += 2)
      {
        out.putNextEntry(new JarEntry(entries[i]));
        out.write(entries[i].endsWith(".class") ? compile(file.getParent(), entries[i])
                                                : entries[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return file.toFile();
  }

  private static byte[] compile(Path dir, String path) throws Exception
  {
    // Cutting the six characters of ".class" gives e.g. p/q/C from p/q/C.class; the name must
    // contain a slash, since without one substring(0, -1) throws.
    String name = path.substring(0, path.length() - 6);
    int slash = name.lastIndexOf('/');
    Path src = Files.createDirectories(dir.resolve("src")).resolve(name.substring(slash + 1) + ".java");
    Files.writeString(src, "package " + name.substring(0, slash).replace('/', '.') + "; public class "
                           + name.substring(slash + 1) + " {}");
    Path out = dir.resolve("out");
    // Sources go to dir/src and classes to dir/out, so the bytes are read back from out under the
    // entry's own path.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.toString(),
                                                             src.toString()));
    return Files.readAllBytes(out.resolve(path));
  }

  static PolicyClassLoader loader(String name, ConfigurationPolicy policy)
  {
    return new PolicyClassLoader(name, VersionNumber.ZERO, null,
                                 new ConfigurationOrigin(ConfigurationType.MAIN_CODE_SOURCE_ELEMENT, "test"),
                                 policy, SearchSequence.STANDARD, ProtectionPolicy.MAIN_PERMISSIONS);
  }

  /** An origin whose code sources have their manifest Class-Path followed, or not. */
  static ConfigurationOrigin origin(boolean manifest)
  {
    // The boolean only switches the configuration type; the origin's text stays "test".
    return new ConfigurationOrigin(manifest ? ConfigurationType.MAIN_CODE_SOURCE_ELEMENT
                                            : ConfigurationType.MAIN_CODE_SOURCE_ELEMENT_NO_MANIFEST, "test");
  }
}
