package oracle.classloader;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serves classes already loaded elsewhere from a map of class name to class. The map is read at
 * each search, so classes put in it later are served too. It serves no resources.
 */
public class MappedSearchPolicy extends SearchPolicy
{
  private final Map<String, Class> classes;

  public MappedSearchPolicy(Map<String, Class> classes)
  {
    super("MAPPED");
    this.classes = classes;
  }

  public Class loadClass(String className, PolicyClassLoader loader, SearchMetrics metrics, boolean fromChild)
  {
    return classes.get(className);
  }

  public URL findResource(String resourcePath, PolicyClassLoader loader, SearchMetrics metrics, boolean fromChild)
  {
    return null;
  }

  void findResources(String resourcePath, PolicyClassLoader loader, List result)
  {
  }

  boolean visit(ClassLoaderVisitor visitor, PolicyClassLoader loader, boolean nonSharedParents,
                boolean sharedParents, Set visited)
  {
    return true;
  }
}
