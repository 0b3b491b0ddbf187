package oracle.classloader;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Manifest;

/**
 * Keeps the registered loader, class, resource and code-source listeners and delivers each event
 * to them. The listeners of each kind sit in a copy-on-write list, so events can be fired from any
 * thread while listeners are added or removed; a listener added twice is held once.
 */
public class EventDispatcher
{
  /**
   * Static lists: the listeners are global to all loaders and are held strongly until they are
   * removed.
   */
  private static final CopyOnWriteArrayList<LoaderLifeCycleListener> loaderListeners =
    new CopyOnWriteArrayList<LoaderLifeCycleListener>();
  private static final CopyOnWriteArrayList<ClassSearchListener> classListeners =
    new CopyOnWriteArrayList<ClassSearchListener>();
  private static final CopyOnWriteArrayList<ResourceSearchListener> resourceListeners =
    new CopyOnWriteArrayList<ResourceSearchListener>();
  private static final CopyOnWriteArrayList<CodeSourceListener> codeSourceListeners =
    new CopyOnWriteArrayList<CodeSourceListener>();

  /**
   * Holds only static members and is never instantiated.
   */
  private EventDispatcher()
  {
  }

  /**
   * Registers a loader life-cycle listener.
   */
  public static void addListener(LoaderLifeCycleListener listener)
  {
    // addIfAbsent compares with equals, so a second equal listener is not added and each event
    // reaches it once.
    loaderListeners.addIfAbsent(listener);
  }

  /**
   * Registers a class search listener.
   */
  public static void addListener(ClassSearchListener listener)
  {
    classListeners.addIfAbsent(listener);
  }

  /**
   * Registers a resource search listener.
   */
  public static void addListener(ResourceSearchListener listener)
  {
    resourceListeners.addIfAbsent(listener);
  }

  /**
   * Registers a code source listener.
   */
  public static void addListener(CodeSourceListener listener)
  {
    codeSourceListeners.addIfAbsent(listener);
  }

  /**
   * Removes a loader life-cycle listener; no effect if it is not registered.
   */
  public static void removeListener(LoaderLifeCycleListener listener)
  {
    // Removes the first equal element; because of addIfAbsent there is at most one.
    loaderListeners.remove(listener);
  }

  /**
   * Removes a class search listener; no effect if it is not registered.
   */
  public static void removeListener(ClassSearchListener listener)
  {
    classListeners.remove(listener);
  }

  /**
   * Removes a resource search listener; no effect if it is not registered.
   */
  public static void removeListener(ResourceSearchListener listener)
  {
    resourceListeners.remove(listener);
  }

  /**
   * Removes a code source listener; no effect if it is not registered.
   */
  public static void removeListener(CodeSourceListener listener)
  {
    codeSourceListeners.remove(listener);
  }

  // ------------------------------------------------------------------------------------------
  // Loader life-cycle events
  // ------------------------------------------------------------------------------------------

  /**
   * Fired when a loader has been constructed.
   */
  public static void loaderCreated(PolicyClassLoader loader)
  {
    // Iterates a snapshot in registration order, so a listener added or removed during delivery
    // does not change this round. An exception from a listener propagates and skips the listeners
    // after it.
    for (LoaderLifeCycleListener listener : loaderListeners)
    {
      listener.loaderCreated(loader);
    }
  }

  /**
   * Fired when a loader has been committed.
   */
  public static void loaderCommitted(PolicyClassLoader loader)
  {
    for (LoaderLifeCycleListener listener : loaderListeners)
    {
      listener.loaderCommitted(loader);
    }
  }

  /**
   * Fired when a loader starts to close.
   */
  public static void loaderClosing(PolicyClassLoader loader)
  {
    // Fired at the start of closing; loaderDestroyed follows once the code sources are released.
    for (LoaderLifeCycleListener listener : loaderListeners)
    {
      listener.loaderClosing(loader);
    }
  }

  /**
   * Fired when a loader has been closed and released its code sources.
   */
  public static void loaderDestroyed(PolicyClassLoader loader)
  {
    for (LoaderLifeCycleListener listener : loaderListeners)
    {
      listener.loaderDestroyed(loader);
    }
  }

  /**
   * Fired when a loader has been garbage collected.
   */
  public static void loaderCollected(String loaderName, String loaderIdentityHashCode)
  {
    for (LoaderLifeCycleListener listener : loaderListeners)
    {
      // Only the name and identity are passed, because the loader object itself has already been
      // collected.
      listener.loaderCollected(loaderName, loaderIdentityHashCode);
    }
  }

  // ------------------------------------------------------------------------------------------
  // Class search events
  // ------------------------------------------------------------------------------------------

  /**
   * Fired when a loader defines a class from one of its code sources.
   */
  public static void classDefine(String className, int classSize, PolicyClassLoader loader,
                                 SharedCodeSource codeSource, boolean processed)
  {
    for (ClassSearchListener listener : classListeners)
    {
      // Fired before the class is defined, so a listener sees the name and byte count but no Class
      // yet.
      listener.classDefine(className, classSize, loader, codeSource, processed);
    }
  }

  /**
   * Fired when a class search succeeds.
   */
  public static void classFound(Class theClass, PolicyClassLoader loader)
  {
    // classFound receives the Class object, while classNotFound receives only the name, because no
    // class exists.
    for (ClassSearchListener listener : classListeners)
    {
      listener.classFound(theClass, loader);
    }
  }

  /**
   * Fired when a class search by trusted (internal) code succeeds.
   */
  public static void classFoundTrusted(Class theClass, PolicyClassLoader loader)
  {
    for (ClassSearchListener listener : classListeners)
    {
      // The trusted variants go to the same listeners as the plain ones; each listener tells them
      // apart by which method is called.
      listener.classFoundTrusted(theClass, loader);
    }
  }

  /**
   * Fired when a class search fails.
   */
  public static void classNotFound(String className, PolicyClassLoader loader)
  {
    for (ClassSearchListener listener : classListeners)
    {
      listener.classNotFound(className, loader);
    }
  }

  /**
   * Fired when a class was found but could not be defined.
   */
  public static void classError(String className, PolicyClassLoader loader, Throwable error)
  {
    for (ClassSearchListener listener : classListeners)
    {
      listener.classError(className, loader, error);
    }
  }

  // ------------------------------------------------------------------------------------------
  // Resource search events
  // ------------------------------------------------------------------------------------------

  /**
   * Fired when a resource search succeeds.
   */
  public static void resourceFound(URL resource, PolicyClassLoader loader)
  {
    for (ResourceSearchListener listener : resourceListeners)
    {
      listener.resourceFound(resource, loader);
    }
  }

  /**
   * Fired when a resource search by trusted (internal) code succeeds.
   */
  public static void resourceFoundTrusted(URL resource, PolicyClassLoader loader)
  {
    for (ResourceSearchListener listener : resourceListeners)
    {
      listener.resourceFoundTrusted(resource, loader);
    }
  }

  /**
   * Fired when a search for all resources of a name finds at least one.
   */
  public static void resourcesFound(List resources, PolicyClassLoader loader)
  {
    // The same List object is passed to every listener in turn, so a change made by one listener
    // is seen by the listeners after it.
    for (ResourceSearchListener listener : resourceListeners)
    {
      listener.resourcesFound(resources, loader);
    }
  }

  /**
   * Fired when a search for all resources of a name by trusted (internal) code finds at least one.
   */
  public static void resourcesFoundTrusted(List resources, PolicyClassLoader loader)
  {
    for (ResourceSearchListener listener : resourceListeners)
    {
      listener.resourcesFoundTrusted(resources, loader);
    }
  }

  /**
   * Fired when a resource search fails.
   */
  public static void resourceNotFound(String resourcePath, PolicyClassLoader loader)
  {
    for (ResourceSearchListener listener : resourceListeners)
    {
      listener.resourceNotFound(resourcePath, loader);
    }
  }

  // ------------------------------------------------------------------------------------------
  // Code source events
  // ------------------------------------------------------------------------------------------

  /**
   * Fired when a code source has been created for its first subscriber.
   */
  public static void codeSourceCreated(SharedCodeSource codeSource, ConfigurationOrigin origin)
  {
    for (CodeSourceListener listener : codeSourceListeners)
    {
      listener.codeSourceCreated(codeSource, origin);
    }
  }

  /**
   * Fired when a code source has lost its last subscriber and was destroyed.
   */
  public static void codeSourceDestroyed(URL location)
  {
    // Only the URL is passed, because the code source has already been destroyed.
    for (CodeSourceListener listener : codeSourceListeners)
    {
      listener.codeSourceDestroyed(location);
    }
  }

  /**
   * Fired when a code source changes state.
   */
  public static void codeSourceStateChanged(SharedCodeSource codeSource, int newState)
  {
    for (CodeSourceListener listener : codeSourceListeners)
    {
      // newState is the raw int state; SharedCodeSource#getStateName turns it into text.
      listener.codeSourceStateChanged(codeSource, newState);
    }
  }

  /**
   * Fired when the manifest of a code source has been read and processed.
   */
  public static void codeSourceManifestProcessed(SharedCodeSource codeSource, Manifest manifest)
  {
    for (CodeSourceListener listener : codeSourceListeners)
    {
      // manifest is null for a code source that has none, and it is passed on as is.
      listener.codeSourceManifestProcessed(codeSource, manifest);
    }
  }

  /**
   * Fired when an extension dependency is satisfied; autoImported is the loader imported to
   * satisfy it, or null.
   */
  public static void codeSourceExtensionDependencySatisfied(ExtensionDependency dependency,
                                                            ExtensionDeclaration satisfiedBy,
                                                            PolicyClassLoader autoImported)
  {
    // The listener takes an ExtensionDeclaration, so the dependency is passed on as its
    // declaration.
    for (CodeSourceListener listener : codeSourceListeners)
    {
      listener.codeSourceExtensionDependencySatisfied(dependency, satisfiedBy, autoImported);
    }
  }

  /**
   * Fired when an extension dependency cannot be satisfied, with the compatibility code as reason.
   */
  public static void codeSourceExtensionDependencyNotSatisfied(ExtensionDependency dependency,
                                                               int reason)
  {
    for (CodeSourceListener listener : codeSourceListeners)
    {
      listener.codeSourceExtensionDependencyNotSatisfied(dependency, reason);
    }
  }
}
