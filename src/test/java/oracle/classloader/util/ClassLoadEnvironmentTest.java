/*
 * Sets and clears system properties and checks what the ClassLoadEnvironment readers return for
 * them. The readers cover the transfer mode, trace level, code-source LRU size, leak detection
 * switch and extra transfer classes. A further test checks how loadQueryClass resolves short query
 * names. clear removes every key in KEYS after each test, so a value set by one test cannot reach
 * another whatever order the tests run in.
 */
package oracle.classloader.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.logging.Level;

import oracle.classloader.query.Exit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The property readers that carry a rule. The getters read the properties on each call.
 */
class ClassLoadEnvironmentTest
{
    /**
     * Every property a test sets must be listed here, or it stays set for the tests that follow.
     */
    private static final String[] KEYS =
    {
        "class.load.transfer.mode", "class.load.trace.level", "class.load.code.source.lru.size",
        "class.load.leak.detection", "class.load.transfer.classes",
    };

    @AfterEach
    void clear()
    {
        for (String key : KEYS)
        {
            System.clearProperty(key);
        }
    }

    @Test
    void defaultsApplyWhenUnsetOrInvalid()
    {
        // With nothing set: mode 0, level INFO, detection off, and null rather than an empty list.
        assertEquals(0, ClassLoadEnvironment.getClassTransferMode());
        assertEquals(Level.INFO, ClassLoadEnvironment.getTraceLogLevel());
        assertFalse(ClassLoadEnvironment.activateLoaderLeakDetection());
        assertNull(ClassLoadEnvironment.getExtraTransferClasses());

        // Each value is unusable for its reader (3 is rejected, loud is no level, many is no
        // number), so each reader falls back to its default.
        System.setProperty("class.load.transfer.mode", "3");
        System.setProperty("class.load.trace.level", "loud");
        System.setProperty("class.load.code.source.lru.size", "many");
        assertEquals(0, ClassLoadEnvironment.getClassTransferMode());
        assertEquals(Level.INFO, ClassLoadEnvironment.getTraceLogLevel());
        // An unparsable size gives the default of 10.
        assertEquals(10, ClassLoadEnvironment.getDefaultMaximumCodeSourceLRUSize());
    }

    @Test
    void setValuesAreParsed()
    {
        System.setProperty("class.load.transfer.mode", "2");
        // Level names are accepted in lower case: fine becomes Level.FINE.
        System.setProperty("class.load.trace.level", "fine");
        // A property set even to the empty string turns detection on; only an unset one leaves it
        // off.
        System.setProperty("class.load.leak.detection", "");
        // Each comma-separated entry is trimmed and blank entries are dropped, so " a.B, ,c.D "
        // gives [a.B, c.D].
        System.setProperty("class.load.transfer.classes", " a.B, ,c.D ");
        assertEquals(2, ClassLoadEnvironment.getClassTransferMode());
        assertEquals(Level.FINE, ClassLoadEnvironment.getTraceLogLevel());
        assertTrue(ClassLoadEnvironment.activateLoaderLeakDetection());
        assertEquals(Arrays.asList("a.B", "c.D"), ClassLoadEnvironment.getExtraTransferClasses());
    }

    @Test
    void shortQueryNamesResolveInTheQueryPackage() throws Exception
    {
        ClassLoader loader = getClass().getClassLoader();
        // A bare name resolves inside the query package and a full name is used as given. With
        // false, the bare name is not prefixed and the lookup fails.
        assertEquals(Exit.class, ClassLoadEnvironment.loadQueryClass(loader, "Exit", true));
        assertEquals(Exit.class, ClassLoadEnvironment.loadQueryClass(loader, Exit.class.getName(), true));
        assertThrows(ClassNotFoundException.class,
                     () -> ClassLoadEnvironment.loadQueryClass(loader, "Exit", false));
    }
}
