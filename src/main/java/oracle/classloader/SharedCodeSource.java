package oracle.classloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;

import oracle.classloader.util.ClassLoadEnvironment;
import oracle.classloader.util.ClassLoadLogger;
import oracle.classloader.util.ClassLoadMonitor;
import oracle.classloader.util.URLParseUtil;

public abstract class SharedCodeSource implements Sharable, MBeanTarget
{
  // --------------------------------------------------------------------------
  // PUBLIC CONSTANTS

  /**
   * The state of a newly created code-source.
   */
  public static final int CREATED = 0;

  /**
   * The state of a closed code-source.
   */
  public static final int CLOSED = 1;
  
  /**
   * The state of an opened code-source.
   */
  public static final int OPENED = 2;
  
  /**
   * The state of a code-source that has been temporarily suspended.
   */
  public static final int SUSPENDED = 3;

  /**
   * The state of a code-source that is shared by no subscribers anymore.
   */
  public static final int ORPHANED = 4;

  /**
   * The state of a code-source that should never be used again.
   */
  public static final int DESTROYED = 5;

  public static final Attributes.Name CUSTOM_CLASS_PATH = 
    new Attributes.Name(ClassLoadEnvironment.getCustomManifestClassPathAtttribute());
  
  public static final SharedCodeSource NON_EXISTENT = new NonExistent();

  // --------------------------------------------------------------------------
  // LOCAL CONSTANTS

  private static final String[] STATE_NAMES = 
    new String[] {"created",
                  "closed",
                  "opened",
                  "suspended",
                  "orphaned",
                  "destroyed"};
  
  /** The amount of time to wait per round for a suspended code-source to be released. */
  private static final int SUSPEND_WAIT_MILLIS = 5000; // 5 seconds.

  /** The amount of supended time after which a warning should be logged. */
  private static final int SUSPEND_WARNING_MILLIS = 30000; // 30 seconds.

  /** The amount of time a code-source may be suspended before being forcibly released. */
  private static final int SUSPEND_EXIT_MILLIS = 120000; // 2 minutes!
 
  /** "META-INF/" resource path prefix. */
  protected static final String META_INF_PREFIX = "META-INF/";

  // --------------------------------------------------------------------------
  // STATE
  
  /** The location that identifies this code-source. */
  private URL location;
  
  /** The current state of the code-source. */
  private volatile int state;
  
  /** Used to remember if we've failed to open. */
  private IOException openFailed;
  private int openFailedRethrowCount;

  /** The system's maintenance tick of the last access. */
  private int lastAccessTick;
  
  /** The maintenance tick when we last read from the code-source. */
  private int lastReadTick;

  /** The optional MBean for this code-source. */
  private MBean mBean;

  /** The paths of the resources in this code-source. */
  private String[] paths;
  /** <code>true</code> if the cached paths include the directory entries. */
  private boolean pathsIncludeDirectories;
  private String[] metaInfPaths;

  /** The paths of the packages in this code-source. */
  private String[] packagePaths;
  
  /** The time last modified of the code-source. */
  private long lastModifiedTime;
  
  /** The size of the code-source. */
  private long size;

  /** <code>true</code> if the Manifest has been processed. */
  private boolean manifestProcessed;
  
  /**
   * The extension provided by this code-source, unless it provides no extension
   * or we don't know yet.
   */
  private ExtensionDeclaration extensionDeclaration;

  /**
   * The extensions this code-source depends on, <code>null</code> if none are 
   * specified or if we don't know yet.
   */
  private ExtensionDependency[] extensionDependencies;

  /**
   * The class-path dependencies we have, <code>null</code> if none are 
   * specified or if we don't know yet.
   */
  private File[] classPathDependencies;

  /** The set of our subscribers. */
  private SubscriberSet subscribers = new SubscriberSet(this, true);

  // --------------------------------------------------------------------------
  // OPEN CONSTRUCTOR

  /**
   * Make sure this constructor is not used by subclasses.
   */
  private SharedCodeSource()
  {
    super();
  }

  // --------------------------------------------------------------------------
  // CODESOURCE METHODS

  /**
   * Constructor, should be invoked by subclasses only.
   * 
   * @param location the location uniquely identifying the code-source.
   * @param lastModified the code-source's last modified time (estimate, may change).
   * @param size the the size of the code-source (estimate, may change).
   */
  protected SharedCodeSource(URL location, long lastModified, long size)
  {
    this.location = location; 
    this.lastModifiedTime = lastModified;
    this.size = size;
    this.state = CREATED;

    this.lastAccessTick = -1;
    this.lastReadTick = -1;
    
    // Add ourselves to the system.
    SharedCodeSourceSet.add(this);
  }

  // --------------------------------------------------------------------------
  // CODESOURCE STATE-RELATED PUBLIC INSTANCE METHODS

  public synchronized long getLastModifiedTime()
  {
    return lastModifiedTime;
  }
  
  public synchronized long getSize()
  {
    return size;
  }
  
  public int getState()
  {
    return state;
  }

  /**
   * The state must be one of the constants 0..5, or indexing fails.
   */
  public static String getStateName(int state)
  {
    return STATE_NAMES[state];
  }

  public static String[] getStateNames()
  {
    return Arrays.copyOf(STATE_NAMES, STATE_NAMES.length);
  }

  public int getLastAccessTick()
  {
    return lastAccessTick;
  }
  
  public int getLastReadTick()
  {
    return lastReadTick;
  }

  /**
   * Only an opened source is checked. A change in time or size closes it, so the next access
   * reopens it and rebuilds the caches.
   */
  public synchronized void refresh()
  {
    // We may not have to update the state of a closed code-source.
    if (state == OPENED) 
    {
      try 
      {
        // Did our time-last-modified or size change?
        if (doGetLastModifiedTime() != lastModifiedTime ||
            doGetSize() != size) 
        {
          // Close it: our state may have changed through another class-loader.
          close();
        }
      } 
      catch (IOException e) 
      {
        // Ignore.
        ClassLoadLogger.logException("Could not refresh: " + this, e, false);
      }
    }
  }

  /**
   * Returns the extensions this code-source provides or <code>null</code> if 
   * that is not applicable, because it is not an archive or because there was 
   * an error.
   * 
   * @return the extensions provided by this code-source.
   */
  public synchronized ExtensionDeclaration getExtensionDeclaration()
  {
    try 
    {
      processManifest();
    } 
    catch (IOException e) 
    {
      ClassLoadLogger.logException("Could not read manifest of: " + this, e, false);
    }
    
    return extensionDeclaration;
  }

  /**
   * Returns the extensions this code-source depends on or <code>null</code> if 
   * that is not applicable, because it is not an archive or because there was an
   * error, or because there simply are none. 
   * 
   * @return the extension dependencies of this code-source (or null).
   */
  public synchronized ExtensionDependency[] getExtensionDependencies()
  {
    try 
    {
      processManifest();
    } 
    catch (IOException e) 
    {
      ClassLoadLogger.logException("Could not read manifest of: " + this, e, false);
    }
    
    if (extensionDependencies != null) 
      return extensionDependencies.clone();
    else
      return null;
  }

  /**
   * Returns the files specified in the Class-Path manifest attribute of this
   * shared code-source, or <code>null</code> if no files are 
   * specified or if we don't know yet. The returned array may not be modified.
   *
   * @return the class path as an array of files (may be <code>null</code>).
   */
  public synchronized File[] getClassPathDependencies()
  {
    try 
    {
      processManifest();
    } 
    catch (IOException e) 
    {
      ClassLoadLogger.logException("Could not read manifest of: " + this, e, false);
    }

    if (classPathDependencies != null)
      return classPathDependencies.clone();
    else
      return null;
  }
  
  /**
   * Temporarily suspends the code-source; when it is used again, it will wait 
   * for either it to be released, or until we're forced to proceed. This state
   * allows for the rest of the class-loader system to not need to know anything
   * about synchronization.
   * 
   * @see #release()
   */
  public void suspend()
  {
    // If the code-source is open, then close first!
    if (state == OPENED)
      close(SUSPENDED);
    else
      setState(SUSPENDED);
  }
  
  /**
   * Releases the suspend-changed state of the code source.
   * 
   * @see #suspend()
   */
  public synchronized void release()
  {
    // notify wakes one waiter in waitForRelease. Further waiters see CLOSED when their current
    // round ends.
    if (state == SUSPENDED) 
    {
      setState(CLOSED);
      notify();
    }
  }
  
  /**
   * Destroys the code-source; it must never be used again. Only to be invoked
   * by {@link SharedCodeSourceSet code-source sets}, as they have the right
   * locks. Without those, this operation wouldn't work.
   */
  void destroy()
  {
    close(DESTROYED);

    if (mBean != null)
      mBean.unregister(this);

    if (extensionDeclaration != null)
      extensionDeclaration.destroy();
  }
  
  /**
   * Returns the <tt>URL</tt> identifying this code-source.
   * 
   * @return the location identifying the code-source.
   */
  public URL getLocation()
  {
    return location;
  }
  
  // --------------------------------------------------------------------------
  // SHAREABLE IMPLEMENTATION

  /**
   * {@inheritDoc}
   */
  public SubscriberSet getSubscribers()
  {
    return subscribers;
  }

  /**
   * {@inheritDoc}
   */
  public String getDisplayName()
  {
    return toString();
  }

  /** 
   * {@inheritDoc}. Invokes 
   * {@link SubscriberSet#getVisibleFrom SubscriberSet.getVisibleFrom}.
   */
  PolicyClassLoader getVisibleFrom(PolicyClassLoader subscriber,
                                   boolean nativeVisibility)
  {
    return subscribers.getVisibleFrom(subscriber, nativeVisibility);
  }

  /**
   * {@inheritDoc}. Invokes {@link Sharable#addSubscriber addSubscriber}.
   */
  public Sharable addSubscriber(PolicyClassLoader sub, 
                                ConfigurationOrigin origin)
  {
    return subscribers.addSubscriber(sub, origin);
  }

  /**
   * {@inheritDoc}. Uses 
   * {@link Sharable#removeSubscriber unsubscribe}.
   */
  public int removeSubscriber(PolicyClassLoader sub)
  {
    return subscribers.removeSubscriber(sub);
  }

  /** 
   * {@inheritDoc}
   */
  public boolean nativeOnly()
  {
    return false;
  }
  
  /**
   * @see Object#hashCode Object.hashCode
   */
  public int hashCode()
  {
    // Identity-based, consistent with equals.
    return System.identityHashCode(this);
  }
  
  /**
   * Returns <code>true</code> if this code-source provides the same resources 
   * as the specified one in some way or form, for the sake of creating a 
   * shared-shared source. Some metadata may not match, but should, perhaps
   * be shared anyway.
   * <p>
   * In general, it should be the case that, if this is not the same code-source,
   * but it provides the exact same resources, that they should be merged,
   * unless this method returns <code>false</code>.
   * 
   * @param equalityMode see {@link ConfigurationPolicy}
   * @see ConfigurationPolicy
   */
  public boolean canSubstituteFor(int equalityMode, File referencedFile, 
                                  PolicyClassLoader referencingLoader)
  {
    return false;
  }
  
  /**
   * @see Object#equals Object.equals
   */
  public boolean equals(Object other)
  {
    return (this == other);
  }
  
  // --------------------------------------------------------------------------
  // TOSTRING METHOD IMPLEMENTATIONS

  /**
   * @see Object#toString Object.toString
   */
  public String toString()
  {
    return toString(subscribers.getFirstSubscriber());
  }
  
  /**
   * Sizes the buffer from the path plus each origin's maximum text length, plus 16 for the
   * separators.
   */
  public String toString(PolicyClassLoader withRespectTo)
  {
    String locHref = location.getPath();
    
    int ml = locHref.length();
    ConfigurationOrigin[] origins = subscribers.getOriginsFor(withRespectTo);
    for (int i = 0; i < origins.length; i++)
    {
      ml += origins[i].getMaxToStringLength();
    }
    
    StringBuffer sb = new StringBuffer(ml + 16);
      
    append(locHref, origins, sb);
    
    return sb.toString();
  }

  /**
   * Appends the location path and its configuration origins to the buffer.
   */
  public static void append(String locationPath, ConfigurationOrigin[] origins, StringBuffer sb)
  {
    sb.append(locationPath);
    sb.append(" (");
    for (int i = 0; i < origins.length; i++)
    {
      if (i == 0)
        sb.append("from ");
      else
        sb.append(" & ");
      sb.append(origins[i]);
    }
    sb.append(')');
  }
  
  // --------------------------------------------------------------------------
  // MANIFEST METHODS
  
  /**
   * Subscribes the loader to the code-sources listed in the manifest's class-path.
   * 
   * @param subscriber the class-loader that subscribes.
   * @param list the code-source list to which the manifest class-path entries should be added.
   * @param protection the protection policy for these new code-source.
   */
  synchronized void subscribeManifestClassPath(PolicyClassLoader subscriber, 
                                               SharedCodeSourceList list,
                                               ProtectionPolicy protection) 
  {
    try 
    {
      // Make sure we process the manifest (if there is one).
      processManifest();
      
      // Add all class-path entries as sources.
      if (classPathDependencies != null && classPathDependencies.length > 0) 
      {
        // Create a single ConfigurationOrigin for all dependencies in our manifest class-path.
        ConfigurationOrigin origin =
          subscribers.getFirstOriginFor(subscriber).createManifestOrigin(location);

        for (int i = 0; i < classPathDependencies.length; i++) 
        {
          File f = classPathDependencies[i];
          
          try 
          {
            // Add the class-path entries.
            SharedCodeSource cp = 
              SharedCodeSourceSet.subscribe(f, origin, subscriber);
            
            // If source is null, it was already added, or couldn't be added.
            if (cp != null && cp != NON_EXISTENT) 
              // We don't want to add nonexistent resources.
              list.addFromManifest(cp, protection);
          
          } 
          catch (IOException e) 
          {
            // Log what just happened.
            ClassLoadLogger.logException("Ignoring manifest entry: " + f + 
                                         " from " + origin, e, false);
          }
        }
      }
    } 
    catch (IOException e) 
    {
      ClassLoadLogger.logException("Could not read manifest of: " + this, e, false);
    }
  }

  /**
   * Requires synchronization.
   */
  private void processManifest() throws IOException 
  {
    ensureOpen();

    // Process our manifest (once).
    if (!manifestProcessed) 
    {
      // A null manifest leaves the class-path, declaration and dependencies null. Those getters
      // then return null.
      Manifest m = doGetManifest();

      // Get the main attributes's containers.
      if (m != null)
      {
        Attributes mainAttributes = m.getMainAttributes();
    
        // First, get our class-path.
        classPathDependencies = getManifestClassPath(mainAttributes);
        
        // Do we provide any extensions?
        extensionDeclaration = ExtensionDeclaration.getDeclaration(this, mainAttributes);
        
        // Do we depend on any extensions?
        extensionDependencies = ExtensionDependency.getDependencies(this, mainAttributes);
      }
      
      // Make sure we don't do this again.
      manifestProcessed = true;

      // Note that we've processed, regardless of whether or not the manifest existed.
      EventDispatcher.codeSourceManifestProcessed(this, m);
    }
  }

  /**
   * Obtains the class-path specified in the main section of the Manifest,
   * returning <code>null</code> if none is specified.
   */
  private File[] getManifestClassPath(Attributes mainAttributes)
  {
    if (mainAttributes != null)
    {
      // Check for a custom entry if we're not defaulting.
      String cp = mainAttributes.getValue(CUSTOM_CLASS_PATH);
      if (cp != null)
        return parseManifestPath(cp);
      
      // Get the class-path.
      cp = mainAttributes.getValue(Attributes.Name.CLASS_PATH);
      if (cp != null)
        return parseManifestPath(cp);
    }
    
    return null;
  }
  
  /**
   * Manifest Class-Path entries are whitespace separated and resolved against the directory
   * holding this source. For example, "lib/a.jar b.jar" on /app/x.jar gives /app/lib/a.jar and
   * /app/b.jar. An empty value yields an empty array, not null.
   */
  private File[] parseManifestPath(String classPath) {
    // Convert from URL.
    String ourPath = URLParseUtil.decode(getLocation().getPath());
    File base = new File(ourPath).getParentFile();

    StringTokenizer st = new StringTokenizer(classPath);
    File[] files = new File[st.countTokens()];
    int i = 0;

    // Parse the value.
    while (st.hasMoreTokens()) 
    {
      String path = st.nextToken();
      files[i] = new File(base, path);
      ++i;
    }

    return files;
  }
  
  // --------------------------------------------------------------------------
  // SUPPORT METHODS
  
  /**
   * Removes the subscriber and orphans the code-source if no subscribers
   * remain.
   */
  public void unsubscribe(PolicyClassLoader subscriber)
  {
    synchronized (SharedCodeSource.class)
    {
      int count = removeSubscriber(subscriber);
      // Actually remove the code-source if nobody wants it anymore.
      if (count == 0) 
        close(ORPHANED);
      else if (count < 0)
        ClassLoadLogger.log(Level.WARNING, "SharedCodeSource for " + getLocation() + " unsubscribed, but count < 0!");
    }
  }

  /**
   * Digests the code-source, using the "SHA" algorithm. 
   * Returns an array containing the digest of the code-source.
   * 
   * @return the digest of the code-source.
   */  
  public byte[] getSHADigest() throws IOException 
  {
    try
    {
      // An unavailable algorithm is turned into an IOException, so callers handle a single
      // exception type.
      return getDigest("SHA");
    }
    catch (NoSuchAlgorithmException e)
    {
      IOException ioe = new IOException();
      ioe.initCause(e);
      throw ioe;
    }
  }

  /**
   * Digests the code-source, using the specified algorithm.
   * The code-source is closed during the digest operation to ensure that the
   * digest identifies the current version of the code-source.
   * 
   * @param algorithm the name of the digest algorithm to use.
   * @return an array containing the digest of the code-source.
   */  
  public synchronized byte[] getDigest(String algorithm) 
    throws NoSuchAlgorithmException, IOException 
  {
    // Wait until we're finished suspending.
    if (state == SUSPENDED)
      waitForRelease();
    
    close(); // So we're sure we're getting the freshest bits.

    MessageDigest digest = MessageDigest.getInstance(algorithm);
    
    doUpdateDigest(digest);
    
    return digest.digest();
  }

  /**
   * Note: Requires synchronization!
   */
  void setState(int state) 
  {
    if (state != this.state) 
    {
      switch ( this.state )
      {
        // Leaving ORPHANED, for example after resubscription or destroy, takes the source off the
        // LRU, whatever the new state is.
        case ORPHANED :
          SharedCodeSourceSet.removeFromLRU(this);
          break;
        default :
          if (state == ORPHANED)
            SharedCodeSourceSet.addToLRU(this);
          break;
      }

      this.state = state;

      EventDispatcher.codeSourceStateChanged(this, state);
    }
  }

  /**
   * Waits until it is released.
   * 
   * @see #SUSPEND_WAIT_MILLIS
   */
  private void waitForRelease()
  {
    // Waits in rounds of SUSPEND_WAIT_MILLIS until release() notifies. A warning is logged from 30
    // s on, and from 120 s the state is set to CLOSED so the loop ends. For example, if release
    // never comes, warnings are logged at 30, 35 ... 115 s, and the source is unblocked on the
    // round that starts at 120 s. Callers must hold this object's monitor, since wait() needs it.
    int waiting = 0;
    while (state == SUSPENDED) 
    {
      // Too long. Force it.
      if (waiting >= SUSPEND_EXIT_MILLIS)
      {
        ClassLoadLogger.log(Level.WARNING, "Code-source " + this + 
                            " suspended for too long. Unblocking!");
        
        // Forced close!!!
        state = CLOSED;
      }
      // Out of the ordinary? Report suspicious sleeping time.
      else if (waiting >= SUSPEND_WARNING_MILLIS) 
        ClassLoadLogger.log(Level.WARNING, "Code-source " + this + " " + 
                            "suspended for suspiciously long time (" + waiting + ").");

      try {
        // An interrupt only ends this round early. The elapsed count still advances by a full
        // round, so an interrupted wait reaches the limits sooner.
        wait(SUSPEND_WAIT_MILLIS); // 5 seconds.
      } 
      catch (InterruptedException e) {
        // Proceed.
      }

      // Log this wait.
      waiting += SUSPEND_WAIT_MILLIS;
    }
  }
  
  /**
   * Returns the manifest of this code-source, or <code>null</code>
   * if none can be found.
   */
  public final synchronized Manifest getManifest() throws IOException
  {
    ensureOpen();
    return doGetManifest();
  }

  /**
   * Returns the manifest of this code source, or <code>null</code>
   * if one cannot be found (which it really should, getting it into
   * the code source list should have involved obtaining it). Does not
   * throw exceptions: only logs them. This method is useful for 
   * comparing the state of a sealed package.
   */
  public final Manifest tryGetManifest()
  {
    // Errors are swallowed and yield null. The log is skipped if an open failure was already
    // rethrown and reported.
    try
    {
      return getManifest();
    }
    catch (IOException e)
    {
      // Don't log the exception if we've already had an open
      // failure exception (we will have reported it earlier
      // already).
      if (!didRethrowOpenFailure())
        ClassLoadLogger.logException("Could not read manifest of: " + this + ".", e, false);
      return null;
    }
  }
  
  /**
   * If sealed, the package must be sealed from the same code-source and it
   * must be <em>us</em> who sealed it and we must not have changed since. If
   * it is not sealed, we must not be sealed either.
   * 
   * @param loader the class-loader that first defines the package to look up
   *        resources to explain exceptions.
   */
  public void assertSealedStateValid(Package pkg, String packageName, PolicyClassLoader loader)
  {
    if (pkg.isSealed())
    {
      if (!pkg.isSealed(getLocation()))
        throwSealedException(pkg, "sealed.previously", loader);
    }
    else
    {
      if (isSealed(packageName))
        throwSealedException(pkg, "not.sealed", loader);
    }
  }
  
  /**
   * Always ends by throwing SecurityException. With a security manager installed, only a bare
   * message is given. Otherwise the message tries to name the location that sealed the package.
   */
  private void throwSealedException(Package pkg, String resName, PolicyClassLoader loader)
  {
    if (System.getSecurityManager() != null) // Access to sealBase not permitted.
      throw new SecurityException("sealing violation");
    
    // Try to get the original location using reflection (_very_ security sensitive!).
    boolean foundLoc = false;
    String origLoc = "<unknown>";
    try
    {
      // sealBase is a private field of the Package's versionInfo, so it is read reflectively. Any
      // failure leaves origLoc as "<unknown>".
      Field v = Package.class.getDeclaredField("versionInfo");
      v.setAccessible(true);
      Object info = v.get(pkg);
      Field f = info.getClass().getDeclaredField("sealBase");
      f.setAccessible(true);
      origLoc = ((URL) f.get(info)).toString();
      
      foundLoc = true;
    }
    catch (Throwable e) { /* reflection may fail; fall back to the default location */ }

    // Compare etc. and what not.
    if (!foundLoc && resName.equals("not.sealed"))
    {
      // It's not sealed, but it doesn't match, and we didn't have permission to
      // inspect the underlying sealing database, so we'll have to use the Manifest, if we can.
      String packagePath = pkg.getName().replace('.', '/').concat("/");
      
      // We'll search through all sources that are visible to the loader searching and see 
      // if we can find the package in there. Only once we find it, will we scan. We are the
      // sealed one, so another source defined the package.
      List sources = ClassLoaderQuery.getCodeSourcesVisibleTo(loader, true);
      Iterator it = sources.iterator();
      while (it.hasNext())
      {
        SharedCodeSource cs = (SharedCodeSource) it.next();
        
        try
        {
          // Try to figure out the sealing location by quickly scanning the source.
          if (cs != this && cs.containsResource(packagePath))
          {
            origLoc = cs.getLocation().toString();
            break;
          }
        }
        catch (IOException e)
        {
          // Log if we had no exception (if we did, it's already logged).
          if (!cs.didRethrowOpenFailure() && ClassLoadLogger.willLog(Level.WARNING))
            ClassLoadLogger.log(Level.WARNING, "Caught " + e + ".");
        }
      }
    }
    
    // Throw seal exception.
    String msg = ClassLoadLogger.getText().getText(resName, pkg.getName(), origLoc, this);
    throw new SecurityException(msg);
  }

  /**
   * Follows the manifest rules: a per-entry Sealed attribute for "pkg/path/" overrides the main
   * one. Only a case-insensitive "true" means sealed. No readable manifest means not sealed.
   */
  private boolean isSealed(String packageName) 
  {
    Manifest man = tryGetManifest();
    if (man != null) 
    {    
      String path = packageName.replace('.', '/').concat("/");
      Attributes attr = man.getAttributes(path);
      String spec = null;
      if (attr != null) 
        spec = attr.getValue(Attributes.Name.SEALED);
      
      if (spec == null && (attr = man.getMainAttributes()) != null)
        spec = attr.getValue(Attributes.Name.SEALED);
      return "true".equalsIgnoreCase(spec);
    }
    
    return false;
  }

  // --------------------------------------------------------------------------
  // CODESOURCE METHODS

  private void ensureOpen() throws IOException
  {
    if (state != OPENED) 
    {
      open(); // Activates the code-source paths things.
      
      // Cleared after every open, even when the contents did not change, so the next listPaths
      // builds a fresh listing.
      this.paths = null; // Never reuse the path list.
    }

    // Set the last access tick.
    lastAccessTick = ClassLoadMonitor.getLastMaintenanceTick();
  }
  
  /**
   * Returns the <tt>URL</tt> identifying the specified resource in this 
   * code-source.
   */
  public URL createURL(String resourcePath)
  {
    return SharedCodeSourceURL.create(getLocation(), resourcePath);
  }

  /**
   * Returns the time last modified of the specified resource, in milliseconds 
   * since the epoch, or the last-time-modified stamp of the code-source if the 
   * resource cannot be found.
   * 
   * @param resourcePath the path of the resource in the code-source.
   */
  public final synchronized long getLastModifiedTime(String resourcePath) 
    throws IOException
  {
    ensureOpen();
    
    // A negative result means the resource is unknown. The source's own time is then returned, and
    // the read tick is left unchanged.
    long lastModified = doGetLastModifiedTime(resourcePath);
    if (lastModified >= 0)
      lastReadTick = lastAccessTick; // mark.
    else
      lastModified = lastModifiedTime;

    return lastModified;
  }

  /**
   * Returns the contents of the specified resource, or <code>null</code> if 
   * the code-source does not contain the resource.
   * 
   * @param resourcePath the path of the resource in the code-source.
   * @param destination the destination buffer, if null or too small, a new one is created and returned.
   */
  public final synchronized RecoverableByteBuffer getResourceBytes(String resourcePath, RecoverableByteBuffer destination)
    throws IOException
  {
    ensureOpen();
    // The previous read tick is passed before being updated, so the subclass can tell how recently
    // the contents were last read.
    RecoverableByteBuffer bytes = doGetResourceBytes(lastReadTick, resourcePath, destination);
    if (bytes != null) 
      lastReadTick = lastAccessTick; // mark.
    
    return bytes;
  }
  
  /**
   * Returns <code>true</code> if the specified resource exists in this 
   * code-source.
   */
  public final synchronized boolean containsResource(String resourcePath) 
    throws IOException
  {
    ensureOpen();
    boolean contains = doContainsResource(resourcePath);
    if (contains) 
      lastReadTick = lastAccessTick; // mark.

    return contains;
  }
  
  /**
   * Returns a <code>URL</code> for the specified resource, or <code>null</code>
   * if the code-source does not contain the resource.
   * 
   * @param resourcePath the path of the resource in the code-source.
   */
  public final synchronized URL getResource(String resourcePath)
    throws IOException
  {
    // Make sure we're open.
    ensureOpen();
    
    URL url = doGetResource(resourcePath);
    if (url != null)
      lastReadTick = lastAccessTick; // mark.
      
    return url;
  }

  /**
   * Returns an input stream for the specified resource, or <code>null</code>
   * if the code-source does not contain the resource.
   * 
   * @param resourcePath the path of the resource in the code-source.
   */
  public final synchronized InputStream getStream(String resourcePath)
    throws IOException
  {
    // Make sure we're open.
    ensureOpen();
    
    InputStream stream = doGetStream(resourcePath);
    if (stream != null)
      lastReadTick = lastAccessTick; // mark.
      
    return stream;
  }

  /**
   * Returns the length, in bytes, of the specified resource, or -1 if the 
   * code-source does not contain the resource.
   * 
   * @param resourcePath the path of the resource in the code-source.
   */
  public final synchronized long getLength(String resourcePath)
    throws IOException
  {
    ensureOpen();
    long length = doGetLength(resourcePath);
    if ( length >= 0 ) 
      lastReadTick = lastAccessTick; // mark.

    return length;
  }

  /**
   * Returns a local copy of this code-source if it has one, or creates one if it
   * must in order to meaningfully provide one. Ideally, a file should be already
   * available for code sources that originate from a jar-file, for instance,
   * and for a directory, one can be summoned by zipping its contents together.
   * <p>
   * This is useful in order to treat all code-sources uniformly as files for
   * performance reasons. Expanding resources on-the-fly can be expensive and
   * can result in a commitment of memory and CPU time to the code-source.
   *  
   * @return the meta source for this shared source.
   */
  public final synchronized File getFile()
  {
    return doGetFile(null);
  }

  /**
   * Returns a local copy of the specified resource in this code-source
   * (if one contains it) an existing file, or creates one if it must, 
   * even if it must be by copying the resource itself on-the-fly. Caution
   * should be exercised when invoking method because there may be a high
   * amount of copying going on in order to extract a resource from, 
   * perhaps, a jar-file.
   * <p>
   * There is no guarantee offered regarding whether a copy of the resource
   * is returned by this method or not, so the immediate use of the file
   * should not be expected to be available as an exclusively open file, for 
   * instance, as someone else may be writing to the file on another thread,
   * or there could be an unlocking and locking involved when creating or 
   * otherwise obtaining the file (not a local resource).
   * 
   * @param resourcePath the relative path of the resource.
   * @return a meta file for the specified resource, or <code>null</code>
   *         if none could be found. 
   */
  public final synchronized File getFile(String resourcePath) throws IOException
  {
    ensureOpen();
    File file = doGetFile(resourcePath);
    if ( file != null ) 
      lastReadTick = lastAccessTick; // mark.

    return file;
  }

  /**
   * Invokes the visitor on all file paths in the source.
   * 
   * @param visitor the module path visitor that will be invoked for all module paths.
   * @return <code>false</code> if the visitor refused to continue
   * @throws IOException
   */
  public final boolean visitAllPaths(ResourcePathVisitor visitor, 
                                     PolicyClassLoader withRespectTo) 
    throws IOException
  {
    String[] paths = listPaths(false);
    for (int i = 0; i < paths.length; i++)
    {
      if (!visitor.visit(paths[i], this, withRespectTo))
        return false;
    }
    
    return true;
  }

  /**
   * Invokes the visitor on all META-INF paths in the source.
   * 
   * @param visitor the module path visitor that will be invoked for all module paths.
   * @param withRespectTo 
   * @return <code>false</code> if the visitor refused to continue
   * @throws IOException
   */
  public final boolean visitMetaInfPaths(ResourcePathVisitor visitor, 
                                         PolicyClassLoader withRespectTo) 
    throws IOException
  {
    String[] paths = listMetaInfPaths();
    for (int i = 0; i < paths.length; i++)
    {
      if (!visitor.visit(paths[i], this, withRespectTo))
        return false;
    }
    
    return true;
  }
  
  /**
   * Returns a read-only list containing all of the paths and directories of 
   * resources in the code-source. The code-source is opened if necessary.
   * 
   * @return an array of strings containing all of the paths of resources.
   */
  public final String[] list() throws IOException
  {
    return listPaths(true);
  }
  
  /**
   * Returns a read-only list containing all of the paths of resources (other
   * than directories) in the source.
   * 
   * @return an array of strings containing all of the paths of the resources.
   */
  public final String[] listFilePaths() throws IOException
  {
    return listPaths(false);
  }

  /**
   * Returns a read only list containing all of the paths of packages in the source.
   */
  public final synchronized String[] listPackagePaths() throws IOException
  {
    ensureOpen();
    if (packagePaths == null)
    {
      Set set = new HashSet();
      addPackagePaths(set);
      // Cached until the next changed-contents open, when open() clears it.
      packagePaths = (String[]) set.toArray(new String[set.size()]);
    }
    
    return packagePaths;
  }

  /**
   * Closes the code-source, closing any internal file-streams or references.
   */
  public final void close()
  {
    close(CLOSED);
  }
  
  /**
   * Returns <code>true</code> if a previous open failure has been rethrown.
   */
  public boolean didRethrowOpenFailure()
  {
    return openFailedRethrowCount > 0;  
  }

  // --------------------------------------------------------------------------
  // PRIVATE SUPPORT METHODS

  private final synchronized void close(int newState)
  {
    // We may not have to update the state of a closed code-source.
    if (state != CLOSED) 
    {
      try 
      {
        doClose();
      } 
      catch (IOException e) 
      {
        // Ignore, this is not very important.
        if (ClassLoadLogger.willLog(Level.WARNING))
          ClassLoadLogger.log(Level.WARNING, "Caught " + e + " trying to close " + this + ".");
      }
    }

    setState(newState);
  }

  /**
   * Opens the code-source, rethrowing any earlier open failure instead of retrying. A suspended
   * source is waited on first, so doOpen never runs while suspended. On success, a changed size or
   * last-modified time clears every cached value taken from the manifest or the path listing, so
   * they are rebuilt from the new contents.
   */
  private void open() throws IOException
  {
    // Wait until we're finished suspending.
    if (state == SUSPENDED)
      waitForRelease();

    // If we failed to open previously, throw the same exception again.
    if (openFailed != null)
    {
      // The count lets didRethrowOpenFailure tell callers that this failure was already reported,
      // so they can avoid logging it twice.
      ++openFailedRethrowCount;
      throw openFailed;
    }

    try
    {
      // Re-open code-source.
      doOpen();
  
      // Get the size and last time modified.
      long size = doGetSize();
      // Both values are read after doOpen so that they describe the contents just opened.
      long lastModifiedTime = doGetLastModifiedTime();
      
      // Anything change? Then reset classpath and extension dependencies.
      if ((this.size != size) || (this.lastModifiedTime != lastModifiedTime)) 
      {
        // Remember the new values.
        this.size = size;
        this.lastModifiedTime = lastModifiedTime;
        
        // Reset all of this code-source's information.
        if (extensionDeclaration != null)
          extensionDeclaration.destroy();
        
        // The cached values are cleared together, because each one was derived from the previous
        // contents.
        extensionDeclaration = null;
        extensionDependencies = null;
        classPathDependencies = null;
        manifestProcessed = false;
        // All three path caches are rebuilt lazily by listPaths, listMetaInfPaths and
        // listPackagePaths.
        paths = null;
        metaInfPaths = null;
        packagePaths = null;
      }
  
      // We're OPEN.
      setState(OPENED);
    }
    catch (IOException e)
    {
      // If we're still not subscribed, then remove it right now.
      if (getSubscribers().getCount() == 0)
        SharedCodeSourceSet.flushCodeSource(this);
      else
        setState(CLOSED);

      // Keep the exception and rethrow it.
      openFailed = e;
      // The failure is kept for good. Every later open on this instance rethrows the same
      // exception without calling doOpen again.
      throw e;
    }
  }

  /**
   * Returns the paths of the resources available from this code-source.
   * 
   * @param includeDirectoryEntries adds the paths of the virtual "directories" for resources that have entries.
   * @return the list of resources in this code-source.
   * @throws IOException failed to list the paths, this is a broken shared source.
   */
  private final synchronized String[] listPaths(boolean includeDirectoryEntries) throws IOException
  {
    // Make sure we're open.
    ensureOpen();

    // Do we already have a list?
    if ( paths == null || pathsIncludeDirectories != includeDirectoryEntries)
    {
      // Get the current paths and cache them.
      ArrayList paths = new ArrayList(256);
      boolean withDirs;

      // If we need them, list them. We must list them always unless wanted,
      // because we need to create implied directories from entries.
      withDirs = addPaths(paths, includeDirectoryEntries);

      // If we don't need the directories, then they wouldn't have
      // been logged. Redefine "withDirs" in other words.
      if (!includeDirectoryEntries)
        withDirs = false;
      
      // Apply directory "list" if needed.
      this.paths = pathListToArray(paths, withDirs);
      pathsIncludeDirectories = includeDirectoryEntries;
    }

    return paths;
  }

  /**
   * Returns an array of all of the <code>META-INF/</code> paths in this
   * code source.
   * 
   * @return the list of META-INF paths in this code-source.
   * @throws IOException failed to list the paths, this is a broken shared source.
   */
  private final synchronized String[] listMetaInfPaths() throws IOException
  {
    ensureOpen();
    if (metaInfPaths == null)
    {
      ArrayList paths = new ArrayList(32);
      doAddMetaInfPaths(paths);

      metaInfPaths = new String[paths.size()];
      paths.toArray(metaInfPaths);
    }
    
    return metaInfPaths;
  }

  /**
   * Adds a "dir/" entry for each file whose parent directory is not itself listed. For example,
   * ["a/b.class"] becomes ["a/b.class", "a/"]. Only the immediate parent is added, and names
   * without '/' get none. Note that the passed list is modified as well.
   */
  private static String[] pathListToArray(ArrayList paths, boolean includeDirs)
  {
    int length = paths.size();

    String[] pathArray = new String[length];
    paths.toArray(pathArray);

    // Apply the directory "list" if it is wanted.
    if (includeDirs)
    {
      // Create the hashtable that maps actual to virtual paths.
      HashMap dirNames = new HashMap(length * 2);
      for (int i = 0; i < pathArray.length; i++)
      {
        String path = pathArray[i];

        // Directory ending with "/" seen.
        if (path.endsWith("/"))
        {
          // Remember this directory.
          dirNames.put(path, null);
        }
      }

      // We'll get those directories that didn't exist.
      boolean addedDirectories = false;

      // Go through the paths, making sure we have all directories.
      for (int i = 0; i < pathArray.length; i++)
      {
        String path = pathArray[i];

        if (!path.endsWith("/"))
        {
          // Get the last slash.
          int slashIndex = path.lastIndexOf('/');
          
          // Any slash we found?
          if (slashIndex >= 0)
          {
            String dirPath = path.substring(0, slashIndex + 1);

            // Do we have this one logged?
            if (!dirNames.containsKey(dirPath))
            {
              // This is an entry that doesn't exist.
              paths.add(dirPath);

              // Remember this directory name.
              dirNames.put(dirPath, null);
              addedDirectories = true;
            }
          }
        }
      }

      // Need a new array?
      if (addedDirectories)
      {
        length = paths.size();
        pathArray = new String[length];
        paths.toArray(pathArray);
      }
    }
    
    return pathArray;
  }

  // --------------------------------------------------------------------------
  // MBEAN COMPONENT

  /**
   * Sets the MBean for this code-source.
   */
  public void setMBean(MBean mbean)
  {
    this.mBean = mbean;
  }
  
  /**
   * Returns the MBean for this code-source or <code>null</code> if none is available.
   */
  public MBean getMBean()
  {
    return mBean;
  }
  
  // --------------------------------------------------------------------------
  // PROTECTED SUBCLASSING HOOKS

  protected abstract void doOpen() throws IOException;

  protected abstract long doGetLastModifiedTime() throws IOException;

  protected abstract long doGetSize() throws IOException;

  /**
   * Adds all resource paths in the code-source to the list.
   * If it is wanted, the optional directory entries should be added as well.
   * 
   * @param listing the listing to add paths to.
   * @param addDirectories should directories be added?
   * @return <code>true</code> if directories were added.
   */
  protected abstract boolean addPaths(ArrayList listing, boolean addDirectories);

  /**
   * Adds the paths of all packages in the source to the result, each with a '/' delimiter.
   * 
   * @param result the set of package paths to add to.
   */
  protected void addPackagePaths(Set result) throws IOException
  {
    ArrayList paths = new ArrayList(256);
    addPaths(paths, false);

    for (Iterator it=paths.iterator(); it.hasNext(); )
    {
      String path = (String) it.next();
      int slash = path.lastIndexOf('/');
      if (slash >= 0)
      {
        String packagePath = path.substring(0, slash);
        result.add(packagePath);
      }
    }
  }

  protected abstract Manifest doGetManifest() throws IOException;
  
  protected abstract RecoverableByteBuffer doGetResourceBytes(int currentMaintenanceTick, String resourcePath, RecoverableByteBuffer destination)
    throws IOException;
  
  protected abstract boolean doContainsResource(String resourcePath) throws IOException;

  /**
   * A found resource gets the source's own time. A missing one gets 0, which is not negative, so
   * callers such as getLastModifiedTime(String) treat it as found.
   */
  protected long doGetLastModifiedTime(String resourcePath) throws IOException
  {
    // Inefficient only for classes - override if inefficiency unacceptable. Ideally
    // this method call should be consulting the instantiated cache of the list
    // implementation.
    boolean exists = doContainsResource(resourcePath);
    return (exists ? lastModifiedTime : 0);
  }

  protected abstract URL doGetResource(String resourcePath) throws IOException;

  protected abstract InputStream doGetStream(String resourcePath) throws IOException;

  protected abstract long doGetLength(String resourcePath) throws IOException;

  protected abstract File doGetFile(String resourcePath);

  protected abstract void doUpdateDigest(MessageDigest digest) throws IOException;

  protected abstract void doClose() throws IOException;
  
  /**
   * The default filters the full file listing by prefix, and so it opens the source and fills the
   * path cache.
   */
  protected void doAddMetaInfPaths(List results) throws IOException
  {
    // Overrideable to have a more efficient iteration through the
    // source paths if possible.
    String[] paths = listPaths(false);
    for (int i = 0; i < paths.length; i++)
    {
      String path = paths[i];
      if (path.startsWith(META_INF_PREFIX))
        results.add(path);
    }
  }
  
  // --------------------------------------------------------------------------
  // NON-EXISTENT IMPLEMENTATION
  
  static class NonExistent extends SharedCodeSource 
  {
    NonExistent() 
    {
      // Location stays null, and there are no ticks or registration.
      super();
    }
    
    protected void doOpen()
    {
      // Do nothing, it's non-existent.
    }
    
    protected long doGetLastModifiedTime()
    {
      // This shows it does not exist.
      return 0;
    }
    
    protected long doGetSize()
    {
      // This is non-existent.
      return 0;
    }

    protected boolean addPaths(ArrayList listing, boolean addDirectories)
    {
      // Nothing.
      return false;
    }

    protected boolean visitPaths(ResourcePathVisitor visitor, boolean addDirectories)
    {
      // Nothing to visit.
      return true;
    }

    protected Manifest doGetManifest()
    {
      // We don't have paths.
      return null;
    }
    
    protected RecoverableByteBuffer doGetResourceBytes(int currentMaintenanceTick, String resourcePath, RecoverableByteBuffer destination)
    {
      // We don't have the path.
      return null;
    }
    
    protected boolean doContainsResource(String resourcePath)
    {
      // We don't have the path.
      return false;
    }

    protected URL doGetResource(String resourcePath)
    {
      // We don't have the path.
      return null;
    }

    protected InputStream doGetStream(String resourcePath)
    {
      // No stream for the non-existent.
      return null;
    }
    
    protected long doGetLength(String resourcePath)
    {
      // If it doesn't exist, it doesn't exist, right?
      return -1;
    }

    protected File doGetFile(String path)
    {
      return null;
    }

    protected void doUpdateDigest(MessageDigest digest)
    {
      // We have no content to digest.
    }

    protected void doClose()
    {
    }
  }
}
