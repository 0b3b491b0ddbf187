package oracle.classloader.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.spi.ToolProvider;

import oracle.classloader.util.InitialLoadersFactory;
import oracle.classloader.util.XMLConfiguration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * The query tests' application: shared library "lib" (lib.Greeting), unimported library "other"
 * (another lib.Greeting), main classes app.Main and app.Words. Main prints "hi main ran" and its
 * arguments; given any, it leaves a thread running for a minute. A subclass boots it in its JVM.
 */
abstract class App
{
    @TempDir
    static Path dir;

    /** Writes the application under dir; returns its boot document. */
    static Path write(Path dir) throws Exception
    {
        compile(dir, "lib", "Greeting", "package lib; public class Greeting { public static String hi() { return \"hi\"; } }");
        // "other" defines a second lib.Greeting without hi(), giving the duplicate-class queries
        // two definitions.
        compile(dir, "other", "Greeting", "package lib; public class Greeting { }");
        compile(dir, "app", "Words", "package app; public class Words { public static String of(String[] a) { return String.join(\" \", a); } }");
        // Main needs lib and Words already compiled, so it comes last.
        compile(dir, "app", "Main", "package app; public class Main { public static void main(String[] a) {"
            + " System.out.println(lib.Greeting.hi() + \" main ran \" + Words.of(a)); if (a.length > 0) new Thread(() -> {"
            + " try { Thread.sleep(60000); } catch (InterruptedException e) { } }).start(); } }");
        String xml = "<boot><system-class-loader name='api' version='1.0' parent='jre.extension'/>\n"
            + "<shared-library name='lib' version='1.0' parent='api'><code-source path='lib'/></shared-library>\n"
            + "<shared-library name='other' version='1.0' parent='api'><code-source path='other'/></shared-library>\n"
            + "<main-class-loader name='main' version='1.0' parent='api' main-class='app.Main'>\n"
            + " <code-source path='app'/><import-shared-library name='lib'/></main-class-loader></boot>\n";
        // The code-source paths are made absolute by prefixing the application directory.
        return Files.writeString(dir.resolve("boot.xml"), xml.replace("path='", "path='" + dir + "/"));
    }

    /** Compiles the source of class name into dir/out, against the framework, lib and out. */
    static void compile(Path dir, String out, String name, String source) throws Exception
    {
        Path path = Files.writeString(Files.createDirectories(dir.resolve("src/" + out)).resolve(name + ".java"), source);
        // The test class path supplies the framework; lib and the output directory let Main see
        // Greeting and Words.
        String cp = String.join(File.pathSeparator, System.getProperty("java.class.path"), dir + "/lib", dir + "/" + out);
        assertEquals(0, ToolProvider.findFirst("javac").get().run(System.out, System.err,
                                                                   "-cp", cp, "-d", dir + "/" + out, path.toString()));
    }

    @BeforeAll
    static void boot() throws Exception
    {
        Path boot = write(dir);
        // Builds the initial loaders from the boot document once for the whole test class.
        InitialLoadersFactory.create(new XMLConfiguration(new String[0],
            new FileInputStream(boot.toFile()), dir.toFile(), boot.toString(), false, null, null));
    }

    /** Runs one query through QueryProcessor; returns its result as text. */
    static String run(String spec)
    {
        // The spec must hold exactly one query.
        Object[] results = QueryProcessor.executeQueries(spec);
        assertEquals(1, results.length);
        return String.valueOf(results[0]);
    }
}
