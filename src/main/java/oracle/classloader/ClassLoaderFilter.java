package oracle.classloader;

/**
 * Selects loaders, for example when the live loaders are listed.
 */
public interface ClassLoaderFilter
{
  /**
   * Returns true if the loader is selected.
   */
  boolean match(PolicyClassLoader loader);
}
