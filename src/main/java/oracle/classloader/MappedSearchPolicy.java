package oracle.classloader;

import java.util.Map;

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
}
