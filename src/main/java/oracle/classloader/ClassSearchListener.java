package oracle.classloader;

/**
 * Receives the class search events of loaders, registered with
 * {@link EventDispatcher#addListener(ClassSearchListener)}.
 */
public interface ClassSearchListener
{
  /**
   * The loader is about to define a class from the bytes of a code source.
   *
   * @param processed true if the bytes were modified by the loader's preprocessor.
   */
  void classDefine(String className, int classSize, PolicyClassLoader loader,
                   SharedCodeSource codeSource, boolean processed);

  /**
   * A class search of the loader succeeded.
   */
  void classFound(Class theClass, PolicyClassLoader loader);

  /**
   * A class search made by trusted (internal) code succeeded.
   */
  void classFoundTrusted(Class theClass, PolicyClassLoader loader);

  /**
   * A class search of the loader failed.
   */
  void classNotFound(String className, PolicyClassLoader loader);

  /**
   * A class was found but could not be defined or linked.
   */
  void classError(String className, PolicyClassLoader loader, Throwable error);
}
