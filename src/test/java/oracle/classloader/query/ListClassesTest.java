/*
 * Runs the ListClasses query on the booted application: the classes defined by one loader, the
 * internal and external filters, the help text, and the result with no loader name.
 */
package oracle.classloader.query;

import static oracle.classloader.query.ReportQuery.EOL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ListClassesTest extends App
{
    @Test
    void listsTheClassesOfALoaderThroughItsFilters()
    {
        // The fully qualified query name also works, and lib lists only its one class.
        assertEquals("lib.Greeting" + EOL, run("oracle.classloader.query.ListClasses(lib)"));
        String internals = run("ListClasses(main, -internalsOnly)");
        assertTrue(internals.contains("app.Main" + EOL + "app.Words" + EOL), internals);
        // Internal classes leave out both the imported library's class and the framework's loader
        // class.
        assertFalse(internals.contains("lib.Greeting") || internals.contains("PolicyClassLoader" + EOL), internals);
        String externals = run("ListClasses(main, -externalsOnly)");
        assertTrue(externals.contains("oracle.classloader.PolicyClassLoader" + EOL), externals);
        assertFalse(externals.contains("app.Main"), externals);
    }

    @Test
    void helpAndMissingLoader()
    {
        assertTrue(run("ListClasses(-help)").contains("Args: loaderName [-internalsOnly | -externalsOnly]"));
        // A missing loader name comes back as the exception's text rather than being thrown.
        assertEquals(new IllegalArgumentException("Loader name required").toString(), run("ListClasses"));
    }
}
