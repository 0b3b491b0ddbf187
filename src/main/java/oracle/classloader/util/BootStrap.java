package oracle.classloader.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;

import oracle.classloader.query.QueryProcessor;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Starts an application from a boot document:
 * <pre>
 *   java -jar &lt;framework jar&gt; [&lt;boot document&gt;.xml] [application arguments...]
 * </pre>
 * The first argument is the boot document when it ends in ".xml"; otherwise the default document
 * is read (relative to the home directory, the current directory) and every argument goes to the
 * application. The loaders are built from the document, the transfer queries run, then the
 * main class runs in the main loader (also the thread's context loader), then the startup
 * queries.
 */
public class BootStrap
{
    public static void main(String[] args) throws Throwable
    {
        File homeDirectory = new File(System.getProperty("user.dir"));
        File document;
        // Only the first argument is checked, and the ".xml" suffix is case-sensitive.
        if (args.length > 0 && args[0].endsWith(".xml"))
        {
            document = new File(args[0]);
            // The document name is dropped, so the application sees only the arguments after it.
            args = Arrays.copyOfRange(args, 1, args.length);
        }
        else
        {
            document = new File(ClassLoadEnvironment.getDefaultInitialLoadersConfigurationOrigin());
            // A relative default document is resolved against user.dir, the home directory.
            if (!document.isAbsolute())
            {
                document = new File(homeDirectory, document.getPath());
            }
        }
        // This path prefixes parse error messages.
        String origin = document.getPath();

        MainClass main = null;
        try
        {
            // When the JVM was started with the framework as its system loader there is nothing
            // to replace.
            XMLConfiguration config =
                new XMLConfiguration(args, new FileInputStream(document), homeDirectory, origin,
                                     !ClassLoadEnvironment.isJavaSystemClassLoader(), null, null);
            main = InitialLoadersFactory.create(config);
        }
        catch (SAXParseException e)
        {
            // Malformed XML: the parser's own message carries no origin.
            fail(origin + ", line " + e.getLineNumber() + ": " + e.getMessage());
        }
        catch (SAXException | FileNotFoundException e)
        {
            // fail exits the JVM, so main is set whenever the queries below run.
            fail(e.getMessage());
        }

        QueryProcessor.executeTransferQueries(ClassLoadLogger.getLogger());
        // A transfer query can ask to exit, and then the main class never runs.
        if (QueryProcessor.shouldExit())
        {
            return;
        }
        try
        {
            // Exceptions other than ClassNotFoundException leave main unchanged, and the startup
            // queries are skipped.
            main.run();
        }
        catch (ClassNotFoundException e)
        {
            fail(e.getMessage());
        }
        // Startup queries run only after the main class returns normally.
        QueryProcessor.executeStartupQueries();
    }

    private static void fail(String message)
    {
        System.err.println(message);
        // Every boot failure ends the JVM with status 1.
        System.exit(1);
    }
}
