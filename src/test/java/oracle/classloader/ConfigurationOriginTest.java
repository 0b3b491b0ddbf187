/*
 * Checks ConfigurationOrigin text and its manifest flags, and how createManifestOrigin derives the
 * origin of a jar named in a manifest. The derived origin takes the jar's path as its text, and
 * its type checks manifests and is not native. Which type it gets follows the scope the original
 * origin belongs to.
 */
package oracle.classloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;

import org.junit.jupiter.api.Test;

class ConfigurationOriginTest
{
  @Test
  void manifestOriginsFollowTheScopeAndKeepCheckingManifests() throws Exception
  {
    ConfigurationOrigin noManifest =
      new ConfigurationOrigin(ConfigurationType.MAIN_CODE_SOURCE_ELEMENT_NO_MANIFEST, "/app/boot.xml");
    assertFalse(noManifest.getType().shouldManifestBeChecked());
    assertEquals("<main-class-loader> <code-source> (manifest ignored) in /app/boot.xml",
                 noManifest.toString());
    // With one origin made, the longest toString() length recorded is this origin's own.
    assertEquals(noManifest.toString().length(), noManifest.getMaxToStringLength());

    URL jar = new URL("file:/app/lib/a.jar");
    ConfigurationOrigin main =
      new ConfigurationOrigin(ConfigurationType.MAIN_CLASS_PATH_ELEMENT, "java.class.path");
    ConfigurationOrigin fromManifest = main.createManifestOrigin(jar);
    assertEquals("/app/lib/a.jar", fromManifest.getOrigin());
    assertTrue(fromManifest.getType().shouldManifestBeChecked());
    assertFalse(fromManifest.getType().isNative());
    // A Class-Path chain stays in the scope it started in.
    assertSame(fromManifest.getType(), fromManifest.createManifestOrigin(jar).getType());
    // An origin whose own manifest is ignored still derives, for the same jar, an origin equal to
    // the one derived from the main class path.
    assertEquals(fromManifest, noManifest.createManifestOrigin(jar));

    ConfigurationOrigin api = new ConfigurationOrigin(ConfigurationType.API_CODE_SOURCE_ELEMENT, "x");
    // An origin from the API scope derives a manifest type different from the main scope's.
    assertNotSame(fromManifest.getType(), api.createManifestOrigin(jar).getType());
  }
}
