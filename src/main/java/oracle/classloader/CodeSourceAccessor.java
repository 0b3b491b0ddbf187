package oracle.classloader;

/**
 * Provides means to iterate over the PolicyClassLoaders nested in a given
 * PolicyClassLoader and also provides the traversal API to access the
 * SharedCodeSources associated with each of the visited PolicyClassLoaders.
 */
public abstract class CodeSourceAccessor
  implements CodeSourceVisitor, ClassLoaderVisitor
{
  /**
   * Passed through to each loader's code-source traversal on every visit.
   */
  private boolean includeManifestSources;

  protected CodeSourceAccessor(boolean includeManifestSources)
  {
    this.includeManifestSources = includeManifestSources;
  }

  /**
   * The loader traversal continues or stops with whatever the code-source traversal returns, so a
   * subclass's false ends the whole walk.
   */
  public boolean visit(PolicyClassLoader loader)
  {
    return loader.visitCodeSources(this, includeManifestSources);
  }
}
