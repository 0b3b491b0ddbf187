package oracle.classloader;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A step, or a sequence of steps, that a {@link PolicyClassLoader} runs to find a class or a
 * resource, and to walk the loaders it would search. The named steps are nested here so that
 * {@link oracle.classloader.util.ExecutionStack} treats their frames as loader frames.
 */
public abstract class SearchPolicy
{
  /**
   * Returns a class the loader has already loaded.
   */
  public static final SearchPolicy FIND_LOADED_CLASS = new FindLoaded();

  /**
   * Delegates to the loader's parent; a loader without a parent asks the JVM.
   */
  public static final SearchPolicy ASK_PARENT = new AskParent();

  /**
   * Searches the shared-library loaders the loader imports, in import order.
   */
  public static final SearchPolicy CHECK_SHARED_LIBRARIES = new CheckSharedLibraries();

  /**
   * Searches the loader's own code sources, defining the class found.
   */
  public static final SearchPolicy FIND_LOCAL = new FindLocal();

  /**
   * Asks the main loader on behalf of another loader, reporting what it finds as a trusted find.
   */
  public static final SearchPolicy TRUSTED_ASK_MAIN = new TrustedAskMain();

  /**
   * Loads from the JVM's own (platform and bootstrap) loaders.
   */
  static final SearchPolicy JVM = new DelegatingSearchPolicy("JVM", ClassLoader.getPlatformClassLoader());

  /**
   * The java.lang.ClassLoader delegation model: loaded classes, parent, then local.
   */
  public static final SearchPolicy STANDARD =
    new SearchSequence("STANDARD", new SearchPolicy[] { FIND_LOADED_CLASS, ASK_PARENT, FIND_LOCAL });

  /**
   * The {@link SearchSequence#STANDARD} sequence, falling back to the loader that defined the
   * framework itself (the JRE system loader when this loader is the JVM's system class loader).
   */
  public static final SearchPolicy BOOTSTRAP =
    new SearchSequence("BOOTSTRAP",
                       new SearchPolicy[] { FIND_LOADED_CLASS, ASK_PARENT, CHECK_SHARED_LIBRARIES, FIND_LOCAL,
                                            new DelegatingSearchPolicy("JRE system",
                                                                       PolicyClassLoader.class.getClassLoader()) });

  /**
   * Local code sources first, for web applications that carry their own copies.
   */
  public static final SearchPolicy WEB_LOCAL_FIRST =
    new SearchSequence("WEB_LOCAL_FIRST",
                       new SearchPolicy[] { FIND_LOADED_CLASS, FIND_LOCAL, ASK_PARENT, CHECK_SHARED_LIBRARIES });

  /**
   * Static and shared by every policy. Each createExternalsSearchPolicy call replaces it for all
   * callers.
   */
  private static Map<String, Class> externalClasses = Collections.emptyMap();

  private final String name;

  /**
   * Creates a policy with the name shown by {@link #toString()}.
   */
  protected SearchPolicy(String name)
  {
    this.name = name;
  }

  /**
   * Returns the class found by this policy for the loader, or <code>null</code>.
   *
   * @param fromChild true when the search was passed on from another loader.
   */
  public abstract Class loadClass(String className, PolicyClassLoader loader, SearchMetrics metrics,
                                  boolean fromChild);

  /**
   * Returns the URL of the first resource found by this policy for the loader, or <code>null</code>;
   * a policy that serves only classes finds none.
   */
  public URL findResource(String resourcePath, PolicyClassLoader loader, SearchMetrics metrics,
                          boolean fromChild)
  {
    // Returning null reports "not found here".
    return null;
  }

  /**
   * Adds the URLs of all resources with the path found by this policy; a policy that serves only
   * classes adds none.
   */
  void findResources(String resourcePath, PolicyClassLoader loader, List result)
  {
  }

  /**
   * Visits the loaders this policy searches; returns false once the visitor stops the walk. A
   * policy that searches no loader visits none.
   */
  boolean visit(ClassLoaderVisitor visitor, PolicyClassLoader loader, boolean nonSharedParents,
                boolean sharedParents, Set visited)
  {
    // Returning true lets the walk go on past a step that reaches no loader.
    return true;
  }

  /**
   * Returns a new policy that runs the given policy just before <code>relativeTo</code>, or after
   * this one if this policy does not contain it.
   */
  public SearchPolicy insert(String name, SearchPolicy policy, SearchPolicy relativeTo)
  {
    // Only identity with this single step is tested here. Example: FIND_LOCAL.insert("x", P,
    // FIND_LOCAL) gives [P, FIND_LOCAL] named "FIND_LOCAL+x", and any other relativeTo gives
    // [FIND_LOCAL, P].
    SearchPolicy[] steps = (this == relativeTo) ? new SearchPolicy[] { policy, this }
                                                : new SearchPolicy[] { this, policy };
    return new SearchSequence(getName() + "+" + name, steps);
  }

  /**
   * Returns a policy serving the given external classes; they also become the map returned by
   * {@link #getExternalClasses()}.
   */
  public static SearchPolicy createExternalsSearchPolicy(Map<String, Class> externalClasses)
  {
    // The given map object itself is stored, not a copy, and the returned policy holds the same
    // object.
    SearchPolicy.externalClasses = externalClasses;
    return new MappedSearchPolicy(externalClasses);
  }

  /**
   * Returns the classes of the last externals policy created, by name (empty if none).
   */
  public static Map<String, Class> getExternalClasses()
  {
    return externalClasses;
  }

  /**
   * Returns the name of the policy.
   */
  public String getName()
  {
    return name;
  }

  /**
   * Returns the name of the policy.
   */
  public String toString()
  {
    return name;
  }

  // --------------------------------------------------------------------------
  // NAMED STEPS

  private static class FindLoaded extends SearchPolicy
  {
    FindLoaded()
    {
      super("FIND_LOADED_CLASS");
    }

    public Class loadClass(String className, PolicyClassLoader loader, SearchMetrics metrics, boolean fromChild)
    {
      return loader.findLoaded(className);
    }
  }

  private static class AskParent extends SearchPolicy
  {
    AskParent()
    {
      super("ASK_PARENT");
    }

    public Class loadClass(String className, PolicyClassLoader loader, SearchMetrics metrics, boolean fromChild)
    {
      // With no policy parent, the JVM step stands in as the parent. It is told the search was
      // passed on (fromChild true).
      PolicyClassLoader parent = loader.getPolicyParent();
      if (parent == null)
        return JVM.loadClass(className, loader, metrics, true);
      return parent.search(className, metrics);
    }

    public URL findResource(String resourcePath, PolicyClassLoader loader, SearchMetrics metrics, boolean fromChild)
    {
      PolicyClassLoader parent = loader.getPolicyParent();
      if (parent == null)
        return JVM.findResource(resourcePath, loader, metrics, true);
      return parent.searchResource(resourcePath, metrics);
    }

    void findResources(String resourcePath, PolicyClassLoader loader, List result)
    {
      PolicyClassLoader parent = loader.getPolicyParent();
      if (parent == null)
        JVM.findResources(resourcePath, loader, result);
      else
        parent.searchResources(resourcePath, result);
    }

    boolean visit(ClassLoaderVisitor visitor, PolicyClassLoader loader, boolean nonSharedParents,
                  boolean sharedParents, Set visited)
    {
      PolicyClassLoader parent = loader.getPolicyParent();
      // The kind of this loader decides which flag applies: shared loaders follow sharedParents,
      // all others follow nonSharedParents.
      boolean wanted = loader.isSharedLoader() ? sharedParents : nonSharedParents;
      // A missing or unwanted parent counts as "go on". Only the parent's own walk can stop it.
      return (parent == null || !wanted) || parent.walk(visitor, nonSharedParents, sharedParents, visited);
    }
  }

  private static class CheckSharedLibraries extends SearchPolicy
  {
    CheckSharedLibraries()
    {
      super("CHECK_SHARED_LIBRARIES");
    }

    public Class loadClass(String className, PolicyClassLoader loader, SearchMetrics metrics, boolean fromChild)
    {
      PolicyClassLoader[] imports = loader.getImports();
      // The first import that finds the class wins, so import order sets precedence.
      for (int i = 0; i < imports.length; i++)
      {
        Class result = imports[i].search(className, metrics);
        if (result != null)
          return result;
      }
      return null;
    }

    public URL findResource(String resourcePath, PolicyClassLoader loader, SearchMetrics metrics, boolean fromChild)
    {
      PolicyClassLoader[] imports = loader.getImports();
      for (int i = 0; i < imports.length; i++)
      {
        URL result = imports[i].searchResource(resourcePath, metrics);
        if (result != null)
          return result;
      }
      return null;
    }

    void findResources(String resourcePath, PolicyClassLoader loader, List result)
    {
      PolicyClassLoader[] imports = loader.getImports();
      // Every import adds its URLs, in import order. None stops the others.
      for (int i = 0; i < imports.length; i++)
        imports[i].searchResources(resourcePath, result);
    }

    boolean visit(ClassLoaderVisitor visitor, PolicyClassLoader loader, boolean nonSharedParents,
                  boolean sharedParents, Set visited)
    {
      // The imports are walked only when the walk takes in the parents.
      PolicyClassLoader[] imports = loader.getImports();
      for (int i = 0; nonSharedParents && i < imports.length; i++)
      {
        // A stop from any import's walk ends this step at once and is passed up.
        if (!imports[i].walk(visitor, nonSharedParents, sharedParents, visited))
          return false;
      }
      return true;
    }
  }

  private static class FindLocal extends SearchPolicy
  {
    FindLocal()
    {
      super("FIND_LOCAL");
    }

    public Class loadClass(String className, PolicyClassLoader loader, SearchMetrics metrics, boolean fromChild)
    {
      return loader.findLocalClass(className);
    }

    public URL findResource(String resourcePath, PolicyClassLoader loader, SearchMetrics metrics, boolean fromChild)
    {
      // With null instead of a list, the returned URL is the answer. findResources passes its list
      // and ignores the return.
      return loader.findLocalResource(resourcePath, null);
    }

    void findResources(String resourcePath, PolicyClassLoader loader, List result)
    {
      loader.findLocalResource(resourcePath, result);
    }

    boolean visit(ClassLoaderVisitor visitor, PolicyClassLoader loader, boolean nonSharedParents,
                  boolean sharedParents, Set visited)
    {
      // Only this step hands the loader itself to the visitor, so the loader is visited where
      // FIND_LOCAL sits in its sequence. In WEB_LOCAL_FIRST that is before its parent.
      return visitor.visit(loader);
    }
  }

  private static class TrustedAskMain extends SearchPolicy
  {
    TrustedAskMain()
    {
      super("TRUSTED_ASK_MAIN");
    }

    private static PolicyClassLoader getMain(PolicyClassLoader loader)
    {
      PolicyClassLoader main = ClassLoaderQuery.getMainLoader();
      // The main loader gets null here, so this step never sends the main loader back into itself.
      return (main == loader) ? null : main;
    }

    public Class loadClass(String className, PolicyClassLoader loader, SearchMetrics metrics, boolean fromChild)
    {
      PolicyClassLoader main = getMain(loader);
      Class result = (main == null) ? null : main.search(className, metrics);
      // Only a find sends the trusted event. A miss sends none.
      if (result != null)
        EventDispatcher.classFoundTrusted(result, loader);
      return result;
    }

    public URL findResource(String resourcePath, PolicyClassLoader loader, SearchMetrics metrics, boolean fromChild)
    {
      PolicyClassLoader main = getMain(loader);
      URL result = (main == null) ? null : main.searchResource(resourcePath, metrics);
      if (result != null)
        EventDispatcher.resourceFoundTrusted(result, loader);
      return result;
    }

    void findResources(String resourcePath, PolicyClassLoader loader, List result)
    {
      PolicyClassLoader main = getMain(loader);
      if (main != null)
      {
        // Recording the size first means only the main loader's own additions are reported.
        // Example: a list of 2 that grows to 5 reports subList(2, 5).
        int start = result.size();
        main.searchResources(resourcePath, result);
        if (result.size() > start)
          EventDispatcher.resourcesFoundTrusted(result.subList(start, result.size()), loader);
      }
    }

    boolean visit(ClassLoaderVisitor visitor, PolicyClassLoader loader, boolean nonSharedParents,
                  boolean sharedParents, Set visited)
    {
      PolicyClassLoader main = getMain(loader);
      // With no distinct main loader there is nothing to walk, and the walk goes on.
      return (main == null) || main.walk(visitor, nonSharedParents, sharedParents, visited);
    }
  }
}
