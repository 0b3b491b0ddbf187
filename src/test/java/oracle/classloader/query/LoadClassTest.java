/*
 * Runs the LoadClass query through the inherited run helper and checks the text report it returns
 * for the loaders main, lib and other. The first two calls widen the dependency list, from direct
 * (-depends) to transitive (-r), and -sort orders it by name. The later calls switch the
 * initiating loader and use Class.forName instead of loadClass. The last two probe a missing class
 * and an unknown loader name; the unknown loader's failure comes back as the exception's toString
 * rather than being thrown.
 */
package oracle.classloader.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LoadClassTest extends App
{
    @Test
    void reportsTheClassAndItsDependencies()
    {
        // Main's class file holds invokedynamic constants (string concatenation, a lambda).
        String direct = run("LoadClass(app.Main, -depends)");
        // Loaders appear in the report as name:version, so main:1.0 is both the initiating and,
        // below, the defining loader.
        assertTrue(direct.startsWith("Calling loadClass(\"app.Main\") on main:1.0 returned:"), direct);
        assertTrue(direct.contains("Defining loader: main:1.0"), direct);
        // Each dependency line starts with ". name. Loader:", so matching that prefix finds a
        // dependency and never the header; Greeting comes from lib with the lib directory under
        // dir as its code source.
        assertTrue(direct.contains(". lib.Greeting. Loader: lib:1.0. Code-Source: " + dir.resolve("lib")), direct);
        assertTrue(direct.contains(". app.Words. Loader: main:1.0."), direct);
        assertTrue(direct.contains(". java.lang.invoke.StringConcatFactory. Loader: jre.bootstrap"), direct);
        // String is only reached through Words, so without -r it must not appear.
        assertFalse(direct.contains("java.lang.String."), direct);

        // -r adds what Words needs (String); -sort orders the dependencies by name.
        String all = run("LoadClass(app.Main, -r, -sort)");
        // indexOf gives -1 for an absent line, which 0 < words catches for Words and the chained
        // comparisons catch for the other two.
        int words = all.indexOf(". app.Words."), greeting = all.indexOf(". lib.Greeting."), string = all.indexOf(". java.lang.String.");
        assertTrue(0 < words && words < string && string < greeting, all);
        // The requested class stays first, before dependencies that sort ahead of it.
        String sorted = run("LoadClass(lib.Greeting, -depends, -sort)");
        // Greeting may appear only in the Class: header, never as one of its own dependency lines.
        assertTrue(sorted.contains("Class: lib.Greeting") && !sorted.contains(". lib.Greeting."), sorted);

        String other = run("LoadClass(lib.Greeting, other, -forName)");
        // The second argument makes other the initiating loader, and -forName switches to
        // Class.forName with initialize set to true.
        assertTrue(other.startsWith("Calling Class.forName(\"lib.Greeting\", true, other:1.0) returned:"), other);
        assertTrue(other.contains("Defining loader: other:1.0"), other);
        String missing = run("LoadClass(no.Such)");
        // A class that cannot be found is reported inside the text instead of failing the run
        // call.
        assertTrue(missing.contains(" failed: ") && missing.contains("Missing class: no.Such"), missing);
        assertEquals(new IllegalArgumentException("Loader \"nosuch\" not found.").toString(),
                     run("LoadClass(app.Main, nosuch)"));
    }
}
