package oracle.classloader;

import java.util.ArrayList;
import java.util.List;

import oracle.classloader.util.VersionNumber;

/**
 * The registry of live loaders: a loader is added when it is created and removed when it is
 * closed. Loaders are found by name and version range.
 */
public class PolicyClassLoaderSet
{
  /**
   * The list keeps creation order, which getAllLoaders returns as is and which find uses to settle
   * ties between equal versions. Every access holds the class lock.
   */
  private static final List<PolicyClassLoader> loaders = new ArrayList<PolicyClassLoader>();

  static synchronized void add(PolicyClassLoader loader)
  {
    loaders.add(loader);
  }

  static synchronized void remove(PolicyClassLoader loader)
  {
    // List.remove takes out only the first equal element, so a loader added twice stays listed
    // once.
    loaders.remove(loader);
  }

  /**
   * Returns the live loaders the filter matches, in creation order (all of them if the filter is
   * <code>null</code>).
   */
  public static synchronized List getAllLoaders(ClassLoaderFilter filter)
  {
    List result = new ArrayList();
    for (PolicyClassLoader loader : loaders)
    {
      if (filter == null || filter.match(loader))
        result.add(loader);
    }
    return result;
  }

  /**
   * Returns the highest version of the named loader within the range, or <code>null</code>. A
   * <code>null</code> bound leaves that end of the range open.
   */
  public static synchronized PolicyClassLoader find(String name, VersionNumber lowestVersion,
                                                    VersionNumber highestVersion)
  {
    PolicyClassLoader result = null;
    for (PolicyClassLoader loader : loaders)
    {
      VersionNumber version = loader.getVersionNumber();
      // A loader replaces the current result only when its version is strictly higher. Example:
      // versions 1.0, 2.0 and 2.0 in creation order give the first 2.0.
      if (loader.getName().equals(name) &&
          (lowestVersion == null || version.compareTo(lowestVersion) >= 0) &&
          (highestVersion == null || version.compareTo(highestVersion) <= 0) &&
          (result == null || version.compareTo(result.getVersionNumber()) > 0))
        result = loader;
    }
    return result;
  }

  /**
   * Returns every live version of the named loader, lowest version first.
   */
  public static synchronized PolicyClassLoader[] findAll(String name)
  {
    List<PolicyClassLoader> result = new ArrayList<PolicyClassLoader>();
    for (PolicyClassLoader loader : loaders)
    {
      if (loader.getName().equals(name))
        result.add(loader);
    }
    // List.sort is stable, so loaders of equal version keep their creation order.
    result.sort((a, b) -> a.getVersionNumber().compareTo(b.getVersionNumber()));
    return result.toArray(new PolicyClassLoader[result.size()]);
  }
}
