/*
 * Runs the DuplicateClasses query against the booted application once both copies of lib.Greeting
 * are loaded. It checks the count of loaded duplicates and which loaders hold them, that code
 * sources are scanned only with -systemCodeSources, that the scan can be narrowed to one loader,
 * and the result for an unknown loader.
 */
package oracle.classloader.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DuplicateClassesTest extends App
{
    /**
     * JUnit runs App's boot before this method, so the link is added to the other library only
     * after the application starts and before any test.
     */
    @BeforeAll
    static void link() throws Exception
    {
        // A link back to its own directory must not make the code-source listing endless.
        Files.createSymbolicLink(dir.resolve("other/loop"), dir.resolve("other"));
    }

    @Test
    void findsLoadedAndCodeSourceDuplicates()
    {
        // Loading lib.Greeting in the default loader and in other gives two defining loaders for
        // one name.
        QueryProcessor.executeQueries("LoadClass(lib.Greeting)+LoadClass(lib.Greeting, other)");
        String own = run("DuplicateClasses");
        assertTrue(own.contains("Loaders checked: 6" + ReportQuery.EOL + "  Loaded duplicates found: 1"), own);
        assertTrue(own.contains("lib.Greeting, by: " + ReportQuery.EOL + "        lib:1.0 (from "), own);
        assertTrue(own.contains("        other:1.0 (from "), own);
        // The launch's loaders are not application loaders: only -systemCodeSources scans them.
        assertTrue(own.contains("Code-sources checked: 0"), own);

        // Narrowed to main, the scan finds no duplicate set, since main reaches only lib's copy.
        String main = run("DuplicateClasses(main, -systemCodeSources)");
        assertTrue(main.contains("Code-source sets containing duplicate classes: 0"), main);
        String all = run("DuplicateClasses(-systemCodeSources)");
        assertTrue(all.contains("Code-source sets containing duplicate classes: 1"), all);
        assertTrue(all.contains(ReportQuery.EOL + "        lib/Greeting.class" + ReportQuery.EOL), all);
        // An unknown loader name comes back as the exception's text instead of being thrown.
        assertEquals(new IllegalArgumentException("Loader \"nosuch\" not found.").toString(),
                     run("DuplicateClasses(nosuch)"));
    }
}
