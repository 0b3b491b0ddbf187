package oracle.classloader;

/**
 * Visits the resource paths held in a code source one at a time.
 */
public interface ResourcePathVisitor
{
  /**
   * Visits one resource path.
   *
   * @param resourcePath the path of the resource within the code source.
   * @param codeSource the code source holding it.
   * @param subscriber the loader on whose behalf the paths are walked.
   * @return false to stop the walk, true to go on to the next path.
   */
  boolean visit(String resourcePath, SharedCodeSource codeSource, PolicyClassLoader subscriber);
}
