package oracle.classloader;

/**
 * Visits the code sources of a loader one at a time.
 */
public interface CodeSourceVisitor
{
  /**
   * Visits one code source.
   *
   * @param codeSource the code source.
   * @param subscriber the loader whose code source list is walked.
   * @return false to stop the walk, true to go on to the next code source.
   */
  boolean visit(SharedCodeSource codeSource, PolicyClassLoader subscriber);
}
