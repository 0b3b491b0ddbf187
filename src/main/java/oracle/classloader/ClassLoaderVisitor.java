package oracle.classloader;

/**
 * Visits loaders one at a time, for example the loaders a search passes through.
 */
public interface ClassLoaderVisitor
{
  /**
   * Visits one loader.
   *
   * @return false to stop the walk, true to go on to the next loader.
   */
  boolean visit(PolicyClassLoader loader);
}
