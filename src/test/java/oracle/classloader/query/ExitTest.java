/*
 * Boots the written application in a child JVM for each case and returns the merged output. The
 * first case stops at class transfer before main runs; the second stops after main has printed,
 * despite the application's minute-long thread.
 */
package oracle.classloader.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import oracle.classloader.util.BootStrap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the launcher in fresh JVMs, since Exit after startup ends the process. */
class ExitTest
{
    @TempDir
    static Path dir;

    @Test
    void endsBeforeMainOrOnceStartupReportsAreLogged() throws Exception
    {
        // Only the files are written; this class does not extend App, so nothing is booted in this
        // JVM.
        App.write(dir);
        // The transfer query reports the defining loader of app.Main, then Exit ends the process
        // before main runs.
        String out = launch("-Dclass.load.transfer.query=LoadClass(app.Main)+Exit");
        assertTrue(out.contains("Defining loader: main:1.0"), out);
        assertFalse(out.contains("main ran"), out);
        // The application leaves a thread running for a minute: only Exit ends the process soon.
        out = launch("-Dclass.load.start.query=ListClasses(lib)+Exit");
        assertTrue(out.contains("hi main ran wait") && out.contains("lib.Greeting"), out);
    }

    private static String launch(String query) throws Exception
    {
        Path out = dir.resolve("out");
        // The class path is the location BootStrap was loaded from, and the query system property
        // sits before the main class so the JVM reads it as an option.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "--add-opens=java.base/java.lang=ALL-UNNAMED", "-cp",
            Path.of(BootStrap.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
            query, BootStrap.class.getName(), dir.resolve("boot.xml").toString(), "wait")
            .redirectErrorStream(true).redirectOutput(out.toFile()).start();
        // Thirty seconds is well under the thread's sixty, so a timeout means Exit did not end the
        // process; the output is the failure message.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS), Files.readString(out));
        assertEquals(0, process.exitValue());
        return Files.readString(out);
    }
}
