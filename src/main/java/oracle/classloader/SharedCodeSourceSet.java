package oracle.classloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.classloader.util.ArrayUtils;
import oracle.classloader.util.ClassLoadEnvironment;
import oracle.classloader.util.ClassLoadLogger;
import oracle.classloader.util.FileUtils;
import oracle.classloader.util.LogMessageStore;
import oracle.classloader.util.URLParseUtil;

/**
 * 
 * The global set of all active code-sources.
 *
 * 
 */
public class SharedCodeSourceSet
{
    /**
     * return ALLOWED/DENIED/IGNORE for code-source substitution:
     */
    private final static int SUBSTITUTE_DENY   = 0;
    /**
     * These values are returned by shouldSubstitute. ALLOW reuses an existing source that has the
     * same file name, IGNORE makes subscribe return null, and DENY creates a new source.
     */
    private final static int SUBSTITUTE_ALLOW  = 1;
    private final static int SUBSTITUTE_IGNORE = 2;

    /**
     * Maps a location path to its source. This is the single record of which sources are active.
     * Both maps lock themselves: trimLRU edits them under the LRU lock, which may not wait for the
     * class lock, as subscribe takes the two the other way round.
     */
    private static Map     codeSources           = Collections.synchronizedMap(new HashMap());   //(String -> SharedCodeSource)
    /**
     * Maps a bare file name to the first source registered with that name. This table feeds
     * substitution between jars that share a name.
     */
    private static Map     fileNameToCodeSources = Collections.synchronizedMap(new HashMap());   //(String -> SharedCodeSource)
    private static int     autoCloseIdleTicks    = ClassLoadEnvironment.getDefaultMinimumCodeSourceIdleTicks();
    private static boolean maximizeFileSharing   = ClassLoadEnvironment.maximizeFileSharing();
    private static int     maxLRUSize            = ClassLoadEnvironment.getDefaultMaximumCodeSourceLRUSize(); 
    /**
     * The most recently freed sources are at the front. trimLRU destroys sources from the back.
     */
    private static LinkedList lru                = new LinkedList();
    private static SharedCodeSource bootCodeSource;
    private static LogMessageStore logMessageStore = new LogMessageStore();

    public static int setAutoCloseIdleTicks(int idleTicks)
    {
        int oldIdleTicks = autoCloseIdleTicks;
        autoCloseIdleTicks = idleTicks;
        return oldIdleTicks;
    }

    public static int setMaxLRUSize(int maxSize)
    {
        int oldMaxSize;
        
        // Trimming at once means that lowering the limit takes effect right away, not at the next
        // addToLRU.
        synchronized (lru) {
            oldMaxSize = maxLRUSize;
            maxLRUSize = maxSize;
            trimLRU(maxSize);
        }
        
        return oldMaxSize;
    }

    /**
     * Destroy all code sources in the LRU cache.
     */
    public static void flushLRU()
    {
        synchronized (lru) {
            trimLRU(0);
        }
    }
    
    /**
     * Remove all code source from CodeSourceSet and close them (may wait)
     */
    public static void flushAll()
    {
        List<SharedCodeSource> sources = null;
        
        // Copies the values under the class lock. flushCodeSource can then take other locks and
        // destroy each source without holding this lock.
        synchronized (SharedCodeSourceSet.class) {
            sources = new ArrayList<SharedCodeSource>(codeSources.values());
        }
        
        for (SharedCodeSource codeSource : sources) flushCodeSource(codeSource);
    }
    
    /**
     * Close a code source from CodeSourceSet (may wait).
     * @param codeSource  The code source to close
     */
    public static void flushCodeSource(SharedCodeSource codeSource)
    {
        if (codeSource != null) {
            removeFromLRU(codeSource);
            // Taken under the class lock, as subscribe looks the maps up and adds to them.
            synchronized (SharedCodeSourceSet.class) {
                remove(codeSource);
            }
            // The source is taken out of both the LRU and the maps before it is destroyed, so no
            // new subscriber can find a source that is being torn down.
            codeSource.destroy();
            EventDispatcher.codeSourceDestroyed(codeSource.getLocation());
        }
    }

    /**
     * Find an existing code source and add a subscriber or
     * create the code source.
     * Returns null if the code-source is ignored for the subscriber.
     * @param path The path to subscribe/create a code source for ({@link File})
     * @param subscriber The subscriber
     * @param origin The configuration origin of the subscriber
     * @return The found/created code source
     */
    public static SharedCodeSource subscribe(String path,
                                             ConfigurationOrigin origin,
                                             PolicyClassLoader subscriber)
                throws IOException
    {
        return(subscribe(new File(path), origin, subscriber));
    }

    /**
     * Find an existing code source and add a subscriber or
     * create the code source.
     * Returns null if the code-source is ignored for the subscriber.
     * @param file The {@link File} to subscribe/create a code source for
     * @param subscriber The subscriber
     * @param origin The configuration origin of the subscriber
     * @return The found/created code source
     */
    public static SharedCodeSource subscribe(File file,
                                             ConfigurationOrigin origin,
                                             PolicyClassLoader subscriber)
                throws IOException
    {
        /* Convert file to a canonical form: */
        File canonicalFile = FileUtils.getCanonicalFile(file, origin);
        if (canonicalFile.exists())
        {
            // An existing empty file is ignored with a warning, and NON_EXISTENT is returned, the
            // same as for a missing path.
            if (canonicalFile.isFile() && (canonicalFile.length() == 0))
            {
                if(ClassLoadLogger.willLog(Level.WARNING))
                    ClassLoadLogger.log(Level.WARNING,"Ignoring zero-length code source: " + file.getPath() + "(from " + origin + ")");
            }
            else
            {
                URL url = FileUtils.toURL(canonicalFile);
                if (url != null)
                {
                    return subscribe(url, canonicalFile, origin, subscriber);
                }
            }
        }
        if(ClassLoadLogger.willLog(Level.FINEST))
            ClassLoadLogger.log(Level.FINEST,"Ignoring non-existent code source: " + file.getPath() + "(from " + origin + ")");
        // Returns NON_EXISTENT instead of null for a missing or empty file and for a failed URL
        // conversion. Callers can tell this apart from null, which means ignored.
        return SharedCodeSource.NON_EXISTENT;
    }

    /**
     * Find an existing code source and add a subscriber or
     * create the code source.
     * Returns null if the code-source is ignored for the subscriber.
     * @param codeSourceURL The {@link URL} to subscribe/create a code source for
     * @param subscriber The subscriber
     * @param origin The configuration origin of the subscriber
     * @return The found/created code source
     */
    public static SharedCodeSource subscribe(URL codeSourceURL,
                                             ConfigurationOrigin origin,
                                             PolicyClassLoader subscriber)
                throws IOException
    {
        // The path of a code-source URL is taken to be a canonical file path already, so no
        // canonicalization is done.
        if (codeSourceURL.getProtocol().equals("code-source"))
        {
            File existingCanonicalFile = new File(codeSourceURL.getPath());
            
            return(subscribe(codeSourceURL, existingCanonicalFile, origin,subscriber));
        }
        else if (codeSourceURL.getProtocol().equals("file"))
        {
            String path = codeSourceURL.getPath();
            // Decodes only when a '%' is present, so "a%20b.jar" becomes "a b.jar" before the File
            // is built; a '+' stays a '+'.
            if (path.indexOf('%') >= 0)  //-- account for encoding:
            {
                path = URLParseUtil.decode(path);
            }
    
            return subscribe(path,origin,subscriber);
        }
        // Other protocols are passed on without a file.
        return(subscribe(codeSourceURL, null, origin, subscriber));
    }
    

    public static synchronized void addFileNameAliasFor(SharedCodeSource codeSource, String fileNameAlias)
    {
        fileNameToCodeSources.put(fileNameAlias, codeSource);
    }
    
    /**
     * Find an existing code source and add a subscriber or
     * create the code source.
     * @param codeSourceURL The {@link URL} to subscribe/create a code source for
     * @param existingCanonicalFile The {@link File} to subscribe/create a code source for
     * @param subscriber The subscriber
     * @param origin The configuration origin of the subscriber
     * @return The found/created code source
     */
    private static SharedCodeSource subscribe(URL codeSourceURL,
                                              File existingCanonicalFile,
                                              ConfigurationOrigin origin,
                                              PolicyClassLoader subscriber)
                throws IOException
    {
        SharedCodeSource result = null;
        
        try
        {
            synchronized (SharedCodeSourceSet.class)
            {
        
                PolicyClassLoader alreadyVisibleTo = null;
        
                String path = codeSourceURL.getPath();
                // Lookup is by URL path. A source for the same path found through another protocol
                // counts as the same source.
                result = (SharedCodeSource) codeSources.get(path);
                if (result != null) {
                    boolean isNative = origin.getType().isNative();
                    alreadyVisibleTo = result.getVisibleFrom(subscriber,isNative);
                    // A source this loader can already see is ignored, which avoids defining the
                    // same classes twice. Loaders that search locally first are excepted, because
                    // they want their own copy.
                    if ( (subscriber.getSearchPolicy() != SearchPolicy.WEB_LOCAL_FIRST) && (alreadyVisibleTo != null) ) {
                        logMessageStore.log(Level.FINER,"visible.ignore",origin,result,subscriber.getDisplayName());
                        return null;
                    }
                    if (ClassLoadEnvironment.allowCodeSource(result, subscriber) == false) return null;
                    // Refresh the source before subscribing, so an ORPHANED source becomes usable
                    // again.
                    refresh(result);
                    result.addSubscriber(subscriber,origin);
                    return result;
                }
        
                //
                // Check if we already have a file with the same name
                //
                if ( (existingCanonicalFile != null) && (existingCanonicalFile.isFile() == true) ) {
                    String fileName = existingCanonicalFile.getName();
                    SharedCodeSource substitute = (SharedCodeSource) fileNameToCodeSources.get(fileName);
                    if (substitute != null) {
                        int substitution = shouldSubstitute(substitute,existingCanonicalFile,subscriber,origin);
                        if (substitution == SUBSTITUTE_ALLOW) {
                            result = substitute;
                        }
                        else if (substitution == SUBSTITUTE_IGNORE) {
                            return null;
                        }
                    }
                }
                
                if (result == null) {
                    result = SharedCodeSourceFactory.create(codeSourceURL, existingCanonicalFile);
                    // If the factory returns null, the source is skipped for this subscriber and
                    // nothing is registered.
                    if (result == null) return null;
                    EventDispatcher.codeSourceCreated(result, origin);
                }
                else {
                    refresh(result);
                }
                // Uses the returned value, because addSubscriber may return a source other than
                // the receiver.
                result = (SharedCodeSource) result.addSubscriber(subscriber, origin);
            } //-- synchronized
        }
        finally
        {
            // Flush log messages:
            logMessageStore.flush();
        }
        
        return result;
    }

    private static void refresh(SharedCodeSource codeSource)
    {
        // ORPHANED is changed to CLOSED before refresh. No other states are changed here.
        if (codeSource.getState() == SharedCodeSource.ORPHANED) {
            codeSource.setState(SharedCodeSource.CLOSED);
        }
        codeSource.refresh();
    }
    
    static synchronized void add(SharedCodeSource codeSource)
    {
        String path = codeSource.getLocation().getPath();
        codeSources.put(path, codeSource);
        String fileName = getFileName(path);
        // The first source with a given file name keeps its alias. Later sources with the same
        // name never replace it in add.
        if ( (fileName != null) && (fileNameToCodeSources.containsKey(fileName) == false) ) {
            fileNameToCodeSources.put(fileName, codeSource);
        }
    }

    private static void remove(SharedCodeSource codeSource)
    {
        String path = codeSource.getLocation().getPath();
        codeSources.remove(path);
        String fileName = getFileName(path);
        // Removes the alias only when it points at this source. Another source that owns the name
        // keeps it.
        if ( (fileName != null) && (fileNameToCodeSources.get(fileName) == codeSource) )
        {
            fileNameToCodeSources.remove(fileName);
        }
    }
    
    private static String getFileName(String path) {
        String fileName = null;
        // Paths ending in '/' (directories) have no file name. For "/x/lib/a.jar" the result is
        // "a.jar". An empty path would throw here.
        if (path.charAt(path.length() - 1) != '/') {
            int index = path.lastIndexOf('/');
            if (index >= 0) {
                fileName = path.substring(index + 1);
            }
        }
        return fileName;
    }
    
    static List getAllCodeSources()
    {
        // Called for its side effect of creating the boot source. The boot source itself is not
        // added to the result.
        getBootCodeSource();
        ArrayList result = new ArrayList();
        addAllCodeSources(result);
        return result;
    }

    /**
     * Return the boot code source.
     * @return Returns the boot code source
     */
    public static SharedCodeSource getBootCodeSource()
    {
        // Creation is not synchronized, so concurrent first calls may each create a boot source.
        // It is created once only when there is no race.
        if (bootCodeSource == null) {
            try {
                URL ourLocation = null;
                Class ourClass = SharedCodeSourceSet.class;
                ourLocation = ClassLoaderQuery.getCodeSourceLocationFor(ourClass);
                
                File ourFile = null;
                if (ourLocation == null) {
                    // no code-source location: fall back to <code><home>/lib/pcl.jar</code>
                    ourFile = new File(ClassLoaderQuery.getHomeDirectory(),"lib/pcl.jar");
                    ourLocation = ourFile.toURL();
                }
                else {
                    ourFile = new File(ClassLoaderQuery.getPath(ourLocation));
                }
                bootCodeSource = SharedCodeSourceFactory.create(ourLocation,ourFile);
            }
            catch(Exception e) {
                // On failure the result is cached as NON_EXISTENT, so creation is not retried.
                bootCodeSource = SharedCodeSource.NON_EXISTENT;
                ClassLoadLogger.logException("Could not create boot code-source.",e,false);
            }
        }

        return bootCodeSource;
    }
    
    static synchronized void addAllCodeSources(Collection collection)
    {
        synchronized (codeSources) {
            collection.addAll(codeSources.values());
        }
    }

    /**
     * Fetch the data for a "code-source" protocol URL.
     * @param codeSourceURL A "code-source" {@link URL}
     * @return The {@link InputStream} to read from
     * @throws IOException If there is a problem reading from the {@link URL}
     */
    static InputStream getResourceStream(URL codeSourceURL) throws IOException
    {
        String fullPath = codeSourceURL.getPath();
    
        int length = fullPath.length();
        // The path splits at the first '!'. For "/l/foo.jar!/a/B.class", the source is
        // "/l/foo.jar" and the entry is "a/B.class".
        int idx = fullPath.indexOf('!');
        
        if( idx >= 0) {
            String codeSourcePath = fullPath.substring(0, idx);
            SharedCodeSource codeSource = find(codeSourcePath);
            if (codeSource == null) {
                throw new IOException(codeSourcePath + " does not exist.");
            }
            idx++;
            if (idx < length) {
                String internalPath = null;
                if (fullPath.charAt(idx) == '/') {
                    // ignore single leading '/' if there's something after the '!'
                    // example:  code-source:/foo.jar!/A.class -> foo.jar|A.class
                    //    not -> foo.jar|/A.class
                    idx++;
                    if (idx < length) {
                        internalPath = fullPath.substring(idx);
                    }
                }
                else {
                    internalPath = fullPath.substring(idx);
                }
                if (internalPath != null) {
                    return codeSource.getStream(URLParseUtil.decode(internalPath));
                }
            }
        }
        
        // Also reached for "x.jar!" and "x.jar!/" with nothing after them.
        throw new IOException(codeSourceURL +
                              " has no \"!/<path>\" suffix so does not name a path within the code-source.");
    }

    /**
     * Return the length of the data for a "code-source" protocol URL.
     * @param codeSourceURL A "code-source" {@link URL}
     * @return Return the length of the data for a "code-source" protocol URL
     */
    static long getResourceLength(URL codeSourceURL)
    {
        // Returns -1 when the length is unknown or the source is missing, and any lookup failure
        // is swallowed.
        long result = -1;
        String fullPath = codeSourceURL.getPath();
    
        int length = fullPath.length();
        int idx = fullPath.indexOf('!');
        
        if( idx >= 0) {
            String codeSourcePath = fullPath.substring(0, idx);
            SharedCodeSource codeSource = find(codeSourcePath);
            if (codeSource != null) {
                try {
                    idx++;
                    if (idx < length) {
                        String internalPath = null;
                        if (fullPath.charAt(idx) == '/') {
                            idx++;
                            if (idx < length) {
                                internalPath = fullPath.substring(idx);
                            }
                        }
                        else {
                            internalPath = fullPath.substring(idx);
                        }
                        if (internalPath != null) {
                            result = codeSource.getLength(URLParseUtil.decode(internalPath));
                        }
                    }
                }
                catch (Exception e) {}
            }
        }

        return result;
    }

    /**
     * Return the last-modified time for a "code-source" protocol URL.
     * @param codeSourceURL A "code-source" {@link URL}
     * @return Return the last-modified time for a "code-source" protocol URL
     */
    static long getLastModifiedTime(URL codeSourceURL)
    {
        // Returns 0 when the time is unknown, for example when the source is missing or has no '!'
        // suffix.
        long result = 0;
        String fullPath = codeSourceURL.getPath();
    
        int length = fullPath.length();
        int idx = fullPath.indexOf('!');
        
        if( idx >= 0) {
            String codeSourcePath = fullPath.substring(0, idx);
            SharedCodeSource codeSource = find(codeSourcePath);
            if (codeSource != null) {
                try {
                    idx++;
                    if (idx < length) {
                        String internalPath = null;
                        if (fullPath.charAt(idx) == '/') {
                            idx++;
                            if (idx < length) {
                                internalPath = fullPath.substring(idx);
                            }
                        }
                        else {
                            internalPath = fullPath.substring(idx);
                        }
                        if (internalPath != null) {
                            result = codeSource.getLastModifiedTime(URLParseUtil.decode(internalPath));
                        }
                    }
                }
                catch (Exception e) {}
            }
        }
        
        return result;
    }

    /**
     * Find a code source via its URL. 
     * @param location The URL
     * @return The code source or null
     */
    static SharedCodeSource find(URL location)
    {
        return find(location.getPath());
    }
    
    /**
     * Find a code source via its URL path. 
     * @param path The path.
     * @return The code source or null
     */
    static synchronized SharedCodeSource find(String path)
    {
        return (SharedCodeSource) codeSources.get(path);
    }

    /**
     * should we ignore substitution for specified code-source
     */
    private static int shouldSubstitute(SharedCodeSource codeSource,
                                        File newLocation,
                                        PolicyClassLoader subscriber,
                                        ConfigurationOrigin origin)
    {
        ConfigurationPolicy policy = subscriber.getConfigurationPolicy();
        
        //-- ask configuration policy for the file equality level.
        //   Levels 1 and 5 deny substitution; for the other levels
        //   the existing code source is asked whether it can be
        //   substituted.
        int eqPolicy = policy.getFileEqualityPolicyFor(newLocation, codeSource,subscriber);
        // Levels 1 and 5 deny substitution outright. The other levels are decided by the existing
        // source.
        if ( (eqPolicy != ConfigurationPolicy.EQUAL_FULL_PATH) && (eqPolicy != ConfigurationPolicy.EQUAL_NEVER) ) {
            boolean isNative = origin.getType().isNative();
            PolicyClassLoader alreadyVisibleTo = codeSource.getVisibleFrom(subscriber,isNative);
            int result = SUBSTITUTE_DENY;
            // Substitution is considered only when the source is already visible to this loader or
            // file sharing is maximized. Otherwise the result stays DENY.
            if ( (alreadyVisibleTo != null) || (maximizeFileSharing == true) ) {
                
                if ( codeSource.canSubstituteFor(eqPolicy,newLocation,subscriber) == true) {
                    // filled with same content, all is good
                    if (alreadyVisibleTo != null) {
                        // The content is equal and already visible, so this file is dropped. Using
                        // it would duplicate the source.
                        result = SUBSTITUTE_IGNORE;
                        logMessageStore.log(Level.FINE,"equal.visible",newLocation.getPath(),origin,codeSource,subscriber.getDisplayName());
                    }
                    else {
                        result = SUBSTITUTE_ALLOW;
                        logMessageStore.log(Level.FINE,"equal.not.visible",newLocation.getPath(),origin,codeSource,subscriber.getDisplayName());
                    }
                }
                else {
                    // When the contents differ, the result stays DENY and a separate source will
                    // be created. A warning is logged only if the other copy is visible.
                    if (alreadyVisibleTo != null) {
                        logMessageStore.log(Level.WARNING,"not.equal.visible",newLocation.getPath(),origin,codeSource,subscriber.getDisplayName());
                    }
                    else {
                        logMessageStore.log(Level.FINE,"not.equal.not.visible",newLocation.getPath(),origin,codeSource,subscriber.getDisplayName());
                    }
                }
            }
            return result;
        }
        return SUBSTITUTE_DENY;
    }
    
    //---------------------------
    //  LRU cache of free items
    //---------------------------
    
    private static void trimLRU(int targetSize)
    {
        // Destroys sources from the back, the least recently freed first, until the size limit is
        // met. A target of 0 empties the cache.
        while (lru.size() > targetSize) {
            SharedCodeSource lastCodeSource = (SharedCodeSource) lru.getLast();
            remove(lastCodeSource);
            lastCodeSource.destroy();
            EventDispatcher.codeSourceDestroyed(lastCodeSource.getLocation());
        }
    }
    
    static void addToLRU(SharedCodeSource codeSource)
    {
        synchronized (lru) {
            // Trims before adding, so the cache can hold maxLRUSize + 1 until the next trim.
            trimLRU(maxLRUSize);
            lru.addFirst(codeSource);
        }
    }

    static void removeFromLRU(SharedCodeSource codeSource)
    {
        synchronized (lru) {
            lru.remove(codeSource);
        }
    }
    
    //-----------------------------
    //   Idle Timer Auto-Close
    //-----------------------------

    public static void doPeriodicMaintenance(int currentMaintenaceTick)
    {
        // A negative tick count turns off idle closing.
        if (autoCloseIdleTicks >= 0) {
            int       closeCount = 0;
            SharedCodeSource[] close = null;
            
            synchronized (codeSources)
            {
                Iterator i = codeSources.values().iterator();
                while (i.hasNext())
                {
                    SharedCodeSource cs = (SharedCodeSource) i.next();
                    //-- test if idle:
                    if (cs.getState() == SharedCodeSource.OPENED) {
                        // For example, a source last read at tick 10 has 5 idle ticks at tick 15.
                        // It is closed only if 5 ≥ autoCloseIdleTicks and the environment agrees.
                        int idleTicks = currentMaintenaceTick - cs.getLastReadTick();
                        if ( (idleTicks >= autoCloseIdleTicks) && (ClassLoadEnvironment.shouldCloseOnIdle(cs,idleTicks) == true) )  {
                            close = (SharedCodeSource[]) ArrayUtils.append(SharedCodeSource.class,close,closeCount++,cs);
                        }
                    }
                }
            }
            
            //-- do actual closing of files now that we are out of all synchronized blocks (avoid deadlock):
            if (closeCount > 0) {
                for (int i = 0; i < closeCount; i++) close[i].close();
            }
        }
    }
    
    static boolean setMaximizeFileSharing(boolean allow)
    {
        boolean result = maximizeFileSharing;
        maximizeFileSharing = allow;
        return result;
    }
}
