package oracle.classloader;

/**
 * The policy of the root loader: classes it already loaded, then the JVM's own loaders, then its
 * own code sources.
 */
public class JVMSearchPolicy extends SearchSequence
{
  /**
   * Creates the root loader's policy.
   */
  public JVMSearchPolicy()
  {
    // Array order is the search order. A loaded class is returned before the JVM's loaders are
    // asked, and local code sources are searched only after those loaders miss.
    super("JVM", new SearchPolicy[] { FIND_LOADED_CLASS, JVM, FIND_LOCAL });
  }
}
