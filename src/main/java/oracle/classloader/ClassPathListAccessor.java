package oracle.classloader;

import java.io.File;
import java.util.List;

/**
 * Provides means to iterate over the PolicyClassLoaders nested in a given
 * PolicyClassLoader and to build a list of file paths for corresponding
 * SharedCodeSources; code sources without a file are skipped.
 */
public class ClassPathListAccessor
  extends CodeSourceAccessor
{
  /**
   * Caller-owned list; receives path strings in visit order, and a path seen twice is added twice.
   */
  private List list;

  ClassPathListAccessor(List list, boolean includeManifestSources)
  {
    super(includeManifestSources);

    this.list = list;
  }
  
  public boolean visit(SharedCodeSource codeSource, PolicyClassLoader subscriber)
  {
    File sourceFile = codeSource.getFile();

    if (sourceFile != null)
    {
      // Sources without a file are skipped, so the list can be shorter than the number of code
      // sources visited.
      list.add(sourceFile.getPath());
    }
    
    return true;
  }
}
