package oracle.classloader;

import java.util.Map;

/**
 * Serves classes already loaded elsewhere from a map of class name to class. The map is read at
 * each search, so classes put in it later are served too. It serves no resources.
 */
public class MappedSearchPolicy extends SearchPolicy
{
  private final Map<String, Class> classes;

  /**
   * Creates a policy serving the classes of the map, which it keeps (no copy).
   */
  public MappedSearchPolicy(Map<String, Class> classes)
  {
    super("MAPPED");
    this.classes = classes;
  }

  /**
   * Returns the class mapped to the name, or <code>null</code>.
   */
  public Class loadClass(String className, PolicyClassLoader loader, SearchMetrics metrics, boolean fromChild)
  {
    // The map is read without a lock, so a map filled while searches run must allow concurrent
    // reads. metrics and fromChild are ignored.
    return classes.get(className);
  }
}
