/*
 * Tests that the leak detector, once active, reports closed loaders that are still reachable and
 * not ones that have been released, and that the collection trace logs each released loader. A
 * handler on the class-load logger keeps every logged message, so the tests can search the trace
 * lines. The leak test sets the process-log property first because the heap dump is written beside
 * that log. Both tests set the same system property, and it stays set after they finish.
 */
package oracle.classloader.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import oracle.classloader.ClosedLoaderReference;
import oracle.classloader.ConfigurationOrigin;
import oracle.classloader.ConfigurationPolicy;
import oracle.classloader.ConfigurationType;
import oracle.classloader.PolicyClassLoader;
import oracle.classloader.ProtectionPolicy;
import oracle.classloader.SearchSequence;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A closed loader still referenced is a leak once GarbageCollection has forced a collection; a
 * closed loader let go is collected, which the loader trace reports.
 */
class LoaderLeakDetectorTest
{
    @TempDir
    Path dir;

    /**
     * Builds a main-policy loader with version zero and closes it before returning. The caller
     * decides whether to keep a reference. The expected entries read the name followed by ":0",
     * which matches the zero version's text.
     */
    private static PolicyClassLoader closed(String name)
    {
        ConfigurationOrigin origin = new ConfigurationOrigin(ConfigurationType.MAIN_CODE_SOURCE_ELEMENT, "test");
        PolicyClassLoader loader =
            new PolicyClassLoader(name, VersionNumber.ZERO, null, origin, ConfigurationPolicy.MAIN,
                                  SearchSequence.STANDARD, ProtectionPolicy.MAIN_PERMISSIONS);
        loader.close();
        return loader;
    }

    @Test
    void reportsTheLeakedLoaderOnlyAndTracesTheCollectedOne()
    {
        // The leak report dumps the heap next to the process log.
        System.setProperty("oracle.process.log", dir.resolve("process.log").toString());
        List<String> lines = new ArrayList<String>();
        // Keeps only the message text of each record. flush and close do nothing.
        ClassLoadLogger.getLogger().addHandler(new Handler() {
            public void publish(LogRecord record) {
                lines.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        });
        // Tracing and the detector are both switched on before any loader is built, so the
        // collection of "collected" shows up in the trace.
        ClassLoadTracing.activate("loader-collected");
        assertTrue(LoaderLeakDetector.activate());

        // The result is dropped at once, so this loader can be collected. The next one stays in a
        // local and forms the leak.
        closed("collected");
        PolicyClassLoader leaked = closed("leaked");

        // Forces the collection (twice over, as the leak stays) before it reports.
        IllegalStateException error = assertThrows(IllegalStateException.class,
            () -> LoaderLeakDetector.assertNoLoaderLeaks(LoaderLeakDetector.State.SERVER_RESTARTED));
        String report = error.getMessage();
        assertTrue(report.contains("ClassLoader leaks detected (SERVER_RESTARTED)") && report.contains("Memory dump"),
                   report);
        // The report must name the loader that is still held and must not name the released one.
        assertTrue(report.contains("leaked:0") && !report.contains("collected:0"), report);
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("ClassLoader collected: collected:0 (ID #")),
                   lines.toString());

        List<ClosedLoaderReference> left = LoaderLeakDetector.getClosedButNotCollected(false);
        // Each entry prints as "ClassLoader name:0 (ID #identity hash) closed".
        assertEquals(List.of("ClassLoader leaked:0 (ID #" + leaked.getIdentityHashCode() + ") closed"),
                     List.of(left.get(0).toString()));
        assertEquals(1, left.size());

        // Clears the only reference. After the call with true, the list is empty and the trace
        // shows leaked:0 collected.
        leaked = null;
        assertEquals(List.of(), LoaderLeakDetector.getClosedButNotCollected(true));
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("ClassLoader collected: leaked:0")), lines.toString());
    }

    @Test
    void aProcessLogWithoutADirectoryPutsTheDumpInTheWorkingDirectory()
    {
        System.setProperty("oracle.process.log", "process.log");
        // new File("").getAbsoluteFile() is the working directory. A bare file name therefore puts
        // the dump there.
        assertEquals(new File("").getAbsoluteFile(), GarbageCollection.getHeapDumpFile().getParentFile());
    }
}
