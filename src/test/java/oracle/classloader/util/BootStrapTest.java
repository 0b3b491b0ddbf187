/*
 * Launches BootStrap in child JVMs, with the framework's code source as the class path, and checks
 * each run's exit status, stdout and stderr. buildExample compiles the examples tree once into the
 * shared temporary directory, using the in-process javac and jar tools. Each test then points the
 * launcher at a boot document: either examples/boot.xml, with example.build naming the build
 * directory, or a document written on the spot. The cases cover both ways of starting, document
 * errors, the class.load.boot.config property, a document without a system loader, an unsupported
 * trace option, and framework calls made from inside an application.
 */
package oracle.classloader.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.spi.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the launcher in fresh JVMs: the example of examples/ (built here as the README builds it)
 * with both starts, and bad boot documents.
 */
class BootStrapTest
{
    /**
     * Static, so the build made once in buildExample is shared by every test and removed only
     * after the class finishes.
     */
    @TempDir
    static Path dir;

    static Path build;

    @BeforeAll
    static void buildExample() throws Exception
    {
        build = dir.resolve("build");
        String src = "examples/src/";
        // Greeting is compiled alone into lib, Words into classes and Main against both into main,
        // and only Main's classes are packed into app.jar. These are the three code sources that
        // the nosystem document lists under build.
        tool("javac", "-d", build + "/lib", src + "lib/example/lib/Greeting.java");
        tool("javac", "-d", build + "/classes", src + "app/example/app/Words.java");
        tool("javac", "-cp", build + "/lib" + File.pathSeparator + build + "/classes",
             "-d", build + "/main", src + "app/example/app/Main.java");
        tool("jar", "cf", build + "/app.jar", "-C", build + "/main", ".");
    }

    @Test
    void bootsTheExampleWithBothStarts() throws Exception
    {
        // The empty start runs BootStrap as a plain main class, and the second also installs
        // PolicyClassLoader as the system class loader.
        String[][] starts = { {}, { "-Djava.system.class.loader=oracle.classloader.PolicyClassLoader" } };
        for (String[] start : starts)
        {
            List<String> options = new ArrayList<>(Arrays.asList(start));
            options.add("-Dexample.build=" + build);
            String[] result = boot(options, "examples/boot.xml", "one", "two");
            // stderr is the assertion message, so a non-zero exit shows the launcher's error.
            assertEquals("0", result[0], result[2]);
            String out = result[1];
            // The name is read in this JVM, so the check holds only if the child uses the same
            // main loader name.
            String mainLoader = ClassLoadEnvironment.getMainLoaderName();
            assertTrue(out.contains("Hello, example, from the shared library."), out);
            assertTrue(out.contains("arguments: one two"), out);
            assertTrue(out.contains("example.app.Main loaded by " + mainLoader), out);
            assertTrue(out.contains("example.app.Words loaded by " + mainLoader), out);
            // Greeting must come from its own loader, example.greeting, and not from the main
            // loader.
            assertTrue(out.contains("example.lib.Greeting loaded by example.greeting"), out);
            assertTrue(out.contains("context loader: " + mainLoader), out);
            // Only the start that sets java.system.class.loader expects the system loader to
            // report the API loader's name.
            if (start.length > 0)
            {
                assertTrue(out.contains("system loader: " + ClassLoadEnvironment.getAPILoaderName()), out);
            }
        }
    }

    @Test
    void badDocumentsNameFileAndLine() throws Exception
    {
        String[][] cases =
        {
            { "<boot>\n  <unknown/>\n</boot>\n", "line 2: Unknown element 'unknown'" },
            // Malformed XML: the parser's error, to which the launcher adds the file.
            { "<boot>\n\n  <main-class-loader name=>\n</boot>\n", "line 3: " },
            { "<boot>\n</boot>\n", "line 2: Did not find required <main-class-loader>" },
        };
        for (int i = 0; i < cases.length; i++)
        {
            Path doc = dir.resolve("bad" + i + ".xml");
            Files.writeString(doc, cases[i][0]);
            String[] result = boot(new ArrayList<>(), doc.toString());
            assertNotEquals("0", result[0]);
            // Every bad document must end with a non-zero status and name its path followed by the
            // line and message.
            assertTrue(result[2].contains(doc + ", " + cases[i][1]), result[2]);
        }
    }

    @Test
    void readsAnAbsoluteBootConfig() throws Exception
    {
        // The absolute path given in class.load.boot.config takes the place of the document
        // argument, so one is the only argument the application receives.
        String doc = new File("examples/boot.xml").getAbsolutePath();
        String[] result = boot(List.of("-Dexample.build=" + build, "-Dclass.load.boot.config=" + doc), "one");
        assertEquals("0", result[0], result[2]);
        assertTrue(result[1].contains("arguments: one"), result[1]);
    }

    @Test
    void bootsWithoutASystemClassLoaderElement() throws Exception
    {
        // Each path=' prefix is rewritten to begin with the build directory, so the document names
        // the three locations in full.
        Path doc = Files.writeString(dir.resolve("nosystem.xml"),
            ("<boot><main-class-loader name='main' version='1.0' parent='api' main-class='example.app.Main'>"
             + "<code-source path='app.jar'/><code-source path='classes'/><code-source path='lib'/>"
             + "</main-class-loader></boot>").replace("path='", "path='" + build + "/"));
        String[] result = boot(List.of(), doc.toString());
        assertEquals("0", result[0], result[2]);
        // With all three code sources in a single main loader, Greeting is now loaded by main
        // itself.
        assertTrue(result[1].contains("example.lib.Greeting loaded by main"), result[1]);
    }

    @Test
    void anUnknownTraceOptionEndsTheStart() throws Exception
    {
        // An unsupported trace value is printed to stdout and the application never starts, yet
        // the exit status is still 0.
        String[] result = boot(List.of("-Dexample.build=" + build, "-Dclass.load.trace=bogus"), "examples/boot.xml");
        assertEquals("0", result[0], result[2]);
        assertTrue(result[1].contains("Unsupported option for class.load.trace: \"bogus\""), result[1]);
        assertFalse(result[1].contains("arguments:"), result[1]);
    }

    /** Under the default transfer mode, with leak detection on. */
    @Test
    void theApplicationGetsTheFrameworksOwnClasses() throws Exception
    {
        Path calls = Files.createDirectories(dir.resolve("calls"));
        // Calls uses framework API from inside the application: a code-source visit, a child
        // loader that is created and closed, a resource lookup, and leak detection state.
        Path src = Files.writeString(calls.resolve("Calls.java"), String.join("\n",
            "import oracle.classloader.*;",
            "import oracle.classloader.util.*;",
            "public class Calls {",
            "  public static void main(String[] args) {",
            "    PolicyClassLoader main = ClassLoaderQuery.getMainLoader();",
            "    ClassLoaderQuery.visitCodeSourcesInSearchOrder(main, (source, loader) -> true, true, false);",
            "    PolicyClassLoader held = new PolicyClassLoader(\"held\", VersionNumber.ZERO, main,",
            "        new ConfigurationOrigin(ConfigurationType.MAIN_CODE_SOURCE_ELEMENT, \"calls\"),",
            "        ConfigurationPolicy.MAIN, SearchSequence.STANDARD, ProtectionPolicy.MAIN_PERMISSIONS);",
            "    held.close();",
            "    System.out.println(ClassLoaderQuery.getResource(main, true, \"Calls.class\").getURL() + \" \"",
            "        + (main.getScope() == ClassLoaderScope.MAIN) + \" \" + LoaderLeakDetector.isActive() + \" \"",
            "        + LoaderLeakDetector.getClosedButNotCollected(true) + \" \" + held.getName());",
            "  }",
            "}"));
        // Compiled against the framework's code source, so the classes Calls links against at run
        // time must resolve from the main loader.
        tool("javac", "-cp", framework(), "-d", calls.toString(), src.toString());
        Path doc = Files.writeString(dir.resolve("calls.xml"),
            "<boot><system-class-loader name='api' version='1.0' parent='jre.extension'/>"
            + "<main-class-loader name='main' version='1.0' parent='api' main-class='Calls'>"
            + "<code-source path='" + calls + "'/></main-class-loader></boot>");
        // Setting class.load.leak.detection with no value gives an empty string, which turns
        // detection on.
        String[] result = boot(List.of("-Xmx64m", "-Dclass.load.leak.detection"), doc.toString());
        assertEquals("0", result[0], result[2]);
        // Expected output: the URL ending in /Calls.class, a true scope check, active detection,
        // and held listed as closed but not collected. held is still referenced afterwards by
        // held.getName().
        assertTrue(result[1].contains("/Calls.class true true [ClassLoader held:0 (ID #"), result[1]);
    }

    private static void tool(String name, String... args)
    {
        // findFirst(...).get() throws if the JDK lacks the tool, and a non-zero status fails the
        // build.
        assertEquals(0, ToolProvider.findFirst(name).get().run(System.out, System.err, args));
    }

    private static String framework() throws Exception
    {
        // The directory or jar that holds BootStrap, used both to compile Calls and as the child's
        // -cp.
        return new File(BootStrap.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    /** Runs the launcher; returns exit status, stdout and stderr. */
    private static String[] boot(List<String> options, String... args) throws Exception
    {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        // Opens the java.lang package of java.base to unnamed-module code, which is where the
        // framework classes run in the child.
        command.add("--add-opens=java.base/java.lang=ALL-UNNAMED");
        command.add("-cp");
        command.add(framework());
        command.addAll(options);
        command.add(BootStrap.class.getName());
        command.addAll(Arrays.asList(args));
        // Every run writes to the same out and err files, which each start truncates, so runs must
        // not overlap.
        File out = dir.resolve("out").toFile();
        File err = dir.resolve("err").toFile();
        Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
        // A child still running after 60 seconds fails the test before exitValue is called, since
        // exitValue would throw for a live process.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return new String[] { String.valueOf(process.exitValue()),
                              Files.readString(out.toPath()), Files.readString(err.toPath()) };
    }
}
