/*
 * Tests how manifest attributes of jars added to a PolicyClassLoader take effect: Class-Path
 * entries that add further code sources, Extension-List dependencies resolved when the loader
 * commits, and sealed packages. Each jar is written into the temporary directory from manifest
 * text followed by pairs of entry name and content. Origins made with origin(true) let the
 * manifest be read, and those made with origin(false) do not.
 */
package oracle.classloader;

import static oracle.classloader.TestJars.jar;
import static oracle.classloader.TestJars.loader;
import static oracle.classloader.TestJars.origin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CodeSourceManifestTest
{
  @TempDir
  Path tmp;

  @Test
  void classPathEntriesJoinTheLoaderOnlyWhenManifestsAreIncluded() throws Exception
  {
    // b.jar sits in lib/ so that the relative entry "lib/b.jar" in a.jar's Class-Path resolves
    // against a.jar's directory. missing.jar is never created, yet only two code sources result
    // and nothing is thrown.
    jar(tmp.resolve("lib/b.jar"), null, "b/B.class", null);
    File a = jar(tmp.resolve("a.jar"), "Class-Path: lib/b.jar missing.jar", "a/A.class", null);

    PolicyClassLoader included = loader("included", ConfigurationPolicy.MAIN);
    // sources[0] is a.jar itself and sources[1] the jar reached through Class-Path, which is also
    // where b.B is found; getCodeSources(false) leaves out the one the manifest added.
    SharedCodeSource source = included.addCodeSource(a, origin(true));
    SharedCodeSource[] sources = included.getCodeSources(true);
    assertEquals(2, sources.length);
    assertSame(source, sources[0]);
    assertSame(sources[1], ClassLoaderQuery.getCodeSourceFor(included.loadClass("b.B")));
    assertEquals(1, included.getCodeSources(false).length);

    // With the manifest ignored, the same a.jar brings in no Class-Path entry, so b.B cannot be
    // found.
    PolicyClassLoader ignored = loader("ignored", ConfigurationPolicy.MAIN);
    ignored.addCodeSource(a, origin(false));
    assertThrows(ClassNotFoundException.class, () -> ignored.loadClass("b.B"));
  }

  @Test
  void extensionListImportsTheSharedLibraryThatDeclaresItOrSaysWhyNot() throws Exception
  {
    // The shared library is not searched (so not committed) before the app loader commits.
    PolicyClassLoader shared = loader("shared.ext", ConfigurationPolicy.SHARED_BOOT_PUBLIC);
    // The shared loader declares trial.ext at specification 1.2. The app requires 1.0, which 1.2
    // meets, so commit() imports the shared loader and e.E then resolves from it.
    shared.addCodeSource(jar(tmp.resolve("ext.jar"), "Extension-Name: trial.ext\nSpecification-Version: 1.2",
                             "e/E.class", null), origin(false));

    PolicyClassLoader app = loader("app", ConfigurationPolicy.MAIN);
    app.addCodeSource(jar(tmp.resolve("dep.jar"), "Extension-List: t\nt-Extension-Name: trial.ext\n"
                          + "t-Specification-Version: 1.0", "d/D.class", null), origin(false));
    app.commit();
    assertEquals(List.of(shared), List.of(app.getImports()));
    assertSame(shared, app.loadClass("e.E").getClassLoader());

    // An extension that a later code source of the same loader declares.
    PolicyClassLoader own = loader("own", ConfigurationPolicy.MAIN);
    // The dependent jar is added before the jar that declares own.ext, and commit() still
    // succeeds, so dependencies are resolved at commit time against every code source of the
    // loader.
    own.addCodeSource(jar(tmp.resolve("own/dep.jar"), "Extension-List: o\no-Extension-Name: own.ext", "d/D.class", null),
                      origin(false));
    own.addCodeSource(jar(tmp.resolve("own/ext.jar"), "Extension-Name: own.ext", "o/O.class", null), origin(false));
    own.commit();

    // The reason: a newer specification in a reachable loader, or no such extension at all.
    String[][] cases = { { "2.0", "trial.ext", "specification upgrade" },
                         { "1.0", "no.such.ext", "No extension with this name was found." } };
    for (String[] c : cases)
    {
      // Each failing loader imports the shared loader directly. Requiring 2.0 of trial.ext, which
      // offers only 1.2, gives a message about a specification upgrade; an unknown name gives the
      // not-found text. The jar file name joins name and version so that each case writes its own
      // file.
      PolicyClassLoader failing = loader("failing", ConfigurationPolicy.MAIN);
      failing.importLoader(shared, origin(false));
      failing.addCodeSource(jar(tmp.resolve(c[1] + c[0] + ".jar"), "Extension-List: t\nt-Extension-Name: " + c[1]
                                + "\nt-Specification-Version: " + c[0], "d/D.class", null), origin(false));
      String message = assertThrows(ExtensionDependencyNotSatisfiedError.class, failing::commit).getMessage();
      assertTrue(message.contains(c[1] + " (Specification-Version " + c[0] + ")"), message);
      assertTrue(message.contains(c[2]), message);
    }
  }

  @Test
  void sealedPackageStaysWithItsCodeSource() throws Exception
  {
    // The message names the jar that the package came from by its directory entry.
    File sealed = jar(tmp.resolve("sealed.jar"), "Sealed: true", "p/One.class", null, "q/", "", "q/One.class", null);
    // Both jars hold classes in p and q, but only sealed.jar's manifest seals its packages; "q/"
    // is a directory entry with no content.
    File open = jar(tmp.resolve("open.jar"), null, "p/Two.class", null, "q/", "", "q/Two.class", null);
    PolicyClassLoader loader = loader("sealing", ConfigurationPolicy.MAIN);
    loader.addCodeSource(sealed, origin(false));
    loader.addCodeSource(open, origin(false));

    // p is first defined from the sealed jar, so a class of p from open.jar is refused.
    loader.loadClass("p.One");
    String message = assertThrows(SecurityException.class, () -> loader.loadClass("p.Two")).getMessage();
    assertTrue(message.contains("Package p was sealed by " + sealed.toURI().toURL()), message);

    // The order is reversed for q: it is first defined from the unsealed jar, so its class in the
    // sealed jar is refused.
    loader.loadClass("q.Two");
    message = assertThrows(SecurityException.class, () -> loader.loadClass("q.One")).getMessage();
    assertTrue(message.contains("Package q was not sealed by the code source it first came from (probably "
                                + open.toURI().toURL() + ")"), message);
  }
}
