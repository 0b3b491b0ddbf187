/*
 * Tests how an extension dependency, read from manifest main attributes, is matched against an
 * extension declaration, and how declarations are registered and removed by name. The helper
 * attributes builds manifest main attributes from name and value pairs. The helper check turns one
 * set of spec, vendor and implementation values into a temporary declaration and returns the
 * dependency's compatibility code for it. The second test covers which attribute sets yield no
 * dependency or declaration, and how destroy empties the registry that find and getDeclarations
 * read.
 */
package oracle.classloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.jar.Attributes;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExtensionDependencyTest
{
  @TempDir
  File dir;

  /** Main attributes from "name: value" pairs. */
  private static Attributes attributes(String... pairs)
  {
    // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException on the
    // last name.
    Attributes attributes = new Attributes();
    for (int i = 0; i < pairs.length; i += 2)
      attributes.putValue(pairs[i], pairs[i + 1]);
    return attributes;
  }

  /** Compatibility of a declaration (spec, vendor, impl; null = absent) with the dependency. */
  private static int check(ExtensionDependency dependency, String spec, String vendor, String impl)
  {
    // Every declaration is named ext.rules, so only the three version and vendor fields decide
    // each result.
    Attributes attributes = attributes("Extension-Name", "ext.rules");
    if (spec != null)
      attributes.putValue("Specification-Version", spec);
    if (vendor != null)
      attributes.putValue("Implementation-Vendor-Id", vendor);
    if (impl != null)
      attributes.putValue("Implementation-Version", impl);

    // The declaration is built with no code source, since only its attributes matter for the
    // comparison.
    ExtensionDeclaration declaration = ExtensionDeclaration.getDeclaration(null, attributes);
    try
    {
      return dependency.getCompatibilityWith(declaration);
    }
    finally
    {
      // Destroying in finally removes each temporary declaration, as the registry test shows
      // destroy does, even when the comparison throws, so calls do not pile up entries under
      // ext.rules.
      declaration.destroy();
    }
  }

  @Test
  void compatibilityRules()
  {
    // Extension-List names two aliases separated by a space, and each alias is the prefix of its
    // own attributes; none declares only the name.
    ExtensionDependency[] dependencies = ExtensionDependency.getDependencies(null, attributes(
        "Extension-List", "full none",
        "full-Extension-Name", "ext.rules",
        "full-Specification-Version", "1.2",
        "full-Implementation-Vendor-Id", "com.acme",
        "full-Implementation-Version", "2.0.1",
        "full-Implementation-URL", "http://acme.example/ext",
        "none-Extension-Name", "ext.rules"));
    ExtensionDependency full = dependencies[0];
    assertEquals("http://acme.example/ext", full.getImplementationURL());

    // Specification 1.10 satisfies the required 1.2 because components compare as numbers: 10 > 2,
    // where a text comparison would put 1.10 first.
    assertEquals(ExtensionDependencyQuery.COMPATIBLE, check(full, "1.10", "com.acme", "2.0.1"));
    // Each failing case differs from the full match in exactly one field, so the code returned
    // names that field's rule.
    assertEquals(ExtensionDependencyQuery.SPECIFICATION_VERSION_REQUIRED,
                 check(full, null, "com.acme", "2.0.1"));
    assertEquals(ExtensionDependencyQuery.IMPLEMENTATION_VENDOR_ID_REQUIRED,
                 check(full, "1.2", null, "2.0.1"));
    assertEquals(ExtensionDependencyQuery.IMPLEMENTATION_VERSION_REQUIRED,
                 check(full, "1.2", "com.acme", null));
    assertEquals(ExtensionDependencyQuery.INVALID_SPECIFICATION_VERSION,
                 check(full, "one.two", "com.acme", "2.0.1"));
    // 1.1.9 against 1.2: the second component gives 1 < 2, so an upgrade is needed even though the
    // declaration has more components.
    assertEquals(ExtensionDependencyQuery.SPECIFICATION_UPGRADE_REQUIRED,
                 check(full, "1.1.9", "com.acme", "2.0.1"));
    assertEquals(ExtensionDependencyQuery.VENDOR_SWITCH_REQUIRED,
                 check(full, "1.2", "org.other", "2.0.1"));
    assertEquals(ExtensionDependencyQuery.INVALID_IMPLEMENTATION_VERSION,
                 check(full, "1.2", "com.acme", "two"));
    // 2.0 against 2.0.1: the shared components are equal and the declaration runs out first, so it
    // counts as lower.
    assertEquals(ExtensionDependencyQuery.IMPLEMENTATION_UPGRADE_REQUIRED,
                 check(full, "1.2", "com.acme", "2.0"));

    // A dependency naming only the extension takes any declaration of it.
    assertEquals(ExtensionDependencyQuery.COMPATIBLE, check(dependencies[1], null, null, "x"));
  }

  @Test
  void manifestParsingAndRegistry() throws Exception
  {
    SharedCodeSource source = SharedCodeSourceFactory.create(dir.toURI().toURL(), dir);

    // An alias without its -Extension-Name is skipped; no valid alias gives null.
    assertNull(ExtensionDependency.getDependencies(source, attributes(
        "Extension-List", "lost", "lost-Specification-Version", "1.0")));
    assertNull(ExtensionDependency.getDependencies(source, attributes("Extension-Name", "x")));
    assertNull(ExtensionDeclaration.getDeclaration(source, attributes("Extension-List", "x")));

    ExtensionDeclaration first =
      ExtensionDeclaration.getDeclaration(source, attributes("Extension-Name", "ext.reg"));
    ExtensionDeclaration second = ExtensionDeclaration.getDeclaration(source, attributes(
        "Extension-Name", "ext.reg", "Specification-Version", "2.0"));
    assertArrayEquals(new ExtensionDeclaration[] {first, second}, ExtensionDeclaration.find("ext.reg"));
    assertEquals("ext.reg (Specification-Version 2.0)", second.toString(false));
    assertEquals("ext.reg in " + dir.toURI().getPath(), first.toString());

    first.destroy();
    assertArrayEquals(new ExtensionDeclaration[] {second},
                      (Object[]) ExtensionDeclaration.getDeclarations().get("ext.reg"));
    second.destroy();
    assertNull(ExtensionDeclaration.find("ext.reg"));
  }
}
