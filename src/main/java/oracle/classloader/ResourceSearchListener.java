package oracle.classloader;

import java.net.URL;
import java.util.List;

/**
 * Receives the resource search events of loaders, registered with
 * {@link EventDispatcher#addListener(ResourceSearchListener)}.
 */
public interface ResourceSearchListener
{
  /**
   * A resource search of the loader succeeded.
   */
  void resourceFound(URL resource, PolicyClassLoader loader);

  /**
   * A resource search made by trusted (internal) code succeeded.
   */
  void resourceFoundTrusted(URL resource, PolicyClassLoader loader);

  /**
   * A search for all resources of a name found the URLs in the list.
   */
  void resourcesFound(List resources, PolicyClassLoader loader);

  /**
   * A search for all resources of a name, made by trusted (internal) code, found the URLs in the
   * list.
   */
  void resourcesFoundTrusted(List resources, PolicyClassLoader loader);

  /**
   * A resource search of the loader failed.
   */
  void resourceNotFound(String resourcePath, PolicyClassLoader loader);
}
