/*
 * Checks that ClosedLoaderReference.poll() hands back the reference made for a closed loader once
 * that loader is garbage collected, and that the reference's text names the loader both before and
 * after. closeLoader builds, closes and wraps the loader in its own frame, so the test method
 * holds no strong reference to it.
 */
package oracle.classloader;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.classloader.util.VersionNumber;

import org.junit.jupiter.api.Test;

class ClosedLoaderReferenceTest
{
  private static ClosedLoaderReference closeLoader()
  {
    PolicyClassLoader loader =
      new PolicyClassLoader("leaky", VersionNumber.ZERO, null,
                            new ConfigurationOrigin(ConfigurationType.BOOT_SHARED_CLASS_LOADER_ELEMENT, "test"),
                            ConfigurationPolicy.SHARED_BOOT_PUBLIC, SearchPolicy.STANDARD,
                            ProtectionPolicy.MAIN_PERMISSIONS);
    loader.close();
    // The reference is made after close(); while the loader is still reachable, wasCleared() is
    // false and the text includes its display name.
    ClosedLoaderReference ref = new ClosedLoaderReference(loader);
    assertFalse(ref.wasCleared());
    assertTrue(ref.toString().contains(loader.getDisplayName()), ref.toString());
    return ref;
  }

  @Test
  void referenceIsPolledOnceItsLoaderIsCollected() throws Exception
  {
    ClosedLoaderReference ref = closeLoader();
    ClosedLoaderReference polled = null;
    // System.gc() is only a request, so up to 50 rounds of collection with a 20 ms pause, about
    // one second in all, are tried; the loop stops at the first non-null poll.
    for (int i = 0; i < 50 && polled == null; i++)
    {
      System.gc();
      Thread.sleep(20);
      polled = ClosedLoaderReference.poll();
    }
    // Once cleared, the text still contains "leaky", so the reference keeps the loader's name
    // apart from the loader itself.
    assertSame(ref, polled);
    assertTrue(ref.wasCleared());
    assertTrue(ref.toString().contains("leaky"), ref.toString());
  }
}
