package oracle.classloader.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Needs java.lang opened to the tests (the surefire argLine).
 */
class LoadedClassesTest
{
    /** Defined a second time by the loader the test builds. */
    public static class Sample
    {
    }

    @Test
    void listsWhatALoaderHasDefined() throws Exception
    {
        URL classes = Sample.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent leaves only the bootstrap loader above, so Sample is defined here again
        // instead of being delegated to the loader that ran the test.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, null))
        {
            Class sample = loader.loadClass(Sample.class.getName());
            assertEquals(loader, sample.getClassLoader());

            List loaded = LoadedClasses.getClassesLoadedBy(loader);
            // Only Sample was loaded through this loader, since Object comes from the bootstrap
            // loader, so the list must hold exactly one class.
            assertEquals(1, loaded.size(), loaded.toString());
            assertTrue(loaded.contains(sample));
            Map packages = LoadedPackages.getPackagesLoadedBy(loader);
            // The package must be the one defined with this loader's Sample, not the test loader's
            // package of the same name.
            assertEquals(sample.getPackage(), packages.get("oracle.classloader.util"));
        }
        // The JDK does not list the bootstrap loader's classes.
        assertTrue(LoadedClasses.getClassesLoadedBy(null).isEmpty());
    }
}
