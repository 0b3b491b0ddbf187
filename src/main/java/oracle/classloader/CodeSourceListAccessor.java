package oracle.classloader;

import java.util.List;

/**
 * Provides means to iterate over the PolicyClassLoaders nested in a given
 * PolicyClassLoader and to build a list of SharedCodeSources associated
 * with the loaders.
 */
public class CodeSourceListAccessor
  extends CodeSourceAccessor
{
  /**
   * Caller-owned list; every visited code source is added, including ones without a file, and
   * duplicates are kept.
   */
  private List list;

  CodeSourceListAccessor(List list, boolean includeManifestSources)
  {
    super(includeManifestSources);

    this.list = list;
  }
  
  public boolean visit(SharedCodeSource codeSource, PolicyClassLoader subscriber)
  {
    list.add(codeSource);
    
    return true;
  }
}
