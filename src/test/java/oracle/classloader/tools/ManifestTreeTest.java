/*
 * Builds a small graph of jar files in a temporary directory and checks the indented text
 * ManifestTree.format produces for it. The jar helper writes either a plain zip without a manifest
 * or a jar whose manifest Class-Path lists the given names. The test links a to b and c, links b
 * to a missing d and back to a, and passes a and the manifest-less jar as the roots.
 */
package oracle.classloader.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ManifestTreeTest {

  @TempDir
  Path dir;

  /**
   * A null classPath gives a zip holding only readme.txt and no manifest. An empty string still
   * writes a manifest, with an empty Class-Path.
   */
  private File jar(String name, String classPath) throws IOException {
    File file = dir.resolve(name).toFile();
    if (classPath == null) {
      ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
      zip.putNextEntry(new ZipEntry("readme.txt"));
      zip.close();
    } else {
      Manifest manifest = new Manifest();
      // Manifest writes its main attributes only when Manifest-Version is set, so Class-Path would
      // be lost without this line.
      manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
      manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
      new JarOutputStream(new FileOutputStream(file), manifest).close();
    }
    return file;
  }

  @Test
  void treeShowsEachJarOnceUnderItsReferrer() throws IOException {
    File a = jar("a.jar", "b.jar c.jar");
    jar("b.jar", "d.jar a.jar");
    jar("c.jar", "");
    File plain = jar("plain.jar", null);

    String tree = new ManifestTree().format(new File[] { a, plain }, Integer.MAX_VALUE);

    String eol = ManifestFormatter.EOL;
    String base = dir.toAbsolutePath().normalize().toString() + File.separator;
    // Roots print as absolute normalized paths, and children print by their Class-Path names, four
    // spaces deeper per level. The back reference from b to a is not printed again, d is marked
    // Not Found and the plain zip is marked No Manifest.
    assertEquals(base + "a.jar" + eol
                 + "    b.jar" + eol
                 + "        d.jar (Not Found)" + eol
                 + "    c.jar" + eol
                 + base + "plain.jar (No Manifest)" + eol, tree);
  }
}
