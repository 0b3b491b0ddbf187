package oracle.classloader;

/**
 * Receives the life-cycle events of loaders, registered with
 * {@link EventDispatcher#addListener(LoaderLifeCycleListener)}.
 */
public interface LoaderLifeCycleListener
{
  /**
   * The loader has been constructed.
   */
  void loaderCreated(PolicyClassLoader loader);

  /**
   * The loader has been committed and can now load classes.
   */
  void loaderCommitted(PolicyClassLoader loader);

  /**
   * The loader is about to close.
   */
  void loaderClosing(PolicyClassLoader loader);

  /**
   * The loader has been closed and has released its code sources.
   */
  void loaderDestroyed(PolicyClassLoader loader);

  /**
   * A closed loader has been garbage collected; only its name and identity hash code remain.
   */
  void loaderCollected(String loaderName, String loaderIdentityHashCode);
}
