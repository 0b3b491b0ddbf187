/*
 * Checks the file equality level each ConfigurationPolicy returns when a jar is offered where an
 * open SharedJar already exists. It also checks whether that SharedJar may stand in for the jar at
 * that level. Three jars share the file name x.jar in separate directories: two have equal content
 * and the third differs.
 */
package oracle.classloader;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationPolicyTest
{
  @TempDir
  Path tmp;

  /**
   * Every jar is named x.jar in its own directory, so policies that match by file name see the
   * same name for all three.
   */
  private File jar(String dir, String content) throws Exception
  {
    File file = new File(Files.createDirectories(tmp.resolve(dir)).toFile(), "x.jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file)))
    {
      out.putNextEntry(new ZipEntry("p/R.txt"));
      out.write(content.getBytes("UTF-8"));
    }
    return file;
  }

  private static int level(ConfigurationPolicy policy, File file, SharedCodeSource existing)
  {
    return policy.getFileEqualityPolicyFor(file, existing, null);
  }

  @Test
  void fileEqualityLevelsDecideSubstitution() throws Exception
  {
    File original = jar("a", "same");
    File copy = jar("b", "same");
    File other = jar("c", "different content");
    SharedJar existing = new SharedJar(original, original.toURI().toURL());
    existing.getManifest(); // opens the jar, as a subscribed code source is

    // Full-path matching never substitutes: SharedCodeSourceSet denies levels 1 and 5 itself.
    int main = level(ConfigurationPolicy.MAIN, copy, existing);
    assertTrue(main == 1 || main == 5);
    // The JRE boot policy matches by full path as well, so its level is one of the same two.
    int boot = level(ConfigurationPolicy.JRE_BOOT, copy, existing);
    assertTrue(boot == 1 || boot == 5);

    // File-name matching takes any jar of that name.
    assertTrue(existing.canSubstituteFor(level(ConfigurationPolicy.MAIN_MATCH_FILE_NAMES, other, existing),
                                         other, null));

    // Shared and API loaders substitute only an equal copy.
    int shared = level(ConfigurationPolicy.SHARED_BOOT_PUBLIC, copy, existing);
    // A shared loader's level lets the open jar stand in for a byte-equal copy but not for a jar
    // whose content differs.
    assertTrue(existing.canSubstituteFor(shared, copy, null));
    assertFalse(existing.canSubstituteFor(shared, other, null));
    assertFalse(existing.canSubstituteFor(level(ConfigurationPolicy.API, other, existing), other, null));
  }
}
