package oracle.classloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.classloader.query.ReportQuery;
import oracle.classloader.util.ArrayUtils;
import oracle.classloader.util.ClassDependencies;
import oracle.classloader.util.ClassLoadEnvironment;
import oracle.classloader.util.ClassLoadLogger;
import oracle.classloader.util.FileUtils;
import oracle.classloader.util.InitialLoadersFactory;
import oracle.classloader.util.LoadedClasses;
import oracle.classloader.util.LoadedPackages;
import oracle.classloader.util.URLParseUtil;
import oracle.classloader.util.VersionNumber;

/**
 * A set of static methods for analyzing the state of classloaders.  This class provides methods to
 * query for publicly accessible classloader state.
 *
 */
public abstract class ClassLoaderQuery extends ReportQuery {

    /*----------------------------------------------------------------------------------------------
     * Static Fields
     *---------------------------------------------------------------------------------------------*/

    /**
     * The shortcut for accessing the root loader.
     */
    private static PolicyClassLoader rootLoader;

    /**
     * The shortcut for accessing the API loader.
     */
    private static PolicyClassLoader apiLoader;

    /**
     * The shortcut for accessing the MAIN loader.
     */
    private static PolicyClassLoader mainLoader;

    /**
     * The shortcut for accessing the System loader.
     */
    private static PolicyClassLoader systemLoader;

    /**
     * The internal classpath entries.
     */
    private static List internalClassPath = new ArrayList();

    /**
     * The API version.
     */
    private static int apiVersion = 1;

    /*----------------------------------------------------------------------------------------------
     * Static Methods
     *---------------------------------------------------------------------------------------------*/

    /**
     * Get the API version.
     *
     * @return int The API version.
     */
    public static int getAPIVersion() {
        // Starts at 1 and nothing in this class assigns it afterwards.
        return apiVersion;
    }

    /**
     * Get the home directory.
     *
     * @return File The home directory.
     * @see #getFrameworkCodeSource
     */
    public static File getHomeDirectory() {
        return InitialLoadersFactory.getHomeDirectory();
    }

    /**
     * Get the framework code-source.
     *
     * @return SharedCodeSource The code source where the framework is defined.
     */
    public static SharedCodeSource getFrameworkCodeSource() {
        return InitialLoadersFactory.getFrameworkCodeSource();
    }

    /**
     * Get the root loader.
     *
     * @return PolicyClassLoader - The root loader.
     */
    public static PolicyClassLoader getRootLoader() {
        // Lazily cached: the first non-null lookup is kept, so a newer version registered later is
        // not seen until reset() runs. A null result is not cached, so later calls retry the
        // lookup.
        if (rootLoader == null) {
            rootLoader = findLatestLoader(ClassLoadEnvironment.getRootLoaderName());
        }
        return rootLoader;
    }

    /**
     * Get the API loader.
     *
     * @return PolicyClassLoader - The API loader.
     */
    public static PolicyClassLoader getAPILoader() {
        // Cached the same way as the root loader: a null result is retried, a found loader is kept
        // until reset().
        if (apiLoader == null) {
            apiLoader = findLatestLoader(ClassLoadEnvironment.getAPILoaderName());
        }
        return apiLoader;
    }

    /**
     * Get the "main" system loader.
     *
     * @return PolicyClassLoader - The system loader.
     */
    public static PolicyClassLoader getMainLoader() {
        // Cached the same way as the root loader: a null result is retried, a found loader is kept
        // until reset().
        if (mainLoader == null) {
            mainLoader = findLatestLoader(ClassLoadEnvironment.getMainLoaderName());
        }
        return mainLoader;
    }

    /**
     * Explicitly sets the System loader.
     *
     * @param system The system loader.
     */
    public static void setSystemLoader(final PolicyClassLoader system) {
        // Unlike the other shortcuts, the system loader is never looked up by name; it stays null
        // until set here and is cleared by reset().
        systemLoader = system;
    }

    /**
     * Gets the System loader.  This may be any loader.
     *
     * @return PolicyClassLoader - The system loader.
     */
    public static PolicyClassLoader getSystemLoader() {
        return systemLoader;
    }

    /**
     * Get the set of all installed classloaders.
     *
     * @return List A list of the installed class loaders.
     * @see PolicyClassLoader
     */
    public static List getAllLoaders() {
        // A null filter lets every installed loader through.
        return PolicyClassLoaderSet.getAllLoaders(null);
    }

    /**
     * Get a filtered list of all installed classloaders.
     *
     * @param filter An optional filter; pass in null for filter-less results.
     * @return List A list of the installed class loaders matching the filter.
     * @see PolicyClassLoader
     */
    public static List getAllLoaders(final ClassLoaderFilter filter) {
        return PolicyClassLoaderSet.getAllLoaders(filter);
    }

    /**
     * Find the latest version of a class loader for a specified classloader name.
     *
     * @param loaderName The unique name of the class loader the latest version of which is to be
     * found.
     * @return PolicyClassLoader The latest version of the class loader for the specified
     * classloader name or null if not found.
     */
    public static PolicyClassLoader findLatestLoader(final String loaderName) {
        // With both version bounds null the search picks the latest registered version.
        return PolicyClassLoaderSet.find(loaderName, null, null);
    }

    /**
     * Find the loader matching a specific unique name and version range.
     *
     * @param loaderName The unique name of the class loader to match in the format
     * [loaderName]:[versionNumber] or just [loaderName] for the latest version.
     * @return PolicyClassLoader The latest version of the class loader for the specified
     * classloader name or null if not found.
     */
    public static PolicyClassLoader findLoader(final String loaderName) {
        String name = loaderName;
        VersionNumber versionNumber = null;

        // Extract the unique name and version number from the version specifier
        int versionIndex = name.indexOf(':');
        // Only the first colon splits the specifier; everything after it is parsed as the version.
        // Example: "app:1.2" searches "app" with 1.2 as both bounds, while "app" alone passes null
        // bounds and gets the latest.
        if (versionIndex >= 0) {
            name = name.substring(0, versionIndex);
            versionNumber = new VersionNumber(loaderName.substring(versionIndex + 1), false, true);
        }

        return PolicyClassLoaderSet.find(name, versionNumber, versionNumber);
    }

    /**
     * Find all the loader versions registered under a unique name.
     *
     * @param loaderName The unique name of the class loader to match.
     */
    public static PolicyClassLoader[] findLoaders(final String loaderName) {
        // Returns every registered version for the name, not only the latest.
        return PolicyClassLoaderSet.findAll(loaderName);
    }

    /**
     * Find the loader matching a specific unique name and version range.
     *
     * @param loaderName The unique name of the class loader to match.
     * @param lowestVersion The minimum version number; pass in null to find the earliest.
     * @param highestVersion The maximum version number; pass in null to find the latest.
     * @return PolicyClassLoader The latest version of the class loader for the specified
     * classloader name or null if not found.
     */
    public static PolicyClassLoader findLoader(final String loaderName, final VersionNumber lowestVersion,
                                               final VersionNumber highestVersion) {
        return PolicyClassLoaderSet.find(loaderName, lowestVersion, highestVersion);
    }

    /*----------------------------------------------------------------------------------------------
     * Static Methods : Failure Analysis
     *---------------------------------------------------------------------------------------------*/

    /**
     * Find the list of loaders in search order starting from a specified loader.
     *
     * @param initialLoader The loader to use to determine the search order.
     * @return List A list of classloaders in the search order visited starting with the specified
     * loader.
     */
    public static List findLoadersVisitedBy(final PolicyClassLoader initialLoader) {
        // The visitor records loaders as the traversal reaches them, so list order is search
        // order, beginning with initialLoader.
        final FindVisitedLoaders visitor = new FindVisitedLoaders();
        visitLoadersInSearchOrder(initialLoader, visitor);
        return visitor.getVisitedLoaders();
    }

    /**
     * Find a list of loaders which were NOT visited by a specified loader.  This method can be
     * useful when analyzing a failure that results from the order of loaders defined by a
     * loader's configuration.
     *
     * @param initialLoader The classloader to analyze.
     * @return List The list of loaders that were not visited.
     */
    public static List findLoadersNotVisitedBy(final PolicyClassLoader initialLoader) {
        // Find the list of loaders that were visited in the normal manner.
        final List loaders = findLoadersVisitedBy(initialLoader);

        // Create a list of all loaders that were not visited
        return findAllLoadersNotInList(loaders);
    }

    /**
     * Find the list of all loaders that are not defined in a specific list.
     *
     * @param loaders The list of loaders that are to be excluded.
     * @return List A list of all loaders not found in the alternate list.
     */
    public static List findAllLoadersNotInList(final List loaders) {
        // Create a filter that matches all loaders not in the alternate list.
        final ClassLoaderFilter filter = new ClassLoaderFilter() {
            // Membership uses the list's contains, i.e. equals on each element; an empty list
            // excludes nothing, so every installed loader is returned.
            public boolean match(final PolicyClassLoader loader) {
                return !loaders.contains(loader);
            }
        };

        // Return all loaders matching the filter
        return ClassLoaderQuery.getAllLoaders(filter);
    }

    /**
     * Find the code source for a target path.
     *
     * @param path The string representation of a path.
     * @return SharedCodeSource The code source; null if it cannot be found.
     */
    public static SharedCodeSource findCodeSource(final String path) {
        return findCodeSource(new File(URLParseUtil.decode(path)));
    }

    /**
     * Find the code source for a target file.
     *
     * @param file The target file.
     * @return SharedCodeSource The code source; null if it cannot be found.
     */
    public static SharedCodeSource findCodeSource(final File file) {
        // The lookup key is the path component of the URL of the canonical file.
        final File path = FileUtils.getCanonicalFile(file);
        URL url;
        try {
            url = FileUtils.toURL(path);
        } catch (MalformedURLException mue) {
            // A file that cannot be expressed as a URL has no code source; null is returned
            // instead of an exception.
            return null;
        }

        return SharedCodeSourceSet.find(url.getPath());
    }

    /**
     * Find the list of all of the code sources NOT visited by a list of loaders. This method can be
     * useful when analyzing a failure that results from the order of jar files defined by a
     * loader's configuration.  Note that this search will include the manifest jars for the
     * specified loaders.
     *
     * @param loaders The list of classloaders to analyze.
     * @return An array of all of the code source that were not found by any of the loaders.
     */
    public static SharedCodeSource[] findCodeSourcesNotVisitedBy(final List loaders) {
        // Create a set of all of the code-sources to map out what was and wasn't searched.
        final Collection sources = new HashSet();
        // Start from every known code source and strike out what each loader searched; a set also
        // collapses duplicates, so a source shared by several loaders is removed once and later
        // removals do nothing.
        addAllCodeSources(sources);

        // Iterate through all of the loaders and remove their code sources
        Iterator iterator = loaders.iterator();
        // An empty loader list removes nothing, so every known code source is reported as
        // unvisited.
        while (iterator.hasNext()) {
            PolicyClassLoader loader = (PolicyClassLoader)iterator.next();
            final SharedCodeSource[] codeSources = loader.getCodeSourcesWhileAnalyzingFailure(true);
            for (int i=0; i < codeSources.length; i++) {
                sources.remove(codeSources[i]);
            }
        }

        // Return a sorted list of the unvisited code sources
        return (SharedCodeSource[])ArrayUtils.toArray(SharedCodeSource.class, sources, true);
    }

    /**
     * Find the shared library of the given name and version.
     *
     * @param unique_name The given unique name of a shared library.
     * @param lowestVersion The minimum version number; pass in null to find the earliest.
     * @param highestVersion The maximum version number; pass in null to find the latest.
     * @return PolicyClassLoader The class loader if it is a shared loader. Otherwise
     * null.
     */
    public static PolicyClassLoader findSharedLoader(final String unique_name,
                                                     final VersionNumber lowestVersion,
                                                     final VersionNumber highestVersion) {
        PolicyClassLoader result = PolicyClassLoaderSet.find(unique_name,
                                                             lowestVersion,
                                                             highestVersion);
        // Lookup spans all loaders by name and version range; a match that is not a shared loader
        // is treated as not found.
        if ((result != null) && !result.isSharedLoader()) {
            result = null;
        }
        return result;
    }

    /**
     * Find all installed system-shared libraries.
     *
     * @param includePrivate Include private shared loaders
     * @return PolicyClassLoader[] An array of loaders configured as system-shared.
     */
    public static PolicyClassLoader[] getSystemSharedLoaders(final boolean includePrivate) {
        ClassLoaderFilter filter = new ClassLoaderFilter() {
            public boolean match(PolicyClassLoader loader) {
                if (loader.isSystemSharedLoader()) {
                    // Private system-shared loaders pass only when includePrivate is true; loaders
                    // that are not system-shared never pass.
                    return includePrivate ? true : !loader.isPrivateSystemSharedLoader();
                }
                return false;
            }
        };
        List list = ClassLoaderQuery.getAllLoaders(filter);
        // As in findCodeSourcesNotVisitedBy, the true flag asks for a sorted array.
        return (PolicyClassLoader[])ArrayUtils.toArray(PolicyClassLoader.class, list, true);
    }

    /**
     * Load a class from the thread context classloader or the application classloader
     * matching the specified path.
     *
     * @param path The type path to load.
     * @return Class The loaded class.
     * @throws ClassNotFoundException The class cannot be found.
     * @see Class#forName
     */
    public static Class loadClassFromThreadOrMainLoader(final String path) throws ClassNotFoundException {
        Class clazz = null;
        ClassLoader loader;

        try {
            loader = Thread.currentThread().getContextClassLoader();
            // Passing true initializes the class on success. A null context loader makes
            // Class.forName use the bootstrap loader.
            clazz = Class.forName(path, true, loader);
        } catch (ClassNotFoundException cnfe) {
            // Only ClassNotFoundException triggers the fallback; other errors propagate. If the
            // main loader also fails, its exception is thrown and the first one is lost.
            if (getMainLoader() != null) {
                clazz = Class.forName(path, true, ClassLoaderQuery.getMainLoader());
            } else {
                throw cnfe;
            }
        }

        return clazz;
    }

    /**
     * Load a class from the explicitly defined classloader or the application classloader
     * matching the specified path.
     *
     * @param path The type path to load.
     * @param caller The class making the request to load; its classloader is used if no loader
     * is specified.
     * @param loader Classloader to use; if null, the caller class's classloader is used.
     * @return Class The loaded class.
     * @throws ClassNotFoundException The class cannot be found.
     * @see Class#forName
     */
    public static Class loadClassFromUserDefinedOrMainLoader(final String path,
                                                             final Class caller,
                                                             final ClassLoader loader) throws ClassNotFoundException {
        Class clazz = null;
        ClassNotFoundException origEx = null;

        try {
            // If a loader is specified, use it; otherwise, use the caller's classloader
            if (loader != null) {
                // An explicit loader takes precedence; the caller's loader is not consulted even
                // when this attempt fails.
                clazz = Class.forName(path, true, loader);
                return clazz;
            } else if (caller.getClassLoader() != null) {
                // A caller defined by the bootstrap loader has a null loader, so no first attempt
                // is made and the main loader is tried directly.
                clazz = Class.forName(path, true, caller.getClassLoader());
                return clazz;
            }
        } catch (ClassNotFoundException cnfe) {
            // Allow to be thrown later if no main classloader is defined
            origEx = cnfe;
        }

        // If a main loader is defined, attempt the load from there
        if (getMainLoader() != null) {
            // Reached both after a failed first attempt and when no first attempt was possible; a
            // failure here throws the main loader's exception and origEx is dropped.
            clazz = Class.forName(path, true, ClassLoaderQuery.getMainLoader());
        } else if (origEx != null) {
            // Otherwise rethrow the exception from the first load attempt.
            throw origEx;
        } else {
            // No load was attempted and no main loader is defined; throw a generic exception.
            throw new ClassNotFoundException(path);
        }

        // Return the loaded class
        return clazz;
    }

    /**
     * Determine if the specified loader is configured as a system-shared loader.
     *
     * @param loader the class loader name
     * @param version the class loader version
     * @return boolean True if the loader is a system-shared class loader.
     */
    public static boolean isSystemSharedLoader(final String loader, final String version) {
        // The same parsed version is given as both bounds; an unregistered name or version yields
        // false.
        VersionNumber vn = new VersionNumber(version);
        PolicyClassLoader pcl = ClassLoaderQuery.findLoader(loader, vn, vn);
        if (pcl != null) {
            return pcl.isSystemSharedLoader();
        }
        return false;
    }

    /**
     * Get the next unused version for the target loader name.  The next version that will be used
     * is dependent on the highest currently registered version, with its third version component
     * incremented.
     *
     * @param loaderName The unique name of the loader
     * @return VersionNumber The next version for the loader; zero if no loader is registered.
     */
    public static VersionNumber getNextUnusedVersionFor(final String loaderName) {
        // Find the latest installed version
        final PolicyClassLoader loader = PolicyClassLoaderSet.find(loaderName, null, null);
        if (loader != null) {
            // Example: if the latest registered version is 10.1.3, the next one is 10.1.4.
            return next(loader.getVersionNumber());
        }

        // Start from zero since this is the first one
        return VersionNumber.ZERO;
    }

    /*----------------------------------------------------------------------------------------------
     * Static Methods : Code Source Queries
     *---------------------------------------------------------------------------------------------*/

    /**
     * Get a list containing all code-sources shared by the loaders.
     *
     * @return List All of the code sources shared across all classloaders.
     */
    public static List getAllCodeSources() {
        return SharedCodeSourceSet.getAllCodeSources();
    }

    /**
     * Get the list of all code sources that are in a specified scope.
     *
     * @param scope The desired scope.
     * @return List The list of code sources that are in the scope.
     */
    public static List getAllCodeSourcesInScope(ClassLoaderScope scope) {
        List sources = getAllCodeSources();
        removeCodeSourcesAboveScope(scope, sources);
        return sources;
    }

    /**
     * Remove all code sources from the list whose minimum scope level is lower than the level
     * of the desired scope.
     *
     * @param scope The scope at and above which code sources should remain.
     * @param sources The list of code sources to iterate through.
     */
    public static void removeCodeSourcesAboveScope(ClassLoaderScope scope, List sources) {
        // Levels rise away from the root: ROOT 0, EXTENSION 1, GLOBAL 2, APPLICATION 3. With scope
        // APPLICATION, a source whose minimum scope is GLOBAL is removed, one whose minimum is
        // APPLICATION stays.
        int scopeLevel = scope.getLevel();

        // Iterate over all of the code sources and remove any above the scope threshold
        Iterator iterator = sources.iterator();
        // The list is changed through its iterator, so it must support Iterator.remove; an
        // unmodifiable list throws UnsupportedOperationException on the first removal.
        while (iterator.hasNext()) {
            SharedCodeSource cs = (SharedCodeSource)iterator.next();
            // Code sources without a minimum scope are kept
            ClassLoaderScope csScope = cs.getSubscribers().getMinimumScope();
            if ((csScope != null) && (csScope.getLevel() < scopeLevel)) {
                iterator.remove();
            }
        }
    }

    /**
     * Add all shared code sources to the specified collection.
     *
     * @param collection A collection of generic objects.
     */
    public static void addAllCodeSources(Collection collection) {
        SharedCodeSourceSet.addAllCodeSources(collection);
    }

    /**
     * Get the object describing the search order for the code sources by traversing the complete
     * class loader delegation tree.
     *
     * @param initialLoader The loader used to initiate the query.  This is useful if the
     * class loader's resolved tree should be used as opposed to what it uses as its imports.
     * @return A list of all the code sources that resolved from searches starting from the
     * initial loader.
     */
    public static List getCodeSourcesVisibleTo(final PolicyClassLoader initialLoader,
                                               final boolean addManifestSpawners) {
        final ArrayList list = new ArrayList();
        // The accessor appends to list while loaders are visited, so the result follows search
        // order; parents are included in the walk.
        final CodeSourceListAccessor accessor = new CodeSourceListAccessor(list, addManifestSpawners);
        initialLoader.visitUsingPolicy(accessor, true, false);
        return list;
    }

    /*----------------------------------------------------------------------------------------------
     * Static Methods : Extension Declarations
     *---------------------------------------------------------------------------------------------*/

    /**
     * Get a map of all of the extension declarations.
     *
     * @return Map - a map of extension-name to extension declarations.
     */
    public static Map getAllExtensionDeclarations() {
        return ExtensionDeclaration.getDeclarations();
    }

    /*----------------------------------------------------------------------------------------------
     * Static Methods : Class Origin Query Methods
     *---------------------------------------------------------------------------------------------*/

    /**
     * Determine the first code source from which the specified class was resolved.
     *
     * @param clz Target class to be checked.
     * @return String - Resolved first code source; "unknown" if origin cannot be determined.
     */
    public static String getFirstOriginDescriptionFor(final Class clz) {
        String result = "unknown";
        if (clz != null) {
            // The NullPointerException handler turns any null in the chain, such as a missing
            // location or a missing first origin, into the value set so far, usually "unknown".
            try {
                CodeSource cs = clz.getProtectionDomain().getCodeSource();
                // A null CodeSource counts as "jre bootstrap" only when the class also has a null
                // loader; with any other loader the result stays "unknown".
                if (cs == null) {
                    if (clz.getClassLoader() == null) {
                        result = "jre bootstrap";
                    }
                } else {
                    // A registered source is matched by the raw, still escaped URL path; an
                    // unregistered location falls back to that path as the description.
                    String path = cs.getLocation().getPath();
                    SharedCodeSource scs = SharedCodeSourceSet.find(path);
                    if (scs != null) {
                        // The class's own loader decides which subscriber origin counts as first.
                        PolicyClassLoader loader = getLoaderFor(clz);
                        result = getFirstOrigin(scs, loader).toString();
                    } else {
                        result = path;
                    }
                }
            } catch (NullPointerException np) {
                // Ignore
            }
        }

        return result;
    }

    /**
     * Find the code-source from which the class was actually loaded.
     *
     * @param clz The class to look for.
     * @return SharedCodeSource The code-source for the class.
     */
    public static SharedCodeSource getCodeSourceFor(final Class clz) {
        if (clz != null) {
            try {
                // Null when the class has no CodeSource, as bootstrap classes usually have none,
                // or when its location path is not registered.
                CodeSource source = clz.getProtectionDomain().getCodeSource();
                if (source == null) {
                    return null;
                }

                String path = source.getLocation().getPath();
                return SharedCodeSourceSet.find(path);
            } catch (NullPointerException np) {
                // Ignore
            }
        }
        return null;
    }

    /**
     * Find the code-source location by which the class was actually loaded.
     *
     * @param clz The class to look for.
     * @return URL The code-source location of the class.
     */
    public static URL getCodeSourceLocationFor(final Class clz) {
        if (clz != null) {
            try {
                // Unlike getCodeSourceFor, the location comes back even when no shared code source
                // is registered for it.
                CodeSource source = clz.getProtectionDomain().getCodeSource();
                if (source == null) {
                    return null;
                }

                return source.getLocation();
            } catch (NullPointerException np) {
                // Ignore
            }
        }
        return null;
    }

    /**
     * Get the path (or the path component of the URL) used to source a class.
     *
     * @param clz The class to look for.
     * @param defaultResult The default result to use if the code-source cannot be defined.
     * @return String The path for the code-source of the class; defaultResult if the class is
     * null or its code source or path cannot be determined.
     */
    public static String getCodeSourcePathFor(final Class clz, final String defaultResult) {
        if (clz != null) {
            // A class without a CodeSource gets defaultResult.
            return getCodeSourcePath(clz.getProtectionDomain().getCodeSource(), defaultResult);
        }        
        return defaultResult;
    }

    public static String getPath(URL url) throws UnsupportedEncodingException {
        // If the path contains escapes, decode it.
        String path = url.getPath();
        int firstEscape = path.indexOf('%');
        // Decoding runs only when a '%' is present. Example: "/a%20b/x.jar" becomes "/a b/x.jar";
        // a path without escapes is returned as is, and a '+' stays a '+'.
        if (firstEscape >= 0) {
            path = URLParseUtil.decode(path);
        }
        return path;
    }

    /**
     * Get the path (or the path component of the URL) used to source a class.
     *
     * @param cs The code source to use.
     * @param defaultResult The default result to use if the code-source cannot be defined.
     * @return String The path for the code-source; defaultResult if the code source is null or
     * its path cannot be determined.
     */
    private static String getCodeSourcePath(CodeSource cs, final String defaultResult) {
        if (cs != null) {
            // Any exception, including a null location or a decoding failure, results in
            // defaultResult.
            try {
                return getPath(cs.getLocation());
            } catch (Exception e) {
                // Ignore; we'll use defaultResult
            }
        }
        return defaultResult;
    }

    /**
     * Find the code-source where the class was loaded.
     *
     * @param clz The source class.
     * @return File The code-source for the class; null if it is not defined.
     */
    public static File getCodeSourceFileFor(final Class clz) {
        // The path is already decoded, so the File names the on-disk location even when the URL
        // held escapes; a missing code source gives null.
        String path = getCodeSourcePathFor(clz, null);
        if (path != null) {
            return new File(path);
        }

        return null;
    }

    /**
     * Get the description of the code source for the specified class.
     *
     * @param clz The source class to look up.
     * @return String The description of the place from which the class was defined.
     */
    public static String getCodeSourceDescriptionFor(final Class clz) {
        String result = "unknown";
        if (clz != null) {
            // Same decision chain as getFirstOriginDescriptionFor, but describes the shared code
            // source itself instead of its first origin.
            try {
                CodeSource cs = clz.getProtectionDomain().getCodeSource();
                if (cs == null) {
                    if (clz.getClassLoader() == null) {
                        result = "jre bootstrap";
                    }
                } else {
                    String path = cs.getLocation().getPath();
                    SharedCodeSource scs = SharedCodeSourceSet.find(path);
                    if (scs != null) {
                        result = scs.toString();
                    } else {
                        result = path;
                    }
                }
            } catch (NullPointerException np) {
                // Ignore
            }
        }

        return result;
    }

    /**
     * Get the loader that loaded the specified class.
     *
     * @param clz The source class to use.
     * @return PolicyClassLoader The container loader of the specified class; the root loader if
     * the class was loaded by the bootstrap loader.  Null if the class is null or its loader is
     * not a PolicyClassLoader.
     */
    public static PolicyClassLoader getLoaderFor(final Class clz) {
        PolicyClassLoader result = null;
        if (clz != null) {
            ClassLoader loader = clz.getClassLoader();
            // A null loader means the bootstrap loader, which maps to the root PolicyClassLoader;
            // that is null while no root loader is registered. Loaders of other types also give
            // null.
            if (loader == null) {
                result = getRootLoader();
            } else if (loader instanceof PolicyClassLoader) {
                result = (PolicyClassLoader)loader;
            }
        }

        return result;
    }

    /**
     * Determine if a particular classloader is an ancestor of another classloader
     * in the delegation hierarchy.
     *
     * @param potentialAncestor The classloader that may be an ancestor.
     * @param loader The classloader to test for the ancestor.
     * @return boolean True if the loader argument has potentialAncestor as one of
     *   its ancestors, otherwise false.
     */
    public static boolean isAncestor(ClassLoader potentialAncestor, ClassLoader loader) {
        // The loader itself counts, so isAncestor(x, x) is true. Only the getParent chain is
        // followed, so import relationships do not count; a null loader never enters the loop.
        for (ClassLoader currentLoader = loader; currentLoader != null; currentLoader = currentLoader.getParent()) {
            if (currentLoader == potentialAncestor) return true;
        }

        return false;
    }

    /**
     * Get the name of the loader for the specified class.
     *
     * @param clz The source class to use.
     * @return String The unique name of the loader; "unknown" if the class is null.
     */
    public static String getLoaderNameFor(final Class clz) {
        return getLoaderNameFor(clz, getLoaderFor(clz));
    }

    /**
     * Get the name of the loader for the specified class.
     *
     * @param clz The source class to use.
     * @param policyLoader Pre-computed policy loader.
     * @return String The unique name of the loader; "unknown" if the class is null.
     */
    public static String getLoaderNameFor(final Class clz, PolicyClassLoader policyLoader) {
        if (clz != null) {
            // Without a PolicyClassLoader the name is the root loader name for bootstrap classes,
            // otherwise class name plus decimal identity hash, e.g. "x.Loader@305623748".
            if (policyLoader == null) {
                ClassLoader loader = clz.getClassLoader();
                if (loader == null) {
                    return ClassLoadEnvironment.getRootLoaderName();
                }
                return loader.getClass().getName() + "@" + System.identityHashCode(loader);
            }
            return policyLoader.getUniqueName();
        }

        return "unknown";
    }

    /**
     * Get a human readable string for the classloader suitable for tool or logging output.
     * It will then add the loader hash code if requested.
     *
     * @param loader The classloader to use.
     * @param includeIdentityHash A boolean flag indicating if the classloader identity hash code
     * should be appended onto the result string.  It is always appended for loaders that are
     * not PolicyClassLoaders.
     * @return A String with a display name for the specified classloader.
     */
    public static String getDisplayNameFor(ClassLoader loader, boolean includeIdentityHash) {
        String result;
        // Non-policy loaders always get the hash, because the class name alone cannot tell two
        // instances apart.
        if (loader instanceof PolicyClassLoader) {
            result = ((PolicyClassLoader)loader).getDisplayName();
        } else {
            result = loader.getClass().getName();
            includeIdentityHash = true;
        }

        // Tag the identity hash as necessary
        if (includeIdentityHash) {
            // The hash is hexadecimal here, unlike the decimal form in getLoaderNameFor: identity
            // hash 255 appends "@ff".
            result += "@" + Integer.toHexString(System.identityHashCode(loader));
        }

        return result;
    }

    /*----------------------------------------------------------------------------------------------
     * Static Methods : Class Origin Query Methods
     *---------------------------------------------------------------------------------------------*/

    /**
     * Get an object describing all of the origins for the specified code source.
     *
     * @param cs The target code-source.
     * @return Origin[] The list of origins for the code source.
     */
    public static ConfigurationOrigin[] getOrigins(final SharedCodeSource cs,
                                                   final PolicyClassLoader loader) {
        final SubscriberSet set = cs.getSubscribers();
        return set.getOriginsFor(loader);
    }

    /**
     * Get an object describing the first origin for the specified code source.
     *
     * @param cs The target code source.
     * @return Origin The first origin for the code source; null if not found.
     */
    public static ConfigurationOrigin getFirstOrigin(final SharedCodeSource cs,
                                                     final PolicyClassLoader loader) {
        final SubscriberSet set = cs.getSubscribers();
        return set.getFirstOriginFor(loader);
    }

    /**
     * Get the string description of the first origin associated with the code source.
     *
     * @param cs The target code source.
     * @return String The displayable string for the code source.
     */
    public static String getFirstOriginDescription(final SharedCodeSource cs,
                                                   final PolicyClassLoader loader) {
        final ConfigurationOrigin origin = getFirstOrigin(cs, loader);
        // A missing origin gives "unknown", the same fallback text as the other description
        // methods.
        if (origin != null) {
            return origin.toString();
        }
        return "unknown";
    }

    /*----------------------------------------------------------------------------------------------
     * Static Methods : Loaded Class Query
     *---------------------------------------------------------------------------------------------*/

    /**
     * Get the map of packages loaded by a class loader.
     *
     * @param loader The target class loader.
     * @return Map A map containing Package objects keyed by package names.
     * @see LoadedPackages#getPackagesLoadedBy
     */
    public static Map getLoadedPackages(final ClassLoader loader) {
        return LoadedPackages.getPackagesLoadedBy(loader);
    }

    /**
     * Get the list of classes loaded by a class loader.
     *
     * @param loader The target class loader.
     * @return List The unordered list of classes loaded.
     * @see LoadedClasses#getClassesLoadedBy
     */
    public static List getLoadedClasses(final ClassLoader loader) {
        return LoadedClasses.getClassesLoadedBy(loader);
    }

    /*----------------------------------------------------------------------------------------------
     * Static Methods : Dependency Analysis
     *---------------------------------------------------------------------------------------------*/

    /**
     * Analyze a class definition and extract the list of classes which it depends on.
     *
     * @param clz The class to analyze.
     * @return List The list of classes as desribed by the path property. For example,
     * oracle.jbo.domains.TypeFactory.
     * @throws IOException An error occurs while reading the class's definition.
     */
    public static List getDependencies(final Class clz) throws IOException {
        return ClassDependencies.getDependencies(clz);
    }

    /**
     * Analyze a class definition and extract the list of classes on which it depends.  If
     * the class resource is not found, null will be returned.
     *
     * @param path The name of the class, for example, oracle.jbo.domains.TypeFactory.
     * @param loader The class loader to use for finding resource(s).
     * @return List The list of classes as desribed by the path property. For example,
     * oracle.jbo.domains.TypeFactory.
     * @throws IOException An error occurs while reading the class's definition.
     */
    public static List getDependencies(final String path, final PolicyClassLoader loader) throws IOException {
        List result = null;
        // Every '.' becomes '/', e.g. "a.b.C" maps to "a/b/C.class"; nested classes must therefore
        // be named with '$', as in a.b.C$D.
        String resource = path.replace('.', '/').concat(".class");

        InputStream in = loader.getResourceAsStream(resource);
        // A class resource the loader cannot find gives a null result, not an exception.
        if (in != null) {
            try {
                result = ClassDependencies.getDependencies(in);
            } finally {
                // The stream is closed whether or not parsing succeeds.
                in.close();
            }
        }

        return result;
    }

    /**
     * Analyze a class definition and extract the list of classes which it depends on.
     *
     * @param path Path to the class, for example, oracle.jbo.domains.TypeFactory
     * @param loader The class loader to use for finding class(es).
     * @param recursive If true, extract the dependencies of dependencies. If false, extract only
     * the dependencies, so recursion level is 1.
     * @param excluded List of packages whose classes should be excluded from the search. These
     * packages should have terminator dot notation added here. For example, java. is good,
     * but java will match both java.io and javax.sql.
     * @return List The list of classes as desribed by the path property. For example,
     * oracle.jbo.domains.TypeFactory.
     * @throws IOException An error occurs while reading the class's definition.
     */
    public static List getDependencies(final String path, final ClassLoader loader,
                                       final boolean recursive, final String[] excluded) throws IOException {
        return ClassDependencies.getDependencies(path, loader, recursive, excluded);
    }

    /*----------------------------------------------------------------------------------------------
     * Static Methods : Recursive Query
     *---------------------------------------------------------------------------------------------*/

    /**
     * Traverse a loader's full configuration in search order from both the list of imports and
     * the list of parents.
     *
     * @param initialLoader The classloader from which the search will be initiated.
     * @param visitor A visitor object to be notified for each search point in the configuration.
     */
    public static void visitLoadersInSearchOrder(final PolicyClassLoader initialLoader,
                                                 final ClassLoaderVisitor visitor) {
        // Parents are included; the visitor is called for each search point.
        initialLoader.visitUsingPolicy(visitor, true, false);
    }

    /**
     * Traverse a loader's full configuration in search order from both the list of imports and
     * the list of parents and notify a visitor of all code sources added to the configuration.
     *
     * @param initialLoader The classloader from which the search will be initiated.
     * @param visitor A visitor object to be notified for each search point in the configuration.
     * @param visitParents Include the parents of non-shared loaders.
     * @param visitManifest Include the code sources of spawned additions.
     */
    public static void visitCodeSourcesInSearchOrder(final PolicyClassLoader initialLoader,
                                                     final CodeSourceVisitor visitor,
                                                     final boolean visitParents,
                                                     final boolean visitManifest) {
        initialLoader.visitUsingPolicy(new ClassLoaderVisitor() {
            public boolean visit(final PolicyClassLoader loader) {
                // Adapts the loader walk into a code-source walk: each visited loader reports its
                // own sources, manifest additions only when visitManifest is set, and its boolean
                // result is passed back to the traversal unchanged.
                return loader.visitCodeSources(visitor, visitManifest);
            }
        }, visitParents, false);
    }

    /*----------------------------------------------------------------------------------------------
     * Static Methods : Classpath Query
     *---------------------------------------------------------------------------------------------*/

    /**
     * Get the complete classpath by recursively traversing the imports and parents of the
     * specified loader.
     *
     * @param initialLoader The starting loader for constructing the classpath.
     * @return String The catenated classpath.
     */
    public static String getClassPath(final PolicyClassLoader initialLoader) {
        // Manifest classpath entries are included by default.
        return getClassPath(initialLoader, true);
    }

    /*----------------------------------------------------------------------------------------------
     * Static Methods : Classpath and internal classpath Query
     *---------------------------------------------------------------------------------------------*/
    /**
     * Get the complete classpath along with the internal classpath by recursively traversing
     * the imports and parents of the specified loader.  The internal classpath is only appended
     * if the system loader is not the main loader.
     *
     * @param initialLoader The starting loader for constructing the classpath.
     * @return String The catenated classpath.
     */
    public static String getFullClassPath(final PolicyClassLoader initialLoader) {
        String cp = getClassPath(initialLoader);
        return appendInternalClassPathIfNotMainLoader(cp);
    }
    
    /**
     * If the main loader is not the system loader, append internal classpath to the input classpath string
     * @param cp String classpath
     * @return appended classpath
     */
    public static String appendInternalClassPathIfNotMainLoader(final String cp) {
        
        // Compared by reference: when both loaders are null, or setSystemLoader was given the main
        // loader, cp is returned unchanged.
        if (getSystemLoader() != getMainLoader()) {
            StringBuffer buff = new StringBuffer();
            buff.append(cp);
            final List list = getInternalClassPath();
            for (int i=0;i< list.size();i++) {
                String path = (String)list.get(i);
                // Null entries and entries without a registered code source are skipped without
                // notice.
                if (path != null) {
                    SharedCodeSource codeSource = findCodeSource(path);
                    if (codeSource != null){
                        // Each entry is preceded by the platform separator and is the undecoded
                        // URL path, e.g. on Unix "a.jar" plus one source gives "a.jar:/lib/x.jar".
                        buff.append(File.pathSeparatorChar + codeSource.getLocation().getPath());
                    }
                }
            }
            return buff.toString();
        } else {
            return cp;
        }
    }

    /**
     * Get the complete classpath by recursively traversing the imports and parents of the
     * specified loader.
     *
     * @param initialLoader The starting loader for constructing the classpath.
     * @param includeManifestSources Manifest classpath elements are included if true.
     * @return String The catenated classpath.
     */
    public static String getClassPath(final PolicyClassLoader initialLoader,
                                      final boolean includeManifestSources) {
        // 4096 is only the initial capacity; the buffer grows as needed.
        final StringBuffer buffer = new StringBuffer(4096);
        // Parents are always visited here; getLocalClassPath is the variant that stays on one
        // loader.
        appendClassPath(initialLoader, /*visitParents*/true, includeManifestSources, buffer);
        return buffer.toString();
    }

    /**
     * Get the complete classpath by recursively traversing the imports and parents of the
     * specified loader.
     *
     * @param initialLoader The starting loader for constructing the classpath.
     * @param includeManifestSources Manifest classpath elements are included if true.
     * @return List The list of paths.
     */
    public static List getClassPathAsList(PolicyClassLoader initialLoader, boolean includeManifestSources) {
        ArrayList list = new ArrayList();
        ClassPathListAccessor accessor = new ClassPathListAccessor(list, includeManifestSources);
        // Same traversal as getClassPath, but each entry lands in the list instead of a joined
        // string.
        initialLoader.visitUsingPolicy(accessor, true, false);
        return list;
    }

    /**
     * Get the classpath formed from the specified classloader, but do not recurse through its
     * imports.
     *
     * @param loader The classloader to use to form the classpath.
     * @return String The classpath string.
     */
    public static String getLocalClassPath(final PolicyClassLoader loader) {
        final StringBuffer buffer = new StringBuffer(4096);
        // Neither imports and parents nor manifest entries are included.
        appendClassPath(loader, false, false, buffer);
        return buffer.toString();
    }

    /**
     * Traverse the classpath of a loader, appending the result to a string buffer.
     *
     * @param initialLoader The initial classloader from which the depenency traversal occurs.
     * @param visitParents Traverse the imports and parents of the loader if true.
     * @param includeManifestSources Manifest classpath elements are included if true.
     * @param buffer The buffer to which the classpath is appended.
     * @see PolicyClassLoader
     */
    public static void appendClassPath(final PolicyClassLoader initialLoader,
                                       final boolean visitParents,
                                       final boolean includeManifestSources,
                                       final StringBuffer buffer) {
        final ClassPathAccessor accessor = new ClassPathAccessor(buffer, includeManifestSources);
        // The accessor appends to buffer during the traversal; callers read the result from buffer
        // afterwards.
        initialLoader.visitUsingPolicy(accessor, visitParents, false);
    }

    /*----------------------------------------------------------------------------------------------
     * Static Methods : ResourceAsFile Locator
     *---------------------------------------------------------------------------------------------*/

    /**
     * Get the code source from which a resource path value will be found.
     *
     * @param loader The loader to use.
     * @param visitParents A boolean flag that if true will traverse the loader's imports and parents
     * in search order when looking for the resource.  If false, only the loader and any
     * embedded parents will be inspected.
     * @param resourcePath The target resource path.
     * @return The SharedCodeSource for the resource path; null if not found.
     */
    public static SharedCodeSource getCodeSource(final PolicyClassLoader loader,
                                                 final boolean visitParents, final String resourcePath) {
        final ResourceAccessor accessor = new ResourceAccessor(resourcePath, true);
        // The accessor records the code source where the resource was found; null means no visited
        // code source held it.
        loader.visitUsingPolicy(accessor, visitParents, false);
        return accessor.getCodeSource();
    }
    
    /**
     * Get a File for a resource path value.
     *
     * @param loader The loader to use.
     * @param visitParents A boolean flag that if true will traverse the loader's imports and parents
     * in search order when looking for the resource.  If false, only the loader and any
     * embedded parents will be inspected.
     * @param resourcePath The target resource path.
     * @return A file object representing the resource location; null if not found.
     */
    public static File getResourceAsFile(final PolicyClassLoader loader,
                                         final boolean visitParents, final String resourcePath) {

        SharedCodeSource source = getCodeSource(loader, visitParents, resourcePath);
        if (source != null) {
            try {
                return source.getFile(resourcePath);
            } catch (IOException ioe) {
                // An I/O failure is logged and then reported as null, the same result as a missing
                // resource.
                ClassLoadLogger.logException("Unable to access code-source: " + source + ".", ioe, false);
            }
        }
        return null;
    }

    /**
     * Get the resource from the loader using the ResourceDataAccessor.
     *
     * @param loader The loader to use.
     * @param visitParents A boolean flag that if true will traverse the loader's imports and parents
     * in search order when looking for the resource.
     * @param path The relative path of the resource to retrieve.
     * @return The accessor object used to extract the resource or null
     * if the resource is not found.
     * @see ResourceDataAccessor
     */
    public static ResourceDataAccessor getResource(final PolicyClassLoader loader,
                                                   final boolean visitParents, final String path) {
        final ResourceDataAccessor accessor = new ResourceDataAccessor(path, true);
        loader.visitUsingPolicy(accessor, visitParents, false);
        // Without a code source there was no hit, so callers get null instead of an empty
        // accessor.
        return (accessor.getCodeSource() != null) ? accessor : null;
    }

    /*----------------------------------------------------------------------------------------------
     * Static Methods : Miscellaneous Properties
     *---------------------------------------------------------------------------------------------*/

    /**
     * Determine if a workspace loader imports a shared library.
     *
     * @param sharedLibrary The shared library to be borrowed.
     * @param loader The workspace loader borrowing the shared library.
     * @return boolean True if the import is defined between the loaders.
     */
    public static boolean isImportedBy(final PolicyClassLoader sharedLibrary,
                                       final PolicyClassLoader loader) {
        SubscriberSet subs = sharedLibrary.getSubscribers();
        // Answers from the library's subscriber set, so only loaders registered as subscribers
        // count as importers.
        return subs.containsSubscriber(loader);
    }

    /**
     * Get the application name associated with an application loader, which is the part of the
     * loader name before its first dot.
     *
     * @param loader The application loader to query.
     * @return The name of the application or null if the loader is not an application loader or
     * its name contains no dot.
     */
    public static String getApplicationName(final PolicyClassLoader loader) {
        String result = null;
        if (loader.isApplicationLoader()) {
            String name = loader.getName();
            // Example: an application loader named "shop.web" gives "shop"; "shop" alone has no
            // dot and gives null, as does any loader that is not an application loader.
            int firstDot = name.indexOf('.');
            if (firstDot >= 0) {
                result = name.substring(0, firstDot);
            }
        }

        return result;
    }

    /**
     * Get the loader's category.
     *
     * @return int the loader's category.
     */
    public static int getCategory(final PolicyClassLoader loader) {
        return loader.getConfigurationPolicy().getCategory();
    }

    /**
     * Get the loader's category name.
     *
     * @return String the loader's category name.
     */
    public static String getCategoryName(final PolicyClassLoader loader) {
        return loader.getConfigurationPolicy().getCategoryName();
    }

    /**
     * Returns a version number with the third version component one higher than the provided one.
     *
     * @param vn the provided version number
     * @return a version number with the third version component incremented
     */
    public static VersionNumber next(VersionNumber vn) {
        // Only the third component changes and only the first five are copied. Example: 1.2.3.4.5
        // becomes 1.2.4.4.5.
        return new VersionNumber(vn.getVersionAt(0),
          vn.getVersionAt(1), vn.getVersionAt(2)+1,
          vn.getVersionAt(3), vn.getVersionAt(4));
    }

    public static void reset() {
        // Cleared shortcuts are looked up again on the next getter call, except the system loader,
        // which stays null until setSystemLoader runs. internalClassPath is left as is.
        rootLoader = null;
        apiLoader = null;
        mainLoader = null;
        systemLoader = null;
    }

    public static Map<String, Class> getExternalClasses() {
        return SearchPolicy.getExternalClasses();
    }
    
    /**
     * Returns the internal classpath
     * @return List
     */
    public static List getInternalClassPath(){
        // Returns the field itself, so entries added to it are what
        // appendInternalClassPathIfNotMainLoader appends; elements must be Strings or null to pass
        // its cast.
        return internalClassPath;
    }
}
