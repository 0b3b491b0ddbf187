package oracle.classloader;

import java.net.URL;

/**
 * A resource found by a {@link ResourceCollector}: its path, the code-source that holds it and
 * the loader through which it was reached.
 */
public class Resource
{
  /**
   * Every field is final and set once in the constructor.
   */
  private final String path;
  private final SharedCodeSource codeSource;
  private final PolicyClassLoader loader;

  /**
   * Creates a resource.
   *
   * @param resourcePath the path of the resource in the code-source.
   * @param codeSource the code-source holding the resource.
   * @param loader the loader subscribing to the code-source.
   */
  public Resource(String resourcePath, SharedCodeSource codeSource, PolicyClassLoader loader)
  {
    this.path = resourcePath;
    this.codeSource = codeSource;
    this.loader = loader;
  }

  /**
   * Returns the path of the resource in its code-source.
   */
  public String getPath()
  {
    return path;
  }

  /**
   * Returns the code-source holding the resource.
   */
  public SharedCodeSource getCodeSource()
  {
    return codeSource;
  }

  /**
   * Returns the loader through which the resource was reached.
   */
  public PolicyClassLoader getLoader()
  {
    return loader;
  }

  /**
   * Returns the code-source URL of the resource.
   */
  public URL getURL()
  {
    // A new URL is built from the code-source on every call.
    return codeSource.createURL(path);
  }

  /**
   * @see Object#toString Object.toString
   */
  public String toString()
  {
    // Only the path part of the location URL is shown, so the protocol and host are left out.
    return path + " in " + codeSource.getLocation().getPath();
  }
}
