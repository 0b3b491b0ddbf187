/*
 * Builds and fills the startup class loader hierarchy. createInitialLoaders makes the boot and
 * extension PolicyClassLoaders, plus an API loader when main is to act as the system loader;
 * create later fills them in. create stores the configuration, home directory and arguments in
 * static fields, then populateLoaders does the work: it adds the JRE boot, native and extension
 * code sources, lets the configuration build the other loaders, adds the main and API extension
 * directories, and installs the chosen loader as the JVM system loader. Framework classes to be
 * shared are collected into static maps and reach the main loader through its MAIN search
 * sequence. Name-keyed factories map configuration names to origins and to search, configuration
 * and protection policies.
 */
package oracle.classloader.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;

import oracle.classloader.ClassLoaderQuery;
import oracle.classloader.ConfigurationOrigin;
import oracle.classloader.ConfigurationPolicy;
import oracle.classloader.ConfigurationType;
import oracle.classloader.DelegatingSearchPolicy;
import oracle.classloader.JVMSearchPolicy;
import oracle.classloader.MappedSearchPolicy;
import oracle.classloader.PolicyClassLoader;
import oracle.classloader.ProtectionPolicy;
import oracle.classloader.SearchPolicy;
import oracle.classloader.SearchSequence;
import oracle.classloader.SharedCodeSource;

public class InitialLoadersFactory {
    /**
     * The loader that loaded this factory. initLoaders may wrap it, mode 2 delegates framework
     * lookups to it, and cleanUpJRELoaders detaches it from its parent.
     */
    private static final ClassLoader JRE_SYSTEM_LOADER = InitialLoadersFactory.class.getClassLoader();

    /**
     * Compared by identity in populateTransferClasses to sort loaded classes into framework and
     * user maps. It is null when the lookup threw, and then every transferred class counts as
     * framework.
     */
    private static final CodeSource FW_SECURITY_CODE_SOURCE = getSecurityCodeSource();
    /**
     * Read once at class initialisation and again at the start of create. Mode 1 forces a code
     * source scan, and mode 2 turns off class collection and makes the MAIN search delegate to
     * JRE_SYSTEM_LOADER.
     */
    private static int classTransferMode = ClassLoadEnvironment.getClassTransferMode();
    private static boolean replaceSystemLoader = true;
    /**
     * Set only by createInitialLoaders. A non-null value marks the hierarchy as created and makes
     * a second call throw.
     */
    private static PolicyClassLoader bootLoader;
    private static PolicyClassLoader extensionLoader;
    private static PolicyClassLoader systemLoader;
    /**
     * Passed to each extension init class's main method. Once it is non-null,
     * configureMainAsSystemLoader stops re-reading its setting.
     */
    private static String[] mainArguments;
    private static boolean configureMainAsSystemLoader;
    /**
     * True only while config.configureLoaders runs, so code called from there can tell through
     * inConfig that the hierarchy is still being set up.
     */
    private static boolean inConfiguration;

    // keep track of classes necessary for framework.
    private static Map<String, Class> fwTransferClasses =
        new HashMap<String, Class>();

    // keep track of the classes user has overridden.
    private static Map<String, Class> userTransferClasses =
        new HashMap<String, Class>();

    /**
     * Created once by addFrameworkCodeSource and reused for every later loader.
     */
    private static SharedCodeSource fwCodeSource;
    private static String configOrigin;
    /**
     * Non-null only while create runs. It is cleared at the end, so the methods that read it, such
     * as transferFrameworkClasses, must be reached from inside create.
     */
    private static InitialLoadersConfiguration config;
    private static File homeDirectory;

    /**
     * Configuration names that the createOriginFor, createSearchPolicyFor,
     * getConfigurationPolicyFor and createProtectionPolicyFor factories match with equals. Only
     * getConfigurationPolicyFor recognises SHARED_CONFIG_PRIVATE.
     */
    public static final String BOOT_CONFIG = "boot";
    public static final String EXTENSION_CONFIG = "extension";
    public static final String SYSTEM_CONFIG = "system";
    public static final String SHARED_CONFIG = "shared";
    public static final String SHARED_CONFIG_PRIVATE = "shared-private";
    public static final String MAIN_CONFIG = "main";

    /**
     * Initialize the initial loaders.
     */
    public static MainClass create( InitialLoadersConfiguration config ) throws Exception {
        // The mode is re-read here so that the MAIN search policy built during configuration uses
        // the current environment value and not the one seen at class load.
        classTransferMode = ClassLoadEnvironment.getClassTransferMode();
        
        mainArguments = config.getCommandLineArguments();
        replaceSystemLoader = config.shouldReplaceSystemLoader();
        homeDirectory = config.getHomeDirectory();
        InitialLoadersFactory.config = config;
        ClassLoadEnvironment.assertValidRuntime();
        // If tracing setup reports failure, the JVM exits with status 0 before any loader is
        // populated.
        if ( !ClassLoadTracing.init() ) {
            System.exit(0);
        }
        ClassLoadEnvironment.initURLHandling();
        ClassLoadLogger.getLogger();
        // Leak detection is switched on only after the loaders are populated and the system loader
        // has been installed.
        MainClass main = initLoaders( config );
        if ( ClassLoadEnvironment.activateLoaderLeakDetection() ) {
            LoaderLeakDetector.activate();
        }
        // The configuration is released, but configOrigin keeps its origin if
        // getConfigurationOrigin already cached it.
        InitialLoadersFactory.config = null;
        return main;
    }
    
    public static String getConfigurationOrigin() {
        // The origin is cached only once a live configuration supplies it. Calls made before
        // create return the default without caching, so the real origin can still be picked up
        // later.
        if ( configOrigin == null ) {
            if ( config == null ) {
                // No live configuration: use the default origin.
                return ClassLoadEnvironment.getDefaultInitialLoadersConfigurationOrigin();
            }
            configOrigin = config.getOrigin();
        }
        return configOrigin;
    }

    private static synchronized MainClass initLoaders( 
        InitialLoadersConfiguration config
    ) throws Exception {
        // This branch runs only when createInitialLoaders has not run. It then wraps the JRE
        // system loader in a new PolicyClassLoader.
        if ( bootLoader == null ) {
            // See createInitialLoaders() for where we create the boot loader.
            systemLoader = new PolicyClassLoader( JRE_SYSTEM_LOADER );
        }
        MainClass result = populateLoaders( config );
        // Auto-commit of boot loaders is turned on only after every initial loader has been
        // populated.
        ConfigurationPolicy.setAutoCommitBootLoaders( true );
        return result;
    }

    static void setSystemClassLoader( 
        boolean replaceSystemLoader, 
        String systemLoaderName
    ) throws Exception {
        // The loader is found by name, so the latest loader registered as main or API becomes the
        // system loader. ClassLoaderQuery records it even when replaceSystemLoader is false.
        PolicyClassLoader systemLoader = ClassLoaderQuery.findLatestLoader( systemLoaderName );
        ClassLoaderQuery.setSystemLoader( systemLoader );
        if ( replaceSystemLoader ) {
            try {
                // Locking ClassLoader.class keeps scl and sclSet from being seen half-updated by
                // other threads. Setting sclSet makes getSystemClassLoader return this loader
                // instead of computing its own.
                synchronized( ClassLoader.class ) {
                    Field sclField = ClassLoader.class.getDeclaredField( "scl" );
                    sclField.setAccessible( true );
                    sclField.set( null, systemLoader );
                    Field sclSetField = ClassLoader.class.getDeclaredField( "sclSet" );
                    sclSetField.setAccessible( true );
                    sclSetField.setBoolean( null, true );
                }
                resetCachedSystemLoader( systemLoader );
            } catch ( Throwable e ) {
                // If the first write fails, it is retried through a field name taken from the
                // environment. The failure is logged only when that retry also fails.
                Throwable error = e;
                String fieldName = ClassLoadEnvironment.getBackupSystemClassLoaderFieldName();
                try {
                    synchronized( ClassLoader.class ) {
                        Field sclField = ClassLoader.class.getDeclaredField( fieldName );
                        sclField.setAccessible( true );
                        sclField.set( null, systemLoader );
                        error = null;
                    }
                } catch ( Throwable backupError ) {
                    error = backupError;
                }
                if ( error != null ) {
                    // At FINEST the stack trace of the last failure is logged. Otherwise only a
                    // short FINE message naming PolicyClassLoader is logged.
                    if ( ClassLoadLogger.willLog( Level.FINEST ) ) {
                        String msg = ClassLoadLogger.getText().getText( 
                            "loader.replace", 
                            PolicyClassLoader.class.getName() 
                        );
                        ClassLoadLogger.getLogger().log( Level.FINEST, msg, error );
                    } else {
                        ClassLoadLogger.log( 
                             Level.FINE, 
                             "loader.replace", 
                             PolicyClassLoader.class.getName() 
                        );
                    }
                }
            }
        }
    }
    
    private static void resetCachedSystemLoader( PolicyClassLoader systemLoader ) {
        try {
            // The loader is stored into ProviderConfig's static LOCK field. A missing class is
            // ignored silently, and any other failure is logged at FINE without being rethrown.
            Class c = Class.forName( "sun.security.jca.ProviderConfig" );
            Field lockField = c.getDeclaredField( "LOCK" );
            lockField.setAccessible( true );
            lockField.set( null, systemLoader);
        } catch ( ClassNotFoundException cnf ) {
            // Ok. Not present on every runtime, so don't bother reporting it.
        } catch ( Throwable t ) {
            ClassLoadLogger.log( Level.FINE, "Could not update cached system loader: " + t );
        }
    }

    /**
     * Called once to initialize the class loader hierarchy.
     */
    public static synchronized PolicyClassLoader createInitialLoaders( ClassLoader ourLoader ) {
        // The first check makes a second call fail. The second rejects any caller whose loader
        // differs from the one that loaded this class.
        if ( bootLoader != null ) {
            throw new IllegalStateException( 
                 "Attempted to create " + ClassLoadEnvironment.getExtensionLoaderName() + " more than once." 
            );
        } else if ( ourLoader != InitialLoadersFactory.class.getClassLoader() ) {
            throw new IllegalStateException(
                 "Expected loader " + InitialLoadersFactory.class.getClassLoader() + ", got " + ourLoader
            );
        }
        String javaHome = ClassLoadEnvironment.getProperty( "java.home" );
        // A java.version string that VersionNumber cannot parse leaves the boot loader at
        // VersionNumber.ZERO instead of failing.
        VersionNumber jreVersion = new VersionNumber( 
            ClassLoadEnvironment.getProperty( "java.version" ),
            false,
            false
        );

        // The boot loader is given a null parent, which makes it the root. Its origin is
        // java.home.
        bootLoader = new PolicyClassLoader( 
            ClassLoadEnvironment.getRootLoaderName(),
            jreVersion.isValid() ? jreVersion : VersionNumber.ZERO,
            null, 
            createOriginFor( BOOT_CONFIG, javaHome ),
            getConfigurationPolicyFor( BOOT_CONFIG ),
            createSearchPolicyFor( BOOT_CONFIG ),
            createProtectionPolicyFor( BOOT_CONFIG )
        );
        extensionLoader = new PolicyClassLoader(
            ClassLoadEnvironment.getExtensionLoaderName(), 
            VersionNumber.ZERO,
            bootLoader, 
            createOriginFor( EXTENSION_CONFIG, javaHome ),
            getConfigurationPolicyFor( EXTENSION_CONFIG ),
            createSearchPolicyFor( EXTENSION_CONFIG ),
            createProtectionPolicyFor( EXTENSION_CONFIG )
        );
        // Callers get the topmost loader created here: the extension loader, or the API loader
        // built on top of it when main is to act as the system loader.
        PolicyClassLoader result = extensionLoader;
        if ( configureMainAsSystemLoader() ) {
            // The API loader is created here, with the extension loader as parent.
            result = new PolicyClassLoader(
                ClassLoadEnvironment.getAPILoaderName(),
                ClassLoadEnvironment.getAPIVersion(),
                extensionLoader, 
                createOriginFor( SYSTEM_CONFIG, getConfigurationOrigin() ),
                getConfigurationPolicyFor( SYSTEM_CONFIG ),
                createSearchPolicyFor( SYSTEM_CONFIG ),
                createProtectionPolicyFor( SYSTEM_CONFIG )
            );
        }
        return result;
    }

    private static MainClass populateLoaders( InitialLoadersConfiguration config ) throws Exception {
        // The JRE sources go in first, so they are present before the configuration builds loaders
        // that delegate up to them.
        addBootCodeSources( bootLoader );
        addJREExtensionCodeSources( extensionLoader );

        inConfiguration = true;
        MainClass result = config.configureLoaders();
        // The main loader is taken from the MainClass the configuration returns, and its extension
        // directories are added after configuration.
        PolicyClassLoader mainLoader = result.getLoader();
        inConfiguration = false;

        addExtensionCodeSources( 
            config.getExtensionProperty(),
            config.getDefaultExtensionDirectory(),
            mainLoader, 
            config,
            ConfigurationType.MAIN_EXTENSION_LIBRARY_ELEMENT
        );
        // The API loader is found by name because the configuration may have made a newer one than
        // the one createInitialLoaders returned.
        PolicyClassLoader apiLoader = ClassLoaderQuery.findLatestLoader( 
            ClassLoadEnvironment.getAPILoaderName() 
        );
        addExtensionCodeSources( 
            config.getApiExtensionProperty(),
            config.getDefaultApiExtensionDirectory(),
            apiLoader, 
            config,
            ConfigurationType.API_EXTENSION_LIBRARY_ELEMENT
        );

        // This runs only after all code sources have been added, so the installed system loader is
        // complete. The name chosen here follows the same environment setting as
        // configureMainAsSystemLoader.
        setSystemClassLoader( 
            replaceSystemLoader,
            ClassLoadEnvironment.setMainAsSystemLoader() ?
                ClassLoadEnvironment.getMainLoaderName() : ClassLoadEnvironment.getAPILoaderName()
         );
        // The JRE loaders are detached last, after everything that may still load through them.
        if ( ClassLoadEnvironment.cleanJRELoaders() ) {
            cleanUpJRELoaders();
        }
        return result;
    }

    /**
     * Adds the framework code source to the given loader and, unless the transfer
     * mode forbids it, collects the framework classes to transfer.
     */
    public static void transferFrameworkClasses( PolicyClassLoader loader ) throws Exception {
        // The framework code source is added in every mode. Collection and the configuration
        // callback are skipped only in mode 2, where the MAIN search delegates to the JRE system
        // loader instead.
        SharedCodeSource ourCodeSource = addFrameworkCodeSource( loader );

        if ( classTransferMode != 2 ) {
            transferFrameworkClasses( ourCodeSource );
            config.updateFrameworkTransferClasses( fwTransferClasses );
        }
    }

    private static SharedCodeSource addFrameworkCodeSource( PolicyClassLoader loader ) throws IOException {
        // The code source is built from the jar or directory holding XMLConfiguration and is
        // tagged as a java.class.path element. Later calls return the cached source and add
        // nothing to their loader.
        if ( fwCodeSource == null ) {
            File file = ClassLoaderQuery.getCodeSourceFileFor( XMLConfiguration.class );
            ConfigurationOrigin origin = new ConfigurationOrigin(
                ConfigurationType.MAIN_CLASS_PATH_ELEMENT,
                "java.class.path"
            );
            fwCodeSource = loader.addCodeSource( file, origin );
        }
        return fwCodeSource;
    }

    public static File getHomeDirectory() {
        return homeDirectory;
    }

    public static SharedCodeSource getFrameworkCodeSource() {
        return fwCodeSource;
    }

    private static void addBootCodeSources( PolicyClassLoader loader ) throws IOException {
        ConfigurationOrigin bootClassPathOrigin = new ConfigurationOrigin(
            ConfigurationType.JRE_BOOT_SUN_BOOT_CLASS_PATH_PROPERTY,
            "sun.boot.class.path"
        ); 
        // Boot class path entries become ordinary code sources. java.library.path entries are
        // added as native sources.
        addCodeSourcesForProperty( loader, bootClassPathOrigin, false );
        ConfigurationOrigin libraryPathOrigin = new ConfigurationOrigin(
            ConfigurationType.JRE_BOOT_JAVA_LIBRARY_PATH_PROPERTY,
            "java.library.path"
        ); 
        addCodeSourcesForProperty( loader, libraryPathOrigin, true );
    }

    private static void addJREExtensionCodeSources( PolicyClassLoader loader ) throws IOException {
        ConfigurationOrigin nativeOrigin = new ConfigurationOrigin(
            ConfigurationType.JRE_EXTENSION_JRE_EXT_DIRS_NATIVE_PROPERTY,
            "java.ext.dirs"
        );
        // Each java.ext.dirs directory is first registered as a native source, and the list of
        // directories is then reused to find the jar and zip files inside them.
        List extensionDirs = addCodeSourcesForProperty( loader, nativeOrigin, true );
        List paths = new ArrayList();
        // The directories themselves are not added as class sources. Only the jar and zip files in
        // them are, after the environment filter has run.
        addJarAndZipFilePaths( extensionDirs, paths, false );
        
        paths = ClassLoadEnvironment.filterJREExtensionCodeSource( paths );
        ConfigurationOrigin origin = new ConfigurationOrigin(
            ConfigurationType.JRE_EXTENSION_JRE_EXT_DIRS_PROPERTY,
            "java.ext.dirs"
        );
        addCodeSources( loader, paths, origin, false, false );
    }

    private static void addExtensionCodeSources( 
        String     extensionProperty,
        String     defaultExtensionDir,
        PolicyClassLoader loader,
        InitialLoadersConfiguration config,  
        ConfigurationType originType 
    ) throws IOException {
        List extensionDirs = PropertyUtils.getPathsFromProperty( extensionProperty );
        // An unset or empty property falls back to the default directory. A relative default is
        // resolved against the home directory, so "lib/ext" with home /app gives /app/lib/ext.
        if ( extensionDirs.size() == 0 ) {
            File extDir = new File( defaultExtensionDir );
            if ( !extDir.isAbsolute() ) {
                extDir = new File( config.getHomeDirectory(), defaultExtensionDir );
            }
            extensionDirs.add( extDir.getPath() );
        }
        ArrayList paths = new ArrayList();
        // Here the directories themselves are included as well. For /app/lib/ext holding a.jar,
        // the paths become /app/lib/ext and /app/lib/ext/a.jar.
        addJarAndZipFilePaths( extensionDirs, paths, true );

        if (paths.size() > 0) {
            ConfigurationOrigin configurationOrigin = new ConfigurationOrigin(
                originType, 
                extensionProperty
            );
            // Passing true makes each added source run its manifest init class, through
            // initExtension.
            addCodeSources( loader, paths, configurationOrigin, false, true );
        }
    }

    private static List addCodeSourcesForProperty( 
        PolicyClassLoader loader, 
        ConfigurationOrigin origin,
        boolean isNative
    ) throws IOException {
        // The property named by the origin is split into paths. The list is returned so callers
        // can reuse it, as addJREExtensionCodeSources does for the extension directories.
        List paths = PropertyUtils.getPathsFromProperty( origin.getOrigin() );
        addCodeSources( loader, paths, origin, isNative, false );
        return paths;
    }

    private static void addCodeSources( 
        PolicyClassLoader loader, 
        List paths, 
        ConfigurationOrigin origin,
        boolean isNative,
        boolean isBootExtension
    ) throws IOException {
        Iterator iterator = paths.iterator();
        while ( iterator.hasNext() ) {
            // For example, C:\ext\a.jar becomes C:/ext/a.jar before it is handed to the loader.
            String path = ( ( String ) iterator.next() ).replace( '\\', '/' ); // normalize path separators
            if ( isNative ) {
                loader.addNativeCodeSource( path, origin );
            } else {
                SharedCodeSource cs = loader.addCodeSource( path, origin );
                // A null result means the loader did not add the path, so no extension init is
                // attempted.
                if ( ( cs != null ) && isBootExtension ) {
                    initExtension( cs, loader );
                }
            }
        }
    }

    private static void initExtension( SharedCodeSource cs, PolicyClassLoader loader ) {
        try {
            Manifest manifest = cs.getManifest();
            if ( manifest != null ) {
                Attributes attributes = manifest.getMainAttributes();

                // The manifest attribute names a class whose static main(String[]) is called
                // through the same loader, with the program's arguments. Any failure, including a
                // missing method or an exception from main, is logged as a warning and does not
                // stop loader setup.
                String className = attributes.getValue( 
                    ClassLoadEnvironment.getExtensionInitAttribute()
                );
                if ( className != null ) {
                    Class clz = loader.loadClass( className );
                    Method main = clz.getMethod( "main", new Class[] { String[].class } );
                    main.invoke( null, new Object[] { mainArguments } );
                }
            }
        } catch ( Exception e ) {
            String msg = "Unable to initialize extension '" + cs + "'. Caught " + e;
            ClassLoadLogger.log( Level.WARNING, msg );
        }
    }

    private static void addJarAndZipFilePaths( List dirs, List paths, boolean includeDirs ) {
        Iterator iterator = dirs.iterator();
        while ( iterator.hasNext() ) {
            // With includeDirs, the directory path is added even when it does not exist. list
            // returns null for a missing or unreadable directory, and its entries are then
            // skipped.
            File dir = new File( ( String ) iterator.next() );
            if ( includeDirs ) {
                paths.add( dir.getAbsolutePath() );
            }
            String[] files = dir.list();
            if ( files != null ) {
                for ( int j = 0; j < files.length; j++ ) {
                    File file = new File( dir, files[j] );
                    if ( file.isFile() ) {
                        String fileName = file.getName();
                        // The suffix test is case sensitive, so A.JAR is not picked up.
                        // Subdirectories are not searched.
                        if ( fileName.endsWith( ".jar" ) || fileName.endsWith( ".zip" ) ) {
                            paths.add( file.getAbsolutePath() );
                        }
                    }
                }
            }
        }
    }

    public static boolean inConfig() {
        return inConfiguration;
    }

    public static boolean configureMainAsSystemLoader() {
        // Until create stores non-null arguments, the setting is read from the environment on
        // every call. After that, the last value read is kept.
        if ( mainArguments == null ) {
            configureMainAsSystemLoader = ClassLoadEnvironment.setMainAsSystemLoader();
        }
        // else once mainArguments are set, the value will never change.
        return configureMainAsSystemLoader;
    }

    /**
     * The four createSystemLoader methods and this one use the same switch, so the name, version,
     * origin and policies always describe the same loader, main or API.
     */
    public static String getSystemLoaderName() {
        if ( configureMainAsSystemLoader() ) {
            return ClassLoadEnvironment.getMainLoaderName();
        } else {
            return ClassLoadEnvironment.getAPILoaderName();
        }
    }

    public static VersionNumber getSystemLoaderVersionNumber() {
        if ( configureMainAsSystemLoader() ) {
            return ClassLoadEnvironment.getMainVersion();
        } else {
            return ClassLoadEnvironment.getAPIVersion();
        }
    }

    public static ConfigurationOrigin createSystemLoaderOrigin() {
        String config;
        if ( configureMainAsSystemLoader() ) {
            config = MAIN_CONFIG;
        } else {
            config = SYSTEM_CONFIG;
        }
        // The origin value is getConfigurationOrigin, the same one createInitialLoaders gives the
        // API loader.
        return createOriginFor( config, getConfigurationOrigin() );
    }

    public static ConfigurationPolicy createSystemLoaderConfigurationPolicy() {
        String config;
        if ( configureMainAsSystemLoader() ) {
            config = MAIN_CONFIG;
        } else {
            config = SYSTEM_CONFIG;
        }
        return getConfigurationPolicyFor( config );
    }

    public static SearchPolicy createSystemLoaderSearchPolicy() {
        String config;
        if ( configureMainAsSystemLoader() ) {
            config = MAIN_CONFIG;
        } else {
            config = SYSTEM_CONFIG;
        }
        return createSearchPolicyFor( config );
    }

    public static ProtectionPolicy createSystemLoaderProtectionPolicy() {
        String config;
        if ( configureMainAsSystemLoader() ) {
            config = MAIN_CONFIG;
        } else {
            config = SYSTEM_CONFIG;
        }
        return createProtectionPolicyFor( config );
    }

    /**
     * Create a ConfigurationOrigin for the loader with a given configuration name.
     */
    public static ConfigurationOrigin createOriginFor( String configurationName, String origin ) {
        // Any name not matched here, including SHARED_CONFIG_PRIVATE, yields null.
        if ( configurationName.equals( BOOT_CONFIG ) ) {
            return new ConfigurationOrigin(
                ConfigurationType.JRE_BOOT_LOADER,
                origin
            );
        } else if ( configurationName.equals( EXTENSION_CONFIG ) ) {
            return new ConfigurationOrigin(
                ConfigurationType.JRE_EXTENSION_LOADER,
                origin
            );
        } else if ( configurationName.equals( SYSTEM_CONFIG ) ) {
            return new ConfigurationOrigin(
                ConfigurationType.BOOT_SYSTEM_CLASS_LOADER_ELEMENT,
                origin
            );
        } else if ( configurationName.equals( SHARED_CONFIG ) ) {
            return new ConfigurationOrigin(
                ConfigurationType.BOOT_SHARED_CLASS_LOADER_ELEMENT,
                origin
            );
        } else if ( configurationName.equals( MAIN_CONFIG ) ) {
            return new ConfigurationOrigin(
                ConfigurationType.BOOT_MAIN_CLASS_LOADER_ELEMENT,
                origin
            );
        } else {
            return null;
        }
    }

    /**
     * Create a SearchPolicy for the loader with a given configuration name.
     * It translates from the configuration name, to the SearchPolicy the loader needs.
     */
    public static SearchPolicy createSearchPolicyFor( String configurationName ) {
        if ( configurationName.equals( BOOT_CONFIG ) ) {
            return new JVMSearchPolicy();
        } else if ( configurationName.equals( EXTENSION_CONFIG ) ) {
            return SearchPolicy.STANDARD;
        } else if ( configurationName.equals( SYSTEM_CONFIG ) ) {
            // When the environment reports the Java system class loader, the API loader uses the
            // bootstrap policy instead of the standard search sequence.
            if ( ClassLoadEnvironment.isJavaSystemClassLoader() ) {
                return SearchPolicy.BOOTSTRAP;
            } else {
                return SearchSequence.STANDARD;
            }
        } else if ( configurationName.equals( SHARED_CONFIG ) ) {
            return SearchSequence.STANDARD;
        } else if ( configurationName.equals( MAIN_CONFIG ) ) {
            // Each step is tried in order. A class found through the parent or shared libraries
            // wins over the framework transfer classes, and those win over the main loader's own
            // code sources.
            return new SearchSequence(
                "MAIN",
                new SearchPolicy[] {
                    SearchPolicy.FIND_LOADED_CLASS,
                    SearchPolicy.ASK_PARENT,
                    SearchPolicy.CHECK_SHARED_LIBRARIES,
                    createFrameworkClassesSearchPolicy(),
                    SearchPolicy.FIND_LOCAL
                }
            );
        } else {
            return null;
        }
    }

    private static SearchPolicy createFrameworkClassesSearchPolicy() {
        // The mode is read when the MAIN policy is built, so the value that create re-reads is the
        // one that counts.
        if ( classTransferMode == 2 ) {
            // Forward these to the JRE system loader.
            return new DelegatingSearchPolicy( "checkJRESystem", JRE_SYSTEM_LOADER );
        } else {
            // The lookup is backed by fwTransferClasses, the map that transferFrameworkClasses
            // fills.
            return new MappedSearchPolicy( fwTransferClasses );
        }
    }

    /**
     * Create a ConfigurationPolicy for the loader with a given configuration name.
     * It translates from the configuration name, to the ConfigurationPolicy.
     */
    public static ConfigurationPolicy getConfigurationPolicyFor( String configurationName ) {
        // The name is matched with equals, so a null name throws NullPointerException, and an
        // unknown name returns null.
        if ( configurationName.equals( BOOT_CONFIG ) ) {
            return ConfigurationPolicy.JRE_BOOT;
        } else if ( configurationName.equals( EXTENSION_CONFIG ) ) {
            return ConfigurationPolicy.JRE_EXTENSION;
        } else if ( configurationName.equals( SYSTEM_CONFIG ) ) {
            return ConfigurationPolicy.API;
        } else if ( configurationName.equals( SHARED_CONFIG ) ) {
            return ConfigurationPolicy.SHARED_BOOT_PUBLIC;
        } else if ( configurationName.equals( SHARED_CONFIG_PRIVATE ) ) {
            return ConfigurationPolicy.SHARED_BOOT_PRIVATE;
        } else if ( configurationName.equals( MAIN_CONFIG ) ) {
            return ConfigurationPolicy.MAIN;
        } else {
            return null;
        }
    }

    /**
     * Create a ProtectionPolicy for the loader with a given configuration name.
     * It translates from the configuration name, to the ProtectionPolicy the loader needs.
     */
    public static ProtectionPolicy createProtectionPolicyFor( String configurationName ) {
        // Only the boot loader gets every permission. The system, shared and main loaders all
        // share MAIN_PERMISSIONS.
        if ( configurationName.equals( BOOT_CONFIG ) ) {
            return ProtectionPolicy.ALL_PERMISSIONS;
        } else if ( configurationName.equals( EXTENSION_CONFIG ) ) {
            return ProtectionPolicy.JRE_EXTENSION_PERMISSIONS;
        } else if ( configurationName.equals( SYSTEM_CONFIG ) ) {
            return ProtectionPolicy.MAIN_PERMISSIONS;
        } else if ( configurationName.equals( SHARED_CONFIG ) ) {
            return ProtectionPolicy.MAIN_PERMISSIONS;
        } else if ( configurationName.equals( MAIN_CONFIG ) ) {
            return ProtectionPolicy.MAIN_PERMISSIONS;
        } else {
            return null;
        }
    }

    /**
     * Collects the classes to transfer, either from the classes already loaded by
     * our loader or from our code source.
     */
    private static void transferFrameworkClasses( SharedCodeSource ourCodeSource ) 
    throws ClassNotFoundException, IOException {
        Class ourClass = InitialLoadersFactory.class;
        List loadedClasses;
        ClassLoader sourceLoader = ourClass.getClassLoader();
        // Because of short-circuit evaluation, mode 1 never queries the loaded classes. In other
        // modes an empty loaded list also falls back to scanning the code source.
        if ( ( classTransferMode == 1 ) || 
                 ( loadedClasses = ClassLoaderQuery.getLoadedClasses( sourceLoader ) ).isEmpty() ) {
            populateFrameworkTransferClasses( sourceLoader, ourCodeSource );
        } else {
            populateTransferClasses( sourceLoader, loadedClasses );
        }
    }

    private static void populateFrameworkTransferClasses( 
        ClassLoader sourceLoader, 
        SharedCodeSource ourCodeSource
    ) throws IOException, ClassNotFoundException {
        String[] paths = ourCodeSource.listFilePaths();
        for ( int i = 0; i < paths.length; i++ ) {
            String path = paths[i];
            if ( path.endsWith( ".class" ) ) {
                // The six-character .class suffix is cut and slashes become dots. For example,
                // a/b/C.class becomes a.b.C, and a/b/C$D.class becomes a.b.C$D.
                String className = path.substring( 0, path.length() - 6 ).replace( '/', '.' );
                if ( config.shouldTransferClass( className ) ) {
                    // Each selected class is loaded through the source loader, so a class that
                    // fails to load stops the scan with ClassNotFoundException.
                    Class clz = sourceLoader.loadClass( className );
                    fwTransferClasses.put( className, clz );
                }
            }
        }
    }

    private static void populateTransferClasses( 
        ClassLoader sourceLoader,
        List loadedClasses
    ) throws ClassNotFoundException {
        // Fixed classes that are always transferred.
        for (int i = 0; i < ClassLoadEnvironment.FIXED_TRANSFER_CLASSES.length; i++) {
            // The fixed classes and the extra classes are loaded without the shouldTransferClass
            // filter, and they always go to the framework map.
            String className = ClassLoadEnvironment.FIXED_TRANSFER_CLASSES[i];
            Class clz = sourceLoader.loadClass( className );
            fwTransferClasses.put( className, clz );
        }
        // Extra classes configured in the environment.
        List extras = ClassLoadEnvironment.getExtraTransferClasses();
        if ( extras != null ) {
            Iterator iterator = extras.iterator();
            while ( iterator.hasNext() ) {
                String className = ( String ) iterator.next();
                Class clz = sourceLoader.loadClass( className );
                fwTransferClasses.put( className, clz );
            }
        }
        Iterator iterator = loadedClasses.iterator();
        while ( iterator.hasNext() ) {
            // Loaded classes pass the configuration filter first and are then sorted by the
            // identity of their CodeSource.
            Class clz = ( Class ) iterator.next();
            String className = clz.getName();
            if ( config.shouldTransferClass( className ) ) {
                if ( FW_SECURITY_CODE_SOURCE != null ) {
                    // Classes from our own code source belong to the framework; others to the user.
                    if ( clz.getProtectionDomain().getCodeSource() == FW_SECURITY_CODE_SOURCE ) {
                        fwTransferClasses.put( className, clz );
                    } else {
                        userTransferClasses.put( className, clz );
                    }
                } else {
                    fwTransferClasses.put( className, clz );
                }
            }
        }
    }

    /**
     * The live maps are returned, not copies, so callers see entries added later.
     */
    public static Map<String,Class> getFrameworkTransferClasses() {
        return fwTransferClasses;
    }

    public static Map<String,Class> getUserTransferClasses() {
        return userTransferClasses;
    }

    /**
     * Detaches the JRE loaders: the parent's URL path field is nulled, then the system loader's
     * parent link. Locale data has to be loaded first, because afterward the JRE extension loader
     * can no longer find it. A missing field, or one that this JRE's loaders do not have (from
     * Java 9 on they are not URLClassLoaders), is logged and skipped.
     */
    private static void cleanUpJRELoaders() throws IllegalAccessException {
        // Make sure the locale data is loaded before the JRE loaders are cut off.
        DateFormat.getAvailableLocales();

        try {
            Field ucpField = URLClassLoader.class.getDeclaredField( "ucp" );
            ucpField.setAccessible( true );
            // The system loader's parent, the JRE extension loader, loses its URL path, so it can
            // no longer load from its jars.
            ucpField.set( JRE_SYSTEM_LOADER.getParent(), null );
        } catch ( NoSuchFieldException | IllegalArgumentException e ) {
            ClassLoadLogger.log( Level.WARNING, "BootStrap: Unable to free 'ucp' field. Ignoring." );
        }

        try {
            Field parentField = ClassLoader.class.getDeclaredField( "parent" );
            parentField.setAccessible( true );
            // With the parent link cut, the JRE system loader no longer delegates to the extension
            // loader. The IllegalAccessException this may throw is not caught here and passes up
            // to create.
            parentField.set( JRE_SYSTEM_LOADER, null );
        } catch ( NoSuchFieldException e ) {
            ClassLoadLogger.log( Level.WARNING, "BootStrap: Unable to free 'parent' field. Ignoring." );
        }
    }

    private static CodeSource getSecurityCodeSource() {
        try {
            // Any Throwable is turned into null, for example a SecurityException or a missing code
            // source, so class initialisation cannot fail here.
            return InitialLoadersFactory.class.getProtectionDomain().getCodeSource();
        } catch ( Throwable e ) {
            return null;
        }
    }
}
