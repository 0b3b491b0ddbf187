package oracle.classloader;

import static oracle.classloader.TestJars.jar;
import static oracle.classloader.TestJars.loader;
import static oracle.classloader.TestJars.origin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import oracle.classloader.util.ClassLoadEnvironment;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodeSourceSharingTest
{
  @TempDir
  Path tmp;

  /**
   * The stream is closed after each read.
   */
  private static String read(SharedCodeSource source, String path) throws Exception
  {
    try (InputStream in = source.getStream(path))
    {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  void idleOrphanedAndChangedSourcesCloseAndReopen() throws Exception
  {
    File file = jar(tmp.resolve("s.jar"), null, "r.txt", "one");
    PolicyClassLoader first = loader("first", ConfigurationPolicy.MAIN);
    SharedCodeSource source = first.addCodeSource(file, origin(false));
    assertEquals("one", read(source, "r.txt"));
    // A read opens the code source.
    assertEquals(SharedCodeSource.OPENED, source.getState());

    // Idle for the configured ticks: closed, and reopened by the next read.
    SharedCodeSourceSet.doPeriodicMaintenance(source.getLastReadTick()
                                              + ClassLoadEnvironment.getDefaultMinimumCodeSourceIdleTicks());
    // The tick is exactly the last read plus the minimum idle ticks, so reaching the limit is
    // enough to close it.
    assertEquals(SharedCodeSource.CLOSED, source.getState());
    assertEquals("one", read(source, "r.txt"));

    // Changed on disk: refresh() closes it and the next read sees the new contents.
    jar(tmp.resolve("s.jar"), null, "r.txt", "two, longer");
    // The later time makes the change visible to refresh() even where file times have a coarse
    // resolution.
    file.setLastModified(file.lastModified() + 2000);
    source.refresh();
    assertEquals(SharedCodeSource.CLOSED, source.getState());
    assertEquals("two, longer", read(source, "r.txt"));

    // Without subscribers it waits in the LRU for reuse; trimming the LRU destroys it.
    first.close();
    // Closing its only subscriber orphans the source instead of destroying it.
    assertEquals(SharedCodeSource.ORPHANED, source.getState());
    PolicyClassLoader second = loader("second", ConfigurationPolicy.MAIN);
    // An orphan in the LRU is handed back as the same object.
    assertSame(source, second.addCodeSource(file, origin(false)));
    second.close();
    // A size of 0 evicts every orphan at once.
    SharedCodeSourceSet.setMaxLRUSize(0);
    assertEquals(SharedCodeSource.DESTROYED, source.getState());
    assertNotSame(source, loader("third", ConfigurationPolicy.MAIN).addCodeSource(file, origin(false)));
  }

  @Test
  void sameFileNameIsIgnoredWhereTheOriginalIsVisible() throws Exception
  {
    File original = jar(tmp.resolve("lib/x.jar"), null, "r.txt", "lib");
    File copy = jar(tmp.resolve("copy/x.jar"), null, "r.txt", "lib");
    File other = jar(tmp.resolve("other/x.jar"), null, "r.txt", "other content");
    // Its name differs from x.jar, so it matches only through the alias added below.
    File aliased = jar(tmp.resolve("other/x-1.0.jar"), null, "r.txt", "other content");

    PolicyClassLoader shared = loader("shared", ConfigurationPolicy.SHARED_BOOT_PUBLIC);
    SharedCodeSource source = shared.addCodeSource(original, origin(false));
    SharedCodeSourceSet.addFileNameAliasFor(source, "x-1.0.jar");

    // Matched by file name (or alias) in a loader that sees the original: any such jar is ignored.
    PolicyClassLoader byName = loader("byName", ConfigurationPolicy.MAIN_MATCH_FILE_NAMES);
    byName.importLoader(shared, origin(false));
    // A null result means the jar was ignored and no code source was made.
    assertNull(byName.addCodeSource(other, origin(false)));
    assertNull(byName.addCodeSource(aliased, origin(false)));

    // A shared library that sees the original ignores an equal copy only.
    PolicyClassLoader lib = loader("lib", ConfigurationPolicy.SHARED_BOOT_PUBLIC);
    lib.importLoader(shared, origin(false));
    // A shared library ignores only an equal copy. The jar with other content gets its own source.
    assertNull(lib.addCodeSource(copy, origin(false)));
    assertNotSame(source, lib.addCodeSource(other, origin(false)));

    // Matched by full path, the same name is another code source.
    PolicyClassLoader byPath = loader("byPath", ConfigurationPolicy.MAIN);
    byPath.importLoader(shared, origin(false));
    // Full-path matching treats a jar in another directory as a different code source, even when
    // its content is equal.
    assertNotSame(source, byPath.addCodeSource(copy, origin(false)));

    // With file sharing maximized, a loader that does not see the original gets it for a copy.
    SharedCodeSourceSet.setMaximizeFileSharing(true);
    File copy2 = jar(tmp.resolve("copy2/x.jar"), null, "r.txt", "lib");
    // lib2 imports nothing, yet it gets the existing source for an equal copy.
    assertSame(source, loader("lib2", ConfigurationPolicy.SHARED_BOOT_PUBLIC).addCodeSource(copy2, origin(false)));
  }
}
