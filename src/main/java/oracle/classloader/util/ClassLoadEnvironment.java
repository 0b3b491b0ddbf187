package oracle.classloader.util;

import java.io.File;
import java.io.IOException;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import oracle.classloader.ClassLoaderQuery;
import oracle.classloader.ClassLoaderScope;
import oracle.classloader.CodeSourceAccessor;
import oracle.classloader.CodeSourceVisitor;
import oracle.classloader.ConfigurationPolicy;
import oracle.classloader.PolicyClassLoader;
import oracle.classloader.ProtectionPolicy;
import oracle.classloader.ResourceAccessor;
import oracle.classloader.ResourceDataAccessor;
import oracle.classloader.SearchPolicy;
import oracle.classloader.SharedCodeSource;
import oracle.classloader.SharedCodeSourceSet;
import oracle.classloader.SharedCodeSourceURL;
import oracle.classloader.query.Query;
import oracle.classloader.query.QueryProcessor;

/**
 * The environment of the framework: the one place that names the system properties it reads,
 * with their defaults, and the names and versions of the initial loaders.
 * <p>
 * Every property is read when its getter is called, except where a caller keeps the value in a
 * static field (the code-source settings of SharedCodeSourceSet, the log settings of
 * ClassLoadLogger once its logger exists, the test-environment flag of LoaderLeakDetector).
 */
public class ClassLoadEnvironment
{
    /** Time at which the framework was loaded, the origin of the up time. */
    public static final long START_TIME = System.currentTimeMillis();

    /**
     * Classes always transferred to the main loader, loaded or not at boot time: the query
     * interface and processor, the types that the application hands to ClassLoaderQuery or gets
     * back from it, and the leak detector must be the same classes for the application as for the
     * framework.
     */
    public static final String[] FIXED_TRANSFER_CLASSES =
    {
        Query.class.getName(),
        QueryProcessor.class.getName(),
        ClassLoaderQuery.class.getName(),
        ClassLoadEnvironment.class.getName(),
        ClassLoaderScope.class.getName(),
        CodeSourceVisitor.class.getName(),
        CodeSourceAccessor.class.getName(),
        ResourceAccessor.class.getName(),
        ResourceDataAccessor.class.getName(),
        LoaderLeakDetector.class.getName(),
        LoaderLeakDetector.State.class.getName(),
    };

    /** Framework classes that the API loader and every loader below it take from the framework. */
    public static final Class[] FRAMEWORK_EXTERNAL_CLASSES =
    {
        PolicyClassLoader.class,
        ClassLoaderQuery.class,
        ClassLoadEnvironment.class,
        Query.class,
        QueryProcessor.class,
    };

    /**
     * Every key below starts with this prefix. The code.source.boot message in ClassLoadText
     * spells out "class.load.transfer.mode" in full, so renaming the prefix or that key means
     * changing that message as well.
     */
    private static final String PREFIX = "class.load.";

    private static final String TRACE_KEY            = PREFIX + "trace";
    private static final String TRACE_LEVEL_KEY      = PREFIX + "trace.level";
    private static final String LOG_LEVEL_KEY        = PREFIX + "log.level";
    private static final String LOG_FILE_KEY         = PREFIX + "log.file";
    private static final String START_QUERY_KEY      = PREFIX + "start.query";
    private static final String TRANSFER_QUERY_KEY   = PREFIX + "transfer.query";
    private static final String TRANSFER_MODE_KEY    = PREFIX + "transfer.mode";
    private static final String TRANSFER_CLASSES_KEY = PREFIX + "transfer.classes";
    private static final String EXTERNAL_CLASSES_KEY = PREFIX + "external.classes";
    private static final String LEAK_DETECTION_KEY   = PREFIX + "leak.detection";
    private static final String TEST_ENVIRONMENT_KEY = PREFIX + "test.environment";
    private static final String MAIN_SYSTEM_KEY      = PREFIX + "main.system.loader";
    private static final String CLEAN_JRE_KEY        = PREFIX + "clean.jre.loaders";
    private static final String BOOT_CONFIG_KEY      = PREFIX + "boot.config";
    private static final String LRU_SIZE_KEY         = PREFIX + "code.source.lru.size";
    private static final String IDLE_TICKS_KEY       = PREFIX + "code.source.idle.ticks";
    private static final String FILE_SHARING_KEY     = PREFIX + "maximize.file.sharing";
    private static final String EXTENSION_KEY        = PREFIX + "ext.dirs";
    private static final String API_EXTENSION_KEY    = PREFIX + "api.ext.dirs";

    /**
     * Used only by loadQueryClass to complete a query name given without a package.
     */
    private static final String QUERY_PACKAGE = Query.class.getPackageName();

    private static final String ROOT_LOADER_NAME      = "jre.bootstrap";
    private static final String EXTENSION_LOADER_NAME = "jre.extension";
    private static final String API_LOADER_NAME       = "api";
    private static final String MAIN_LOADER_NAME      = "main";
    private static final String QUERY_LOADER_NAME     = "query";

    private static final VersionNumber API_VERSION  = new VersionNumber("1.0");
    private static final VersionNumber MAIN_VERSION = new VersionNumber("1.0");

    /** The MAIN scope lies above APPLICATION (3), leaving a level free between them. */
    private static final int MAIN_SCOPE_LEVEL = 5;

    /**
     * Compared with Runtime.version().feature(), the feature release alone: 17.0.8 counts as 17.
     */
    private static final int MINIMUM_JAVA_VERSION = 17;

    /**
     * Starts at 0, and incrementAndGet hands out 1 first, so the loaders are named query1, query2
     * and so on. Being atomic, two concurrent calls never get the same name.
     */
    private static final AtomicInteger queryLoaderCount = new AtomicInteger();

    private ClassLoadEnvironment()
    {
    }

    /** @return the value of the system property, or null when it is not set */
    public static String getProperty(String key)
    {
        return System.getProperty(key);
    }

    //
    // Loaders
    //

    /** @return the name of the loader over the JRE boot class path */
    public static String getRootLoaderName()
    {
        return ROOT_LOADER_NAME;
    }

    /** @return the name of the loader over the JRE extensions */
    public static String getExtensionLoaderName()
    {
        return EXTENSION_LOADER_NAME;
    }

    /** @return the name of the API loader, the &lt;system-class-loader&gt; of a boot document */
    public static String getAPILoaderName()
    {
        return API_LOADER_NAME;
    }

    /** @return the name of the main loader, the &lt;main-class-loader&gt; of a boot document */
    public static String getMainLoaderName()
    {
        return MAIN_LOADER_NAME;
    }

    /** @return the version the API loader is created with */
    public static VersionNumber getAPIVersion()
    {
        return API_VERSION;
    }

    /** @return the version the main loader is created with when it is the system loader */
    public static VersionNumber getMainVersion()
    {
        return MAIN_VERSION;
    }

    /** @return the level of ClassLoaderScope.MAIN */
    public static int getMainScopeLevel()
    {
        return MAIN_SCOPE_LEVEL;
    }

    //
    // Logging and tracing
    //

    /** @return the name of the class-loading logger */
    public static String getLogName()
    {
        return "oracle.classloader";
    }

    /** @return the property naming the log file; unset, the log goes to System.out */
    public static String getLogFileKey()
    {
        return LOG_FILE_KEY;
    }

    /** @return the property holding the log level (off, severe, ... finest, all; default config) */
    public static String getLogLevelKey()
    {
        return LOG_LEVEL_KEY;
    }

    /** @return the property holding the trace options */
    public static String getTraceKey()
    {
        return TRACE_KEY;
    }

    /** @return the trace options, or null for no tracing */
    public static String getTraceOptions()
    {
        return getProperty(TRACE_KEY);
    }

    /** @return the level of trace events; INFO unless the property names another level */
    public static Level getTraceLogLevel()
    {
        String name = getProperty(TRACE_LEVEL_KEY);
        if (name != null)
        {
            try
            {
                // Trimming and upper-casing let " fine " parse as FINE. Locale.ROOT keeps a
                // default locale with special case rules from turning the name into something
                // Level.parse rejects. Level.parse also accepts a number, for example "800" for
                // INFO.
                return Level.parse(name.trim().toUpperCase(Locale.ROOT));
            }
            catch (IllegalArgumentException e)
            {
                // Not a level: the default applies.
            }
        }
        return Level.INFO;
    }

    /** @return the property holding the queries run before the application's main */
    public static String getTransferQueryKey()
    {
        return TRANSFER_QUERY_KEY;
    }

    /** @return the property holding the queries run when startup completes */
    public static String getStartQueryKey()
    {
        return START_QUERY_KEY;
    }

    /** @return the queries to run before the application's main, or null */
    public static String getTransferQuery()
    {
        return getProperty(TRANSFER_QUERY_KEY);
    }

    /** @return the queries to run when startup completes, or null */
    public static String getStartQuery()
    {
        return getProperty(START_QUERY_KEY);
    }

    //
    // Boot
    //

    /**
     * @return how framework classes reach the main loader: 0 the classes the framework has
     * loaded, 1 every class of the framework's code source, 2 delegation to the JRE system
     * loader. Any other value gives 0.
     */
    public static int getClassTransferMode()
    {
        int mode = getInt(TRANSFER_MODE_KEY, 0);
        // Values out of range fall back to 0, for example "3" or "-1". A value that is not a
        // number already gives 0 through getInt.
        return (mode >= 0 && mode <= 2) ? mode : 0;
    }

    /** @return the path of the boot document, relative to the home directory */
    public static String getDefaultInitialLoadersConfigurationOrigin()
    {
        return PropertyUtils.getProperty(BOOT_CONFIG_KEY, "boot.xml");
    }

    /**
     * Fails unless the JVM is at least the version the framework is built for.
     */
    public static void assertValidRuntime()
    {
        int version = Runtime.version().feature();
        if (version < MINIMUM_JAVA_VERSION)
        {
            throw new IllegalStateException("Java " + MINIMUM_JAVA_VERSION +
                                            " or later is required; running " + version + ".");
        }
    }

    /**
     * Installs the framework's URL handler factory, so that the URLs of code-source resources
     * open.
     */
    public static void initURLHandling() throws IOException
    {
        SharedCodeSourceURL.register();
    }

    /** @return true when a code-source URL may install the URL handler factory on first use */
    public static boolean autoInstallURLHandlerFactory()
    {
        return true;
    }

    /** @return true when closed loaders are to be watched for leaks */
    public static boolean activateLoaderLeakDetection()
    {
        return PropertyUtils.getBooleanProperty(LEAK_DETECTION_KEY, false);
    }

    /** @return true when leaks must fail the tests (unless fail.on.leak says otherwise) */
    public static boolean isOracleTestEnvironment()
    {
        return PropertyUtils.getBooleanProperty(TEST_ENVIRONMENT_KEY, false);
    }

    /** @return the static ClassLoader field tried when "scl" cannot be set */
    public static String getBackupSystemClassLoaderFieldName()
    {
        return "systemClassLoader";
    }

    /** @return true when the main loader, not the API loader, is to be the system loader */
    public static boolean setMainAsSystemLoader()
    {
        return PropertyUtils.getBooleanProperty(MAIN_SYSTEM_KEY, false);
    }

    /** @return true when the JRE loaders are to be cut off once the loaders are built */
    public static boolean cleanJRELoaders()
    {
        return PropertyUtils.getBooleanProperty(CLEAN_JRE_KEY, false);
    }

    /** @return true when the JVM runs with the framework's loader as its system loader */
    public static boolean isJavaSystemClassLoader()
    {
        return PolicyClassLoader.class.getName().equals(getProperty("java.system.class.loader"));
    }

    /** @return the manifest attribute naming the class whose main() initializes an extension */
    public static String getExtensionInitAttribute()
    {
        return "Extension-Init-Class";
    }

    /**
     * Drops the framework's own jar from the JRE extension paths: its classes come from the
     * framework, never from the extension loader.
     *
     * @param paths the jar and zip paths found in the JRE extension directories
     * @return the paths to add to the extension loader
     */
    public static List filterJREExtensionCodeSource(List paths) throws IOException
    {
        CodeSource source = ClassLoadEnvironment.class.getProtectionDomain().getCodeSource();
        // A framework loaded from something other than a file cannot be matched against file
        // paths. The list given is then returned itself, not a copy.
        if (source == null || !"file".equals(source.getLocation().getProtocol()))
        {
            return paths;
        }
        // The URL path is percent-encoded, with a space as %20, so it is decoded before a File is
        // built from it. Both sides are made canonical so that ".." segments and links still
        // compare equal. An IOException here or in the loop fails the whole filter.
        File own = new File(URLParseUtil.decode(source.getLocation().getPath())).getCanonicalFile();
        List result = new ArrayList();
        for (Iterator i = paths.iterator(); i.hasNext(); )
        {
            // The list is raw, and every element must be a String, or this cast throws
            // ClassCastException.
            String path = (String) i.next();
            if (!new File(path).getCanonicalFile().equals(own))
            {
                result.add(path);
            }
        }
        return result;
    }

    /** @return the classes (comma-separated property) transferred besides the fixed ones, or null */
    public static List getExtraTransferClasses()
    {
        String[] names = getList(TRANSFER_CLASSES_KEY);
        // Arrays.asList gives a fixed-size list, so callers cannot add to it or remove from it. A
        // property that is set but holds no entries, such as ",,", gives an empty list, not null.
        return (names == null) ? null : Arrays.asList(names);
    }

    /** @return the classes (comma-separated property) the main loader loads as externals, or null */
    public static String[] getExternalClassNames()
    {
        return getList(EXTERNAL_CLASSES_KEY);
    }

    /** @return the property naming the main loader's extension directories */
    public static String getDefaultExtensionKey()
    {
        return EXTENSION_KEY;
    }

    /** @return the main loader's extension directory when its property is not set */
    public static String getDefaultExtensionDirectory()
    {
        return "lib" + File.separator + "ext";
    }

    /** @return the property naming the API loader's extension directories */
    public static String getDefaultApiExtensionKey()
    {
        return API_EXTENSION_KEY;
    }

    /** @return the API loader's extension directory when its property is not set */
    public static String getDefaultApiExtensionDirectory()
    {
        return "lib" + File.separator + "api-ext";
    }

    //
    // Code sources
    //

    /** @return the manifest attribute that, when present, replaces Class-Path */
    public static String getCustomManifestClassPathAtttribute()
    {
        return "Loader-Class-Path";
    }

    /**
     * @return the maintenance ticks (see ClassLoadMonitor) an open code source stays unread
     * before it is closed; negative never closes
     */
    public static int getDefaultMinimumCodeSourceIdleTicks()
    {
        // With the 60-second tick of ClassLoadMonitor, the default of 5 ticks closes a code source
        // after about five minutes unread.
        return getInt(IDLE_TICKS_KEY, 5);
    }

    /** @return true when a jar may stand in for an equal jar of the same name in another loader */
    public static boolean maximizeFileSharing()
    {
        return PropertyUtils.getBooleanProperty(FILE_SHARING_KEY, false);
    }

    /** @return how many code sources no loader uses any more are kept for reuse */
    public static int getDefaultMaximumCodeSourceLRUSize()
    {
        return getInt(LRU_SIZE_KEY, 10);
    }

    /** @return true: this environment lets every loader subscribe to an existing code source */
    public static boolean allowCodeSource(SharedCodeSource codeSource, PolicyClassLoader subscriber)
    {
        return true;
    }

    /** @return true: this environment closes every code source that has been idle long enough */
    public static boolean shouldCloseOnIdle(SharedCodeSource codeSource, int idleTicks)
    {
        return true;
    }

    //
    // Queries and reports
    //

    /**
     * @return the ClassLoader method through which the JVM loads the classes a class refers to:
     * loadClassInternal where the runtime has it, else loadClass
     */
    public static String getDependencyResolutionMethodName()
    {
        // The method is looked up again on every call; the answer is not kept.
        try
        {
            ClassLoader.class.getDeclaredMethod("loadClassInternal", String.class);
            return "loadClassInternal";
        }
        catch (NoSuchMethodException e)
        {
            return "loadClass";
        }
    }

    /**
     * @param path a code-source path, as in its URL
     * @return the path relative to the home directory when it lies below it, else the path
     */
    public static String getDisplayPath(String path)
    {
        File home = InitialLoadersFactory.getHomeDirectory();
        if (home != null)
        {
            // Worked example on Windows: a home of C:\app becomes "/C:/app/", and a path of
            // "/C:/app/lib/x.jar" shows as "lib/x.jar". On Unix, a home of /opt/app becomes
            // "/opt/app/".
            String prefix = home.getAbsolutePath().replace(File.separatorChar, '/');
            if (!prefix.startsWith("/"))
            {
                prefix = "/" + prefix; // as in a URL path: "/C:/..."
            }
            // The trailing slash keeps a home of /opt/app from matching "/opt/app2/x.jar".
            if (!prefix.endsWith("/"))
            {
                prefix += "/";
            }
            if (path.startsWith(prefix))
            {
                return path.substring(prefix.length());
            }
        }
        return path;
    }

    /**
     * Ends the process once the system has started. Forced, the process exits at once. A normal
     * shutdown runs in its own thread once the running queries are done and their results logged
     * (QueryProcessor holds its class lock meanwhile); it closes the main loader, releases every
     * code source and flushes the log before the process exits.
     */
    public static void exit(boolean force)
    {
        if (force)
        {
            // System.exit does not return, so a forced exit never starts the shutdown thread. It
            // also never closes the loaders.
            System.exit(0);
        }
        // The caller returns at once. The thread waits for the QueryProcessor class lock, so the
        // shutdown cannot start while a query still holds it.
        new Thread("class.load.shutdown")
        {
            public void run()
            {
                synchronized (QueryProcessor.class)
                {
                    // The order matters. The main loader is closed first, then the code sources
                    // are released, once no loader uses them. The log is flushed last, so messages
                    // written while closing are not lost.
                    PolicyClassLoader main = ClassLoaderQuery.getMainLoader();
                    if (main != null)
                    {
                        main.close();
                    }
                    SharedCodeSourceSet.flushAll();
                    ClassLoadLogger.flush();
                    System.exit(0);
                }
            }
        }.start();
    }

    /**
     * @return a new, uncommitted loader for a query class, a child of the main loader; null when
     * there is no main loader
     */
    public static PolicyClassLoader createQueryLoader()
    {
        PolicyClassLoader main = ClassLoaderQuery.getMainLoader();
        if (main == null)
        {
            return null;
        }
        String name = QUERY_LOADER_NAME + queryLoaderCount.incrementAndGet();
        return new PolicyClassLoader(name,
                                     VersionNumber.ZERO,
                                     main,
                                     InitialLoadersFactory.createOriginFor(
                                         InitialLoadersFactory.MAIN_CONFIG, name),
                                     ConfigurationPolicy.MAIN,
                                     SearchPolicy.STANDARD,
                                     ProtectionPolicy.MAIN_PERMISSIONS);
    }

    /**
     * Loads a query class. With aliases allowed, a name without a package is taken from the
     * package of the built-in queries.
     */
    public static Class loadQueryClass(ClassLoader loader, String queryClassName,
                                       boolean allowAlias)
        throws ClassNotFoundException
    {
        // With aliases, "DuplicateClasses" becomes the same name in the package of Query. Any dot
        // turns the alias off, so "x.Foo" is used as given. Passing true to forName runs the
        // class's static initializers now.
        if (allowAlias && queryClassName.indexOf('.') < 0)
        {
            queryClassName = QUERY_PACKAGE + "." + queryClassName;
        }
        return Class.forName(queryClassName, true, loader);
    }

    //
    // Helpers
    //

    /** @return the int value of the property, or the default when it is unset or not a number */
    private static int getInt(String key, int defaultValue)
    {
        String value = getProperty(key);
        if (value != null)
        {
            try
            {
                // Trimming lets " 5 " parse. A value outside the int range also throws
                // NumberFormatException and gets the default.
                return Integer.parseInt(value.trim());
            }
            catch (NumberFormatException e)
            {
                // Not a number: the default applies.
            }
        }
        return defaultValue;
    }

    /** @return the comma-separated entries of the property, trimmed, or null when it is unset */
    private static String[] getList(String key)
    {
        String value = getProperty(key);
        if (value == null)
        {
            return null;
        }
        // StringTokenizer already skips the empty token between two commas. The length check below
        // also drops entries that are only spaces, so "a, ,b" gives [a, b]. A property set to ""
        // gives an empty array, not null.
        StringTokenizer tokens = new StringTokenizer(value, ",");
        List result = new ArrayList();
        while (tokens.hasMoreTokens())
        {
            String token = tokens.nextToken().trim();
            if (token.length() > 0)
            {
                result.add(token);
            }
        }
        return (String[]) result.toArray(new String[result.size()]);
    }
}
