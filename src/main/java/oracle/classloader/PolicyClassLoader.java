package oracle.classloader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;

import oracle.classloader.util.AnnotatedClassFormatError;
import oracle.classloader.util.AnnotatedClassNotFoundException;
import oracle.classloader.util.AnnotatedLinkageError;
import oracle.classloader.util.ClassLoadLogger;
import oracle.classloader.util.DependentClass;
import oracle.classloader.util.ExecutionStack;
import oracle.classloader.util.InitialLoadersFactory;
import oracle.classloader.util.MissingClass;
import oracle.classloader.util.VersionNumber;

/**
 * A named, versioned class loader whose searches follow its {@link SearchPolicy}. Its code
 * sources are shared with other loaders through {@link SharedCodeSourceSet}; it may import
 * shared-library loaders, and is itself {@link Sharable} when it is one. A loader is created,
 * committed (explicitly, or by its first search once boot loaders commit automatically) and
 * finally closed, which releases its code sources; each step is reported to the
 * {@link LoaderLifeCycleListener}s.
 */
public class PolicyClassLoader extends ClassLoader implements Sharable
{
  /**
   * The state only moves forward: CREATED to COMMITTED through commit, and either of them to
   * CLOSED through close.
   */
  private static final int CREATED = 0;
  private static final int COMMITTED = 1;
  private static final int CLOSED = 2;

  private String name;
  private VersionNumber version;
  private final PolicyClassLoader parent;
  private final ConfigurationOrigin origin;
  private ConfigurationPolicy configurationPolicy;
  /**
   * Volatile because searches read it without a lock while setSearchPolicy may replace it. Each
   * search reads it once and runs that policy to the end.
   */
  private volatile SearchPolicy searchPolicy;
  private final ProtectionPolicy protectionPolicy;
  private final SharedCodeSourceList codeSources;
  private final List<SharedCodeSource> nativeSources = new ArrayList<SharedCodeSource>();
  /**
   * Copy-on-write: importLoader publishes a new array, so readers use a snapshot without locking
   * and must not change it.
   */
  private volatile PolicyClassLoader[] imports = new PolicyClassLoader[0];
  /**
   * Guarded by its own monitor, not the loader's, so definitions under per-class locks can share
   * it.
   */
  private final Map<SharedCodeSource, ProtectionDomain> domains = new HashMap<SharedCodeSource, ProtectionDomain>();
  private final SubscriberSet subscribers = new SubscriberSet(this, true);
  /**
   * Volatile because searches check it without taking the loader's lock.
   */
  private volatile int state = CREATED;

  /**
   * Creates the system loader over the initial hierarchy built by
   * {@link InitialLoadersFactory#createInitialLoaders}; the JVM calls this constructor when this
   * class is named by the java.system.class.loader property.
   *
   * @param parent the JRE system loader.
   */
  public PolicyClassLoader(ClassLoader parent)
  {
    // The initial loader hierarchy is built first, and the loader it returns becomes this loader's
    // parent.
    this(InitialLoadersFactory.getSystemLoaderName(),
         InitialLoadersFactory.getSystemLoaderVersionNumber(),
         InitialLoadersFactory.createInitialLoaders(parent),
         InitialLoadersFactory.createSystemLoaderOrigin(),
         InitialLoadersFactory.createSystemLoaderConfigurationPolicy(),
         InitialLoadersFactory.createSystemLoaderSearchPolicy(),
         InitialLoadersFactory.createSystemLoaderProtectionPolicy());
  }

  /**
   * Creates and registers a loader. A <code>null</code> parent makes the JVM the parent.
   */
  public PolicyClassLoader(String name, VersionNumber version, PolicyClassLoader parent,
                           ConfigurationOrigin origin, ConfigurationPolicy configurationPolicy,
                           SearchPolicy searchPolicy, ProtectionPolicy protectionPolicy)
  {
    // A null parent gives ClassLoader the bootstrap loader as its parent.
    super(parent);
    this.name = name;
    this.version = version;
    this.parent = parent;
    this.origin = origin;
    this.configurationPolicy = configurationPolicy;
    this.searchPolicy = searchPolicy;
    this.protectionPolicy = protectionPolicy;
    this.codeSources = new SharedCodeSourceList(this);
    // Registered and announced before any code source is added, so listeners first see an empty,
    // uncommitted loader.
    PolicyClassLoaderSet.add(this);
    EventDispatcher.loaderCreated(this);
  }

  // --------------------------------------------------------------------------
  // IDENTITY AND CONFIGURATION

  /**
   * Returns the configured name of the loader.
   */
  public String getName()
  {
    return name;
  }

  /**
   * Returns "name:version", the form {@link ClassLoaderQuery#findLoader(String)} parses.
   */
  public String getUniqueName()
  {
    return name + ":" + version;
  }

  /**
   * Returns the name shown in messages, the same as {@link #getUniqueName()}.
   */
  public String getDisplayName()
  {
    return getUniqueName();
  }

  /**
   * Returns the identity hash code of the loader in hexadecimal.
   */
  public String getIdentityHashCode()
  {
    // For example, an identity hash code of 255 gives "ff".
    return Integer.toHexString(System.identityHashCode(this));
  }

  /**
   * Returns the version of the loader.
   */
  public VersionNumber getVersionNumber()
  {
    return version;
  }

  /**
   * Returns the scope of the configuration policy.
   */
  public ClassLoaderScope getScope()
  {
    return configurationPolicy.getScope();
  }

  /**
   * Returns the configuration policy of the loader.
   */
  public ConfigurationPolicy getConfigurationPolicy()
  {
    return configurationPolicy;
  }

  /**
   * Returns the search policy the loader runs.
   */
  public SearchPolicy getSearchPolicy()
  {
    return searchPolicy;
  }

  /**
   * Replaces the search policy; the origin is the configuration that asked for it.
   */
  public void setSearchPolicy(SearchPolicy policy, ConfigurationOrigin origin)
  {
    // Not synchronized: a search already running keeps the policy it read.
    searchPolicy = policy;
    ClassLoadLogger.log(Level.FINE,
                        "Search policy of " + getDisplayName() + " set to " + policy + " (from " + origin + ").");
  }

  /**
   * Renames and re-versions the loader and replaces its configuration policy.
   */
  public synchronized void resetConfiguration(String name, VersionNumber version,
                                              ConfigurationPolicy configurationPolicy)
  {
    // getUniqueName and getDisplayName change from now on, and the scope and shared-library checks
    // follow the new policy.
    this.name = name;
    this.version = version;
    this.configurationPolicy = configurationPolicy;
  }

  /**
   * Returns true if the loader belongs to an application scope.
   */
  public boolean isApplicationLoader()
  {
    return getScope().isApplication();
  }

  /**
   * Returns true if the loader is a shared library; all shared libraries are system ones.
   */
  public boolean isSharedLoader()
  {
    return isSystemSharedLoader();
  }

  /**
   * Returns true if the loader is a shared library of the boot configuration, public or private.
   */
  public boolean isSystemSharedLoader()
  {
    // Compared by identity with the two shared-boot constants.
    return configurationPolicy == ConfigurationPolicy.SHARED_BOOT_PUBLIC || isPrivateSystemSharedLoader();
  }

  /**
   * Returns true if the loader is a system-private shared library of the boot configuration.
   */
  public boolean isPrivateSystemSharedLoader()
  {
    return configurationPolicy == ConfigurationPolicy.SHARED_BOOT_PRIVATE;
  }

  /**
   * Returns the class preprocessor; this loader applies none, so it returns <code>null</code>
   * and reports every class definition as unprocessed.
   */
  public Object getPreprocessor()
  {
    return null;
  }

  // --------------------------------------------------------------------------
  // SHARABLE: the loaders that import this one

  /**
   * Returns the set of loaders that import this one.
   */
  public SubscriberSet getSubscribers()
  {
    return subscribers;
  }

  /**
   * Records a loader importing this one and returns this loader; if it already imports it, only
   * adds the origin and returns null.
   */
  public Sharable addSubscriber(PolicyClassLoader subscriber, ConfigurationOrigin origin)
  {
    return subscribers.addSubscriber(subscriber, origin);
  }

  /**
   * Removes a loader that imports this one; returns the number left.
   */
  public int removeSubscriber(PolicyClassLoader subscriber)
  {
    return subscribers.removeSubscriber(subscriber);
  }

  /**
   * Returns false: a loader serves classes and resources, not only native libraries.
   */
  public boolean nativeOnly()
  {
    return false;
  }

  /**
   * Returns the imported shared-library loaders in import order. The array must not be changed.
   */
  public PolicyClassLoader[] getImports()
  {
    return imports;
  }

  /**
   * Imports a shared-library loader, which is searched in import order by
   * {@link SearchPolicy#CHECK_SHARED_LIBRARIES}. A repeated import only adds its origin.
   */
  public synchronized void importLoader(PolicyClassLoader sharedLoader, ConfigurationOrigin origin)
  {
    // addSubscriber returns null for a loader already imported, so each shared loader appears once
    // in imports, in first-import order. The volatile write publishes the grown array whole.
    if (sharedLoader.addSubscriber(this, origin) != null)
    {
      PolicyClassLoader[] result = new PolicyClassLoader[imports.length + 1];
      System.arraycopy(imports, 0, result, 0, imports.length);
      result[imports.length] = sharedLoader;
      imports = result;
    }
  }

  // --------------------------------------------------------------------------
  // CODE SOURCES

  /**
   * Subscribes to the code source for the file and adds it to the end of the search list.
   *
   * @return the code source, or <code>null</code> if there is no such file or it is ignored (for
   *         instance, because it is already visible to this loader).
   */
  public SharedCodeSource addCodeSource(File file, ConfigurationOrigin origin) throws IOException
  {
    SharedCodeSource result = SharedCodeSourceSet.subscribe(file, origin, this);
    // Both null and the NON_EXISTENT marker mean nothing is added to the search list.
    if (result == null || result == SharedCodeSource.NON_EXISTENT)
      return null;
    SharedCodeSourceList.Entry entry = codeSources.add(result, protectionPolicy);
    // Registers the extension the code source declares, so that loaders committed before it can
    // auto-import a shared library, and this loader's earlier code sources can depend on it.
    result.getExtensionDeclaration();
    // A committed loader has already resolved its other entries, so this one is resolved now.
    // Before commit, commit resolves all entries at once.
    if (state == COMMITTED)
      codeSources.resolveExtensionDependencies(entry);
    return result;
  }

  /**
   * @see #addCodeSource(File, ConfigurationOrigin)
   */
  public SharedCodeSource addCodeSource(String path, ConfigurationOrigin origin) throws IOException
  {
    return addCodeSource(new File(path), origin);
  }

  /**
   * Adds a directory searched for native libraries.
   */
  public void addNativeCodeSource(String path, ConfigurationOrigin origin) throws IOException
  {
    // Native directories are kept apart from the search list. Only findLibrary reads them, and
    // their extension declarations are not registered here.
    SharedCodeSource result = SharedCodeSourceSet.subscribe(path, origin, this);
    if (result != null && result != SharedCodeSource.NON_EXISTENT)
    {
      synchronized (nativeSources)
      {
        nativeSources.add(result);
      }
    }
  }

  /**
   * Returns the code sources in search order, with those listed by manifests if asked.
   */
  public SharedCodeSource[] getCodeSources(boolean includeManifestSources)
  {
    return codeSources.getCodeSources(includeManifestSources);
  }

  /**
   * Same as {@link #getCodeSources}, which takes no lock, so it may be used while a failure is
   * analyzed.
   */
  public SharedCodeSource[] getCodeSourcesWhileAnalyzingFailure(boolean includeManifestSources)
  {
    return getCodeSources(includeManifestSources);
  }

  /**
   * Visits the code sources in search order; returns false if the visitor stopped the walk.
   */
  public boolean visitCodeSources(CodeSourceVisitor visitor, boolean includeManifestSources)
  {
    return codeSources.visitCodeSources(visitor, includeManifestSources);
  }

  /**
   * Visits the loaders this loader searches, in the order of its search policy, each at most
   * once; the visitor stops the walk by returning false.
   *
   * @param visitParents visit the imports, and the parents of loaders that are not shared
   * libraries.
   * @param visitSharedParents visit the parents of shared-library loaders.
   */
  public void visitUsingPolicy(ClassLoaderVisitor visitor, boolean visitParents, boolean visitSharedParents)
  {
    // A fresh set per walk, so a loader reachable by several paths, or through a cycle, is visited
    // once.
    walk(visitor, visitParents, visitSharedParents, new HashSet());
  }

  boolean walk(ClassLoaderVisitor visitor, boolean visitParents, boolean visitSharedParents,
               Set visited)
  {
    // A loader already visited returns true, so the walk goes on past it instead of stopping.
    return !visited.add(this) || searchPolicy.visit(visitor, this, visitParents, visitSharedParents, visited);
  }

  // --------------------------------------------------------------------------
  // LIFE CYCLE

  /**
   * Resolves the extension dependencies of the code sources and reports the loader committed.
   * Does nothing if it is already committed.
   */
  public void commit()
  {
    // The state changes under the lock, but resolution and the event run without it. Because the
    // state is COMMITTED first, a search started during resolution does not commit again through
    // autoCommit. A second caller returns at once, possibly before resolution has finished.
    synchronized (this)
    {
      checkNotClosed();
      // A committed loader returns here; a closed one has already thrown.
      if (state != CREATED)
        return;
      state = COMMITTED;
    }
    codeSources.resolveExtensionDependencies();
    EventDispatcher.loaderCommitted(this);
  }

  /**
   * Unregisters the loader and releases its code sources and imports; it must not be used again.
   */
  public void close()
  {
    // Setting CLOSED first makes later public searches fail in checkNotClosed and makes a second
    // close do nothing.
    synchronized (this)
    {
      if (state == CLOSED)
        return;
      state = CLOSED;
    }
    // Listeners hear "closing" before anything is released, and "destroyed" only after everything
    // is.
    EventDispatcher.loaderClosing(this);
    PolicyClassLoaderSet.remove(this);
    codeSources.unsubscribe();
    synchronized (nativeSources)
    {
      for (SharedCodeSource source : nativeSources)
        source.unsubscribe(this);
      nativeSources.clear();
    }
    synchronized (domains)
    {
      domains.clear();
    }
    // The old array is read once and replaced by an empty one before unsubscribing, so later
    // searches see no imports.
    PolicyClassLoader[] imported = imports;
    imports = new PolicyClassLoader[0];
    for (int i = 0; i < imported.length; i++)
      imported[i].removeSubscriber(this);
    EventDispatcher.loaderDestroyed(this);
  }

  private void checkNotClosed()
  {
    if (state == CLOSED)
      throw new IllegalStateException(ClassLoadLogger.getText().getText("loader.closed", getDisplayName(), origin));
  }

  /**
   * Commits the loader at its first search once boot loaders are committed automatically.
   */
  private void prepareSearch()
  {
    checkNotClosed();
    autoCommit();
  }

  private void autoCommit()
  {
    // With auto-commit off, a loader still searches while CREATED; only an explicit commit
    // resolves its extension dependencies.
    if (state == CREATED && ConfigurationPolicy.getAutoCommitBootLoaders())
      commit();
  }

  // --------------------------------------------------------------------------
  // CLASS AND RESOURCE SEARCHES

  /**
   * Runs the search policy; a class it cannot find ends in an
   * {@link AnnotatedClassNotFoundException} that describes the missing class.
   */
  protected Class loadClass(String className, boolean resolve) throws ClassNotFoundException
  {
    prepareSearch();
    // No metrics and fromChild false: this starts a search rather than continuing another loader's
    // search.
    Class result = searchPolicy.loadClass(className, this, null, false);
    if (result == null)
    {
      EventDispatcher.classNotFound(className, this);
      throw new AnnotatedClassNotFoundException(new MissingClass(className, this, new ExecutionStack()));
    }
    EventDispatcher.classFound(result, this);
    if (resolve)
      resolveClass(result);
    return result;
  }

  /**
   * Runs the search policy for the resource; the URL refers into the code source.
   */
  public URL getResource(String resourcePath)
  {
    prepareSearch();
    URL result = searchPolicy.findResource(resourcePath, this, null, false);
    if (result != null)
      EventDispatcher.resourceFound(result, this);
    else
      EventDispatcher.resourceNotFound(resourcePath, this);
    return result;
  }

  /**
   * Runs the search policy for every resource with the path, in search order.
   */
  public Enumeration<URL> getResources(String resourcePath) throws IOException
  {
    prepareSearch();
    List result = new ArrayList();
    searchPolicy.findResources(resourcePath, this, result);
    if (result.isEmpty())
      EventDispatcher.resourceNotFound(resourcePath, this);
    else
      EventDispatcher.resourcesFound(result, this);
    return Collections.enumeration(result);
  }

  /**
   * Loads each class, defining it from the code source when one is given, and puts it in the map.
   */
  public void bulkLoadClasses(String[] classNames, SharedCodeSource codeSource,
                              Map<String, Class> loadedClasses) throws Exception
  {
    for (int i = 0; i < classNames.length; i++)
    {
      String className = classNames[i];
      Class result = null;
      // defineFrom returns null when the code source lacks the class, and the normal search then
      // runs. A class already defined here is returned as it is.
      if (codeSource != null)
        result = defineFrom(className, toPath(className), codeSource, protectionPolicy);
      if (result == null)
        result = loadClass(className);
      // An exception stops the loop, leaving the earlier classes in the map.
      loadedClasses.put(className, result);
    }
  }

  /**
   * Defines a class from bytes located at the given code-source URL.
   */
  public Class defineClass(String className, URL codeSourceURL, Certificate[] certificates,
                           ProtectionPolicy protection, byte[] bytes, int offset, int length)
  {
    // For a URL of no known code source, source is null and the domain is built from the URL and
    // not cached.
    SharedCodeSource source = SharedCodeSourceSet.find(codeSourceURL);
    ProtectionDomain domain = getDomain(protection, source, codeSourceURL, certificates);
    // Callers must not pass a class this loader already defined. There is no findLoadedClass check
    // here, and the JVM's LinkageError is annotated by define.
    synchronized (getClassLoadingLock(className))
    {
      return define(className, source, domain, bytes, offset, length);
    }
  }

  /**
   * Searches the native code sources, then the parent.
   */
  protected String findLibrary(String libraryName)
  {
    // For example, "foo" becomes "libfoo.so" on Linux and "foo.dll" on Windows.
    String fileName = System.mapLibraryName(libraryName);
    synchronized (nativeSources)
    {
      for (SharedCodeSource source : nativeSources)
      {
        try
        {
          // A source that cannot be read is logged and the next one is tried.
          File file = source.getFile(fileName);
          if (file != null && file.isFile())
            return file.getAbsolutePath();
        }
        catch (IOException e)
        {
          ClassLoadLogger.logException("Unable to access code-source: " + source + ".", e, false);
        }
      }
    }
    // A null result lets the JVM fall back to its own library path.
    return (parent == null) ? null : parent.findLibrary(libraryName);
  }

  // Steps used by the search policies.

  PolicyClassLoader getPolicyParent()
  {
    return parent;
  }

  /**
   * Exposes the protected ClassLoader method to the search policies of this package.
   */
  Class findLoaded(String className)
  {
    return findLoadedClass(className);
  }

  Class search(String className, SearchMetrics metrics)
  {
    // Steps called from other loaders' searches skip checkNotClosed and only commit on demand;
    // fromChild is true.
    autoCommit();
    return searchPolicy.loadClass(className, this, metrics, true);
  }

  URL searchResource(String resourcePath, SearchMetrics metrics)
  {
    autoCommit();
    return searchPolicy.findResource(resourcePath, this, metrics, true);
  }

  void searchResources(String resourcePath, List result)
  {
    autoCommit();
    searchPolicy.findResources(resourcePath, this, result);
  }

  /**
   * Defines the class from the first of this loader's code sources that holds it.
   */
  Class findLocalClass(String className)
  {
    String path = toPath(className);
    // The index may start the walk after code sources that cannot hold the package.
    for (SharedCodeSourceList.Entry entry = firstEntryFor(path); entry != null; entry = entry.getNext(true))
    {
      try
      {
        // An unreadable code source is logged and skipped; a LinkageError from defining ends the
        // search.
        Class result = defineFrom(className, path, entry.getSource(), entry.getProtection());
        if (result != null)
          return result;
      }
      catch (IOException e)
      {
        ClassLoadLogger.logException("Unable to access code-source: " + entry.getSource() + ".", e, false);
      }
    }
    return null;
  }

  /**
   * Returns the first local resource URL, or, given a list, adds every local URL not yet in it.
   */
  URL findLocalResource(String resourcePath, List all)
  {
    for (SharedCodeSourceList.Entry entry = firstEntryFor(resourcePath); entry != null; entry = entry.getNext(true))
    {
      try
      {
        URL result = entry.getSource().getResource(resourcePath);
        // Without a list, the first URL ends the search. With a list, every URL is collected and
        // the method returns null.
        if (result != null && all == null)
          return result;
        // The list is shared across loaders, so a URL already found elsewhere is not added twice.
        if (result != null && !all.contains(result))
          all.add(result);
      }
      catch (IOException e)
      {
        ClassLoadLogger.logException("Unable to access code-source: " + entry.getSource() + ".", e, false);
      }
    }
    return null;
  }

  private static String toPath(String className)
  {
    // For example, "a.b.C" becomes "a/b/C.class" and "a.B$C" becomes "a/B$C.class".
    return className.replace('.', '/').concat(".class");
  }

  /**
   * Uses the list's index, if any, to start at the code sources holding the resource's package.
   */
  private SharedCodeSourceList.Entry firstEntryFor(String resourcePath)
  {
    SharedCodeSourceList.Index index = codeSources.getIndex();
    // For "a/b/c.txt" the index is asked for "a/b". A resource with no slash lies in no package,
    // so the whole list is walked.
    int slash = resourcePath.lastIndexOf('/');
    if (index == null || slash < 0)
      return codeSources.getFirst();
    return index.find(resourcePath.substring(0, slash));
  }

  private Class defineFrom(String className, String path, SharedCodeSource source, ProtectionPolicy protection)
    throws IOException
  {
    // Bytes are read before the class lock is taken, so the lock is not held during I/O. A null
    // result means the source lacks the file.
    RecoverableByteBuffer bytes = source.getResourceBytes(path, null);
    if (bytes == null)
      return null;
    synchronized (getClassLoadingLock(className))
    {
      // Checked again under the lock, because another thread may have defined the class meanwhile,
      // possibly from another code source, and a second definition would throw.
      Class result = findLoadedClass(className);
      if (result == null)
      {
        // The package must exist before the class is defined, so sealing is settled first.
        definePackageFor(className, source);
        ProtectionDomain domain = getDomain(protection, source, source.getLocation(), bytes.getCertificates());
        result = define(className, source, domain, bytes.getArray(), 0, bytes.getBytesUsed());
      }
      return result;
    }
  }

  /**
   * Returns the protection policy's domain for the code source, kept per code source; classes
   * signed with certificates get a domain of their own with the same permissions.
   */
  private ProtectionDomain getDomain(ProtectionPolicy protection, SharedCodeSource source, URL location,
                                     Certificate[] certificates)
  {
    ProtectionDomain domain;
    synchronized (domains)
    {
      domain = domains.get(source);
      if (domain == null)
      {
        // A null source is never cached, so each such call asks the protection policy again.
        domain = (source == null) ? protection.getProtectionDomain(location, this)
                                  : protection.getProtectionDomain(source, this);
        if (source != null)
          domains.put(source, domain);
      }
    }
    if (certificates == null)
      return domain;
    // Signed classes get a new domain on every call. It has the cached domain's permissions and
    // principals and a code source carrying the certificates.
    return new ProtectionDomain(new CodeSource(location, certificates), domain.getPermissions(), this,
                                domain.getPrincipals());
  }

  /**
   * Defines the class; a failure ends in an annotated error naming the class that needed it.
   */
  private Class define(String className, SharedCodeSource source, ProtectionDomain domain,
                       byte[] bytes, int offset, int length)
  {
    // Reported before defining, even if the definition then fails.
    EventDispatcher.classDefine(className, length, this, source, false);
    try
    {
      return defineClass(className, bytes, offset, length, domain);
    }
    catch (LinkageError e)
    {
      DependentClass dependent = new DependentClass(className, this, source, e, new ExecutionStack());
      // A ClassFormatError keeps its kind; every other LinkageError becomes an
      // AnnotatedLinkageError.
      LinkageError error = (e instanceof ClassFormatError) ? new AnnotatedClassFormatError(dependent, e)
                                                          : new AnnotatedLinkageError(dependent, e);
      EventDispatcher.classError(className, this, error);
      throw error;
    }
  }

  /**
   * Defines the class's package from the code source's manifest, or checks its sealing if the
   * package already exists.
   */
  private void definePackageFor(String className, SharedCodeSource source)
  {
    int dot = className.lastIndexOf('.');
    // A class in the default package defines no package.
    if (dot < 0)
      return;
    String packageName = className.substring(0, dot);
    // Only a package this loader defined is found. For such a package only sealing is checked, and
    // its attributes stay as first defined.
    Package existing = getDefinedPackage(packageName);
    if (existing != null)
    {
      source.assertSealedStateValid(existing, packageName, this);
      return;
    }
    Manifest manifest = source.tryGetManifest();
    Attributes main = (manifest == null) ? null : manifest.getMainAttributes();
    // Per-package manifest sections are named by path with a trailing slash: package a.b reads
    // section "a/b/".
    Attributes entry = (manifest == null) ? null : manifest.getAttributes(packageName.replace('.', '/') + "/");
    // Any case of "true" seals the package. A section's Sealed value overrides the main one, so
    // main "true" with section "false" leaves the package unsealed.
    boolean sealed = "true".equalsIgnoreCase(get(Attributes.Name.SEALED, entry, main));
    definePackage(packageName,
                  get(Attributes.Name.SPECIFICATION_TITLE, entry, main),
                  get(Attributes.Name.SPECIFICATION_VERSION, entry, main),
                  get(Attributes.Name.SPECIFICATION_VENDOR, entry, main),
                  get(Attributes.Name.IMPLEMENTATION_TITLE, entry, main),
                  get(Attributes.Name.IMPLEMENTATION_VERSION, entry, main),
                  get(Attributes.Name.IMPLEMENTATION_VENDOR, entry, main),
                  sealed ? source.getLocation() : null);
  }

  /** A package entry's attribute overrides the main one. */
  private static String get(Attributes.Name key, Attributes entry, Attributes main)
  {
    String value = (entry == null) ? null : entry.getValue(key);
    // The main value is used only when the section lacks the key or there is no section.
    return (value == null && main != null) ? main.getValue(key) : value;
  }

  // --------------------------------------------------------------------------

  /**
   * Describes the loader over several lines: name, origin, policies, parent, imports and code
   * sources.
   */
  public String toString()
  {
    String eol = ClassLoadLogger.EOL;
    StringBuffer buffer = new StringBuffer("PolicyClassLoader ");
    buffer.append(getDisplayName()).append(" (from ").append(origin).append(')').append(eol);
    buffer.append("    search policy: ").append(searchPolicy).append(eol);
    buffer.append("    parent: ").append(parent == null ? "JVM" : parent.getDisplayName()).append(eol);
    // Read once, so the loop uses one snapshot even if an import happens meanwhile.
    PolicyClassLoader[] imported = imports;
    for (int i = 0; i < imported.length; i++)
      buffer.append("    import: ").append(imported[i].getDisplayName()).append(eol);
    SharedCodeSource[] sources = getCodeSources(true);
    for (int i = 0; i < sources.length; i++)
      buffer.append("    code source: ").append(sources[i].toString(this)).append(eol);
    return buffer.toString();
  }
}
