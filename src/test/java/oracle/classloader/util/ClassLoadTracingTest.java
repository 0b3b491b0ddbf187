/*
 * Checks ClassLoadTracing options against the log lines that one real PolicyClassLoader produces
 * per option string. A static block swaps ClassLoadLogger's handlers for one that appends each
 * formatted message to lines. trace activates the options and writes a new jar. It then drives the
 * loader through creation, commit, class and resource hits and misses, and close, and returns a
 * copy of the captured lines. stop deactivates tracing and restores the default level after each
 * test, so no option carries over to the next one.
 */
package oracle.classloader.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import oracle.classloader.ConfigurationOrigin;
import oracle.classloader.ConfigurationPolicy;
import oracle.classloader.ConfigurationType;
import oracle.classloader.PolicyClassLoader;
import oracle.classloader.ProtectionPolicy;
import oracle.classloader.SearchSequence;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Trace options against the events of a real loader: one over a fresh jar that holds Traced
 * and r/data.txt, which defines and finds classes and resources, misses some and is closed.
 */
class ClassLoadTracingTest
{
    /**
     * A nested class whose bytes are copied into each jar, so the traced loader defines its own
     * copy, shown as Loader: traced:0.
     */
    static class Traced
    {
    }

    /**
     * The binary name, with $ before Traced, used both for the jar entry path and for loading.
     */
    private static final String TRACED = Traced.class.getName();
    private static final String KEY = ClassLoadEnvironment.getTraceKey();

    @TempDir
    static Path dir;

    /**
     * Numbers the jars t1.jar, t2.jar and so on, so each trace call writes a new file.
     */
    private static int runs;
    /**
     * Filled by the handler and cleared at the start of each trace call.
     */
    private static final List<String> lines = new ArrayList<String>();

    static {
        // Only the captured lines: the logger's own handler would print them all.
        for (Handler handler : ClassLoadLogger.getLogger().getHandlers())
            ClassLoadLogger.getLogger().removeHandler(handler);
        // SimpleFormatter.formatMessage localizes the record and fills in its parameters without
        // adding a date or level, so each entry is only the message.
        ClassLoadLogger.getLogger().addHandler(new Handler() {
            public void publish(LogRecord record) {
                lines.add(new SimpleFormatter().formatMessage(record));
            }
            public void flush() {
            }
            public void close() {
            }
        });
    }

    @AfterEach
    void stop()
    {
        ClassLoadTracing.deactivate();
        ClassLoadLogger.setLogLevel(ClassLoadLogger.DEFAULT_LEVEL);
    }

    /** Runs the loader with the options active and returns the messages logged meanwhile. */
    private static List<String> trace(String options) throws Exception
    {
        lines.clear();
        // activate returns false for options that stop the start, and every option traced here
        // must be accepted.
        assertTrue(ClassLoadTracing.activate(options), options);
        Path jar = dir.resolve("t" + ++runs + ".jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar));
             InputStream in = Traced.class.getResourceAsStream("ClassLoadTracingTest$Traced.class"))
        {
            // The entry path is the binary name with dots turned into slashes, which is where the
            // loader looks for the class.
            out.putNextEntry(new JarEntry(TRACED.replace('.', '/') + ".class"));
            // The class bytes are read from the test's own class path, beside ClassLoadTracingTest
            // in the same package.
            in.transferTo(out);
            out.putNextEntry(new JarEntry("r/data.txt"));
            out.write('x');
        }
        ConfigurationOrigin origin = new ConfigurationOrigin(ConfigurationType.MAIN_CODE_SOURCE_ELEMENT, "test");
        // With a null parent, traced is the initiating loader for java.lang.Object and String, as
        // the expected Initiating loader: traced:0 lines show.
        PolicyClassLoader loader =
            new PolicyClassLoader("traced", VersionNumber.ZERO, null, origin, ConfigurationPolicy.MAIN,
                                  SearchSequence.STANDARD, ProtectionPolicy.MAIN_PERMISSIONS);
        loader.addCodeSource(jar.toFile(), origin);
        // The expected lines put committed right after created, before any class event.
        loader.commit();
        // Defining Traced also resolves its superclass Object, which is why Object is traced
        // between "to be defined" and "found" for Traced.
        loader.loadClass(TRACED);
        loader.loadClass("java.lang.String");
        assertThrows(ClassNotFoundException.class, () -> loader.loadClass("no.Such"));
        loader.getResource("r/data.txt");
        loader.getResource("r/none.txt");
        // Closing produces the closing and destroyed events, which are the last expected lines.
        loader.close();
        // Copied so that the next call's lines.clear() cannot empty a list a test still holds.
        return new ArrayList<String>(lines);
    }

    private static void assertLines(List<String> lines, String... starts)
    {
        // Counts must match exactly and each line is matched by prefix, so an extra or missing
        // event fails the test.
        assertEquals(starts.length, lines.size(), lines.toString());
        for (int i = 0; i < starts.length; i++)
            assertTrue(lines.get(i).startsWith(starts[i]), lines.get(i));
    }

    @Test
    void eachKindTracesItsListenersEvents() throws Exception
    {
        String loader = "ClassLoader %s: traced:0 (ID #";
        // class+loader combines the two kinds, and no resource or code-source line is expected.
        assertLines(trace("class+loader"),
                    String.format(loader, "created"), String.format(loader, "committed"),
                    "Class to be defined: " + TRACED, "Class found: java.lang.Object. Initiating loader: traced:0",
                    "Class found: " + TRACED + ". Loader: traced:0",
                    "Class found: java.lang.String. Initiating loader: traced:0",
                    "Class not found: no.Such", String.format(loader, "closing"),
                    String.format(loader, "destroyed"));

        List<String> lines = trace("resource+code-source");
        // With only resource and code-source events on, the first line is the creation of this
        // run's jar as a code source.
        assertTrue(lines.get(0).startsWith("Code-source created: " + dir.resolve("t" + runs + ".jar")), lines.toString());
        assertTrue(lines.contains("Resource not found: r/none.txt. Loader: traced:0"), lines.toString());
        // The found resource's URL is a jar URL, with ! between the jar path and the entry.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("Resource found: ") && l.contains("t" + runs + ".jar!/r/data.txt")),
                   lines.toString());
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("Code-source manifest processed: ")), lines.toString());
        // No line may start with Class, so class events stay off.
        assertFalse(lines.stream().anyMatch(l -> l.startsWith("Class")), lines.toString());
    }

    @Test
    void filtersSelectByEventAndName() throws Exception
    {
        // After a colon comes a name pattern: java.lang.S* matches String here but not Object or
        // Traced.
        assertLines(trace("class-found:java.lang.S*"), "Class found: java.lang.String.");
        // *$Traced matches Traced in both of its class events. After ~, r/d.* matches r/data.txt,
        // and resource-found leaves out the miss on r/none.txt.
        assertLines(trace("class:*$Traced+resource-found~r/d.*"),
                    "Class to be defined: " + TRACED, "Class found: " + TRACED, "Resource found: ");
        // Commas separate names: x.Y never occurs, while no.Such does. loader-created limited to
        // loader.other matches nothing, since only traced is created.
        assertLines(trace("class-not-found:x.Y,no.Such+loader-created:loader.other"), "Class not found: no.Such");
        // An unknown selector is reported and the rest still apply.
        assertLines(trace("class-founds+loader-closed:loader.traced"),
                    "Unknown value for " + KEY + ": class-founds", "ClassLoader closing: traced:0");
    }

    @Test
    void modifiersAnnotateEachLine() throws Exception
    {
        // thread prefixes the current Thread's toString and tcl adds TCL= with the context loader.
        // stack appends frames, each starting on a new line with four spaces and at.
        String line = trace("loader-created+thread+tcl+stack").get(0);
        String prefix = Thread.currentThread() + " TCL=";
        assertTrue(line.startsWith(prefix) && line.contains("ClassLoader created: traced:0"), line);
        assertTrue(line.contains(ClassLoadLogger.EOL + "    at "), line);
        // With xstack, the first line holds the event text ending in ")" and the next line is the
        // first frame, in loaderCreated.
        String[] xstack = trace("loader-created+xstack").get(0).split(ClassLoadLogger.EOL);
        assertTrue(xstack[0].startsWith("ClassLoader created: traced:0") && xstack[0].endsWith(")"), xstack[0]);
        assertTrue(xstack[1].startsWith("\tat oracle.classloader.EventDispatcher.loaderCreated"), xstack[1]);
    }

    @Test
    void aLoaderNameAfterCodeSourceIsIgnoredWithAWarning() throws Exception
    {
        // A loader filter after code-source is refused, and with nothing else selected the warning
        // is the only line.
        assertLines(trace("code-source:loader.traced"), "A loader name cannot be used as a code-source filter; "
                    + "\"code-source:loader.traced\" is ignored.");
    }

    @Test
    void helpAndAnUnknownOptionStopTheStart() throws Exception
    {
        lines.clear();
        // init takes its options from the property, not from an argument. help logs usage that
        // lists the selectors, loader-collect among them, and init returns false.
        System.setProperty(KEY, "class+help");
        assertFalse(ClassLoadTracing.init());
        assertTrue(lines.get(0).contains("loader-collect") && lines.get(0).contains(KEY), lines.toString());

        lines.clear();
        // An unknown option makes activation return false, logs one line and writes the error back
        // into the property.
        assertFalse(ClassLoadTracing.activate("class+bogus"));
        assertEquals(List.of("Unsupported option for " + KEY + ": \"bogus\""), lines);
        assertEquals("Unsupported option: bogus", System.getProperty(KEY));

        // all raises the logger to Level.ALL, and adding default brings it back to DEFAULT_LEVEL.
        ClassLoadTracing.activate("all");
        assertEquals(Level.ALL, ClassLoadLogger.getLogger().getLevel());
        ClassLoadTracing.activate("all+default");
        assertEquals(ClassLoadLogger.DEFAULT_LEVEL, ClassLoadLogger.getLogger().getLevel());
    }
}
