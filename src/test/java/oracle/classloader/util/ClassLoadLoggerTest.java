package oracle.classloader.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The logger reads its properties once, when it is created: this class runs in its own JVM.
 */
class ClassLoadLoggerTest
{
    @TempDir
    Path dir;

    @Test
    void logsLocalizedMessagesToTheFileItsPropertyNames() throws Exception
    {
        Path file = dir.resolve("class-load.log");
        System.setProperty(ClassLoadEnvironment.getLogFileKey(), file.toString());
        System.setProperty(ClassLoadEnvironment.getLogLevelKey(), "chatty");
        Locale.setDefault(Locale.GERMAN);

        // An unknown level gives the default, written back to the property.
        assertEquals(ClassLoadLogger.DEFAULT_LEVEL, ClassLoadLogger.getLogger().getLevel());
        assertEquals("CONFIG", System.getProperty(ClassLoadEnvironment.getLogLevelKey()));

        // Localized by ClassLoadLogger, and by the handler through the record's bundle.
        ClassLoadLogger.log(Level.WARNING, "loader.replace", "my.Loader");
        ClassLoadLogger.getLogger().logp(Level.INFO, null, null, "external.classes",
                                         new Object[] { "a.jar" });
        ClassLoadLogger.log(Level.FINE, "loader.replace", "below.the.level");

        String log = Files.readString(file, Charset.defaultCharset());
        assertTrue(log.contains("kann nicht ersetzt werden"), log);
        assertTrue(log.contains("java.system.class.loader=my.Loader"), log);
        assertTrue(log.contains("Der Inhalt von a.jar wurde verarbeitet."), log);
        assertFalse(log.contains("below.the.level"), log);
    }
}
