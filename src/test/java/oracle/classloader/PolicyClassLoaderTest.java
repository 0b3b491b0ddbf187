/*
 * Checks PolicyClassLoader end to end against real class files compiled once into a temporary
 * directory. Class files and text are placed in jars or plain directories, which are added as code
 * sources to loaders built with chosen parents, configuration policies and search policies. The
 * tests cover loading from both kinds of source, parent versus local-first delegation, imported
 * shared libraries and class paths, annotated errors, one code source shared by two loaders, and
 * the events and cleanup of a closed loader. The static temporary directory and the compiled
 * classes are shared by every test.
 */
package oracle.classloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import oracle.classloader.util.AnnotatedClassFormatError;
import oracle.classloader.util.AnnotatedClassNotFoundException;
import oracle.classloader.util.VersionNumber;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PolicyClassLoaderTest
{
  /**
   * One origin serves every loader and code source here, since no test depends on where a
   * configuration came from.
   */
  private static final ConfigurationOrigin ORIGIN =
    new ConfigurationOrigin(ConfigurationType.MAIN_CODE_SOURCE_ELEMENT, "test");

  @TempDir
  static Path tmp;

  /**
   * Set once by compile before any test and read by cls.
   */
  private static Path classes;

  @BeforeAll
  static void compile() throws Exception
  {
    Path src = Files.createDirectories(tmp.resolve("src"));
    classes = Files.createDirectories(tmp.resolve("classes"));
    List<String> args = new ArrayList<String>(List.of("-d", classes.toString()));
    for (String name : new String[] { "a.A", "b.B", "p.Same", "s.S" })
    {
      // Sources are named like a_A.java, not after their classes; javac accepts this because none
      // of the classes is public.
      Path file = src.resolve(name.replace('.', '_') + ".java");
      int dot = name.indexOf('.');
      // Each source is a one-line empty package-private class, e.g. "package a; class A {}".
      Files.writeString(file, "package " + name.substring(0, dot) + "; class " + name.substring(dot + 1) + " {}");
      args.add(file.toString());
    }
    // The compiler returns 0 on success; the null streams make it use the standard input, output
    // and error.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
  }

  private static byte[] cls(String name) throws Exception
  {
    // A class name maps to its compiled file, e.g. a.A to classes/a/A.class.
    return Files.readAllBytes(classes.resolve(name.replace('.', '/') + ".class"));
  }

  private static byte[] text(String s)
  {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  /** Writes the entries into a jar, or into a directory if the name has no ".jar". */
  private static File source(String name, Map<String, byte[]> entries) throws Exception
  {
    Path target = tmp.resolve(name);
    if (name.endsWith(".jar"))
    {
      // The jar is written without a manifest, so its code sources carry no manifest attributes.
      try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(target)))
      {
        for (Map.Entry<String, byte[]> e : entries.entrySet())
        {
          out.putNextEntry(new JarEntry(e.getKey()));
          out.write(e.getValue());
        }
      }
    }
    else
    {
      for (Map.Entry<String, byte[]> e : entries.entrySet())
      {
        Path file = target.resolve(e.getKey());
        // Entry names such as a/b.txt need their parent directories created before writing.
        Files.createDirectories(file.getParent());
        Files.write(file, e.getValue());
      }
    }
    return target.toFile();
  }

  private static PolicyClassLoader loader(String name, PolicyClassLoader parent, ConfigurationPolicy policy,
                                          SearchPolicy search)
  {
    // Every test loader has version zero and the main permissions; only name, parent and policies
    // vary.
    return new PolicyClassLoader(name, VersionNumber.ZERO, parent, ORIGIN, policy, search,
                                 ProtectionPolicy.MAIN_PERMISSIONS);
  }

  private static String read(ClassLoader loader, String path) throws Exception
  {
    try (InputStream in = loader.getResourceAsStream(path))
    {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  void loadsClassesAndResourcesFromJarAndDirectory() throws Exception
  {
    // One loader gets a directory and a jar, so both source kinds are checked in the same search.
    PolicyClassLoader loader = loader("both", null, ConfigurationPolicy.MAIN, SearchSequence.STANDARD);
    SharedCodeSource dir = loader.addCodeSource(source("dirA", Map.of("a/A.class", cls("a.A"),
        "a/a.txt", text("from dir"), "x.txt", text("1"))), ORIGIN);
    SharedCodeSource jar = loader.addCodeSource(source("b.jar", Map.of("b/B.class", cls("b.B"),
        "b/b.txt", text("from jar"), "x.txt", text("2"))), ORIGIN);

    Class a = loader.loadClass("a.A");
    Class b = loader.loadClass("b.B");
    assertSame(loader, a.getClassLoader());
    assertSame(loader, b.getClassLoader());
    assertSame(dir, ClassLoaderQuery.getCodeSourceFor(a));
    assertSame(jar, ClassLoaderQuery.getCodeSourceFor(b));
    // A second request returns the same Class object, so the class is defined once and then found
    // again.
    assertSame(a, loader.loadClass("a.A"));

    assertEquals("from dir", read(loader, "a/a.txt"));
    assertEquals("from jar", read(loader, "b/b.txt"));
    // x.txt is in both sources, so getResources returns one URL from each.
    assertEquals(2, Collections.list(loader.getResources("x.txt")).size());
  }

  @Test
  void askParentPrefersTheParentUnlessLocalFirst() throws Exception
  {
    PolicyClassLoader parent = loader("parent", null, ConfigurationPolicy.MAIN, SearchSequence.STANDARD);
    parent.addCodeSource(source("parent.jar", Map.of("p/Same.class", cls("p.Same"))), ORIGIN);
    // The same directory is added to two loaders so that only their search policy differs.
    File childCopy = source("childDir", Map.of("p/Same.class", cls("p.Same")));
    PolicyClassLoader child = loader("child", parent, ConfigurationPolicy.MAIN, SearchSequence.STANDARD);
    child.addCodeSource(childCopy, ORIGIN);
    PolicyClassLoader web = loader("web", parent, ConfigurationPolicy.MAIN, SearchPolicy.WEB_LOCAL_FIRST);
    web.addCodeSource(childCopy, ORIGIN);

    // With the standard search the parent is asked first and its copy of p.Same wins over the
    // child's.
    assertSame(parent, child.loadClass("p.Same").getClassLoader());
    // The local-first web policy defines its own copy even though the parent has one.
    assertSame(web, web.loadClass("p.Same").getClassLoader());
    // Platform classes still come from the system, so the very same String class is returned.
    assertSame(String.class, child.loadClass("java.lang.String"));
  }

  @Test
  void importedSharedLibraryServesItsClasses() throws Exception
  {
    PolicyClassLoader shared = loader("lib", null, ConfigurationPolicy.SHARED_BOOT_PUBLIC, SearchSequence.STANDARD);
    File lib = source("s.jar", Map.of("s/S.class", cls("s.S")));
    shared.addCodeSource(lib, ORIGIN);
    PolicyClassLoader app = loader("importer", null, ConfigurationPolicy.MAIN, SearchSequence.STANDARD);
    app.importLoader(shared, ORIGIN);
    // The second import of the same loader leaves the import list unchanged, as getImports shows
    // below.
    app.importLoader(shared, ORIGIN);
    File own = source("own", Map.of("x.txt", text("own")));
    app.addCodeSource(own, ORIGIN);

    // The local class path leaves the imports out.
    assertEquals(own.getPath(), ClassLoaderQuery.getLocalClassPath(app));
    // The full class path puts the imported library's path before the loader's own source.
    assertEquals(lib.getPath() + File.pathSeparator + own.getPath(), ClassLoaderQuery.getClassPath(app));

    assertSame(shared, app.loadClass("s.S").getClassLoader());
    assertEquals(List.of(shared), List.of(app.getImports()));
    assertTrue(ClassLoaderQuery.isImportedBy(shared, app));
    // The visit order is the import first, then the importing loader.
    assertEquals(List.of(shared, app), ClassLoaderQuery.findLoadersVisitedBy(app));
  }

  @Test
  void missingAndInvalidClassesGiveAnnotatedErrors() throws Exception
  {
    PolicyClassLoader loader = loader("failing", null, ConfigurationPolicy.MAIN, SearchSequence.STANDARD);
    // The jar entry has a class file name but text content, so defining it fails.
    loader.addCodeSource(source("bad.jar", Map.of("bad/Bad.class", text("not a class"))), ORIGIN);

    AnnotatedClassNotFoundException missing =
      assertThrows(AnnotatedClassNotFoundException.class, () -> loader.loadClass("nope.Missing"));
    assertTrue(missing.getMessage().contains("nope.Missing"), missing.getMessage());
    // The message names both the class and the loader's unique name.
    assertTrue(missing.getMessage().contains(loader.getUniqueName()), missing.getMessage());

    AnnotatedClassFormatError invalid =
      assertThrows(AnnotatedClassFormatError.class, () -> loader.loadClass("bad.Bad"));
    assertTrue(invalid.getMessage().contains("bad.Bad"), invalid.getMessage());
    assertTrue(invalid.getCause() instanceof ClassFormatError);
  }

  @Test
  void oneJarInTwoLoadersIsOneCodeSourceWithTwoSubscribers() throws Exception
  {
    File jar = source("twice.jar", Map.of("b/B.class", cls("b.B")));
    PolicyClassLoader first = loader("first", null, ConfigurationPolicy.MAIN, SearchSequence.STANDARD);
    PolicyClassLoader second = loader("second", null, ConfigurationPolicy.MAIN, SearchSequence.STANDARD);

    SharedCodeSource source = first.addCodeSource(jar, ORIGIN);
    assertSame(source, second.addCodeSource(jar, ORIGIN));
    // Each loader that adds the jar counts as one subscriber of the shared code source.
    assertEquals(2, source.getSubscribers().getCount());
  }

  @Test
  void closedLoaderReleasesItsCodeSourcesAndReportsItsLifeCycle() throws Exception
  {
    List<String> events = new ArrayList<String>();
    // Records the order of lifecycle events; collection is left out because it depends on garbage
    // collection timing.
    LoaderLifeCycleListener listener = new LoaderLifeCycleListener()
    {
      public void loaderCreated(PolicyClassLoader loader) { events.add("created " + loader.getName()); }
      public void loaderCommitted(PolicyClassLoader loader) { events.add("committed"); }
      public void loaderClosing(PolicyClassLoader loader) { events.add("closing"); }
      public void loaderDestroyed(PolicyClassLoader loader) { events.add("destroyed"); }
      public void loaderCollected(String name, String id) { }
    };
    // The dispatcher's listeners are static, so the listener is removed in finally to keep it out
    // of other tests.
    EventDispatcher.addListener(listener);
    try
    {
      PolicyClassLoader loader = loader("closing", null, ConfigurationPolicy.MAIN, SearchSequence.STANDARD);
      SharedCodeSource source = loader.addCodeSource(source("closed.jar", Map.of("a/A.class", cls("a.A"))), ORIGIN);
      loader.commit();
      loader.loadClass("a.A");
      loader.close();

      assertEquals(0, source.getSubscribers().getCount());
      // Once its last subscriber is gone the source may be orphaned or already destroyed; both
      // states are accepted.
      assertTrue(source.getState() == SharedCodeSource.ORPHANED || source.getState() == SharedCodeSource.DESTROYED);
      assertTrue(!ClassLoaderQuery.getAllLoaders().contains(loader));
      assertThrows(IllegalStateException.class, () -> loader.loadClass("a.A"));
      // Loading a class between commit and close adds no event.
      assertEquals(List.of("created closing", "committed", "closing", "destroyed"), events);
    }
    finally
    {
      EventDispatcher.removeListener(listener);
    }
  }
}
