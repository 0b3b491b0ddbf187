package oracle.classloader;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects every visited classloader.
 *
 **/ 
public class FindVisitedLoaders
  implements ClassLoaderVisitor
{
  /**
   * Keeps visit order; a loader visited twice appears twice.
   */
  private List visited;
  
  /**
   * Creates a new instance of this visitor.
   */
  public FindVisitedLoaders()
  {
    visited = new ArrayList();
  }

  /**
   * Returns the list of classloaders visited during traversal.
   */
  public List getVisitedLoaders()
  {
    return visited;
  }

  /**
   * Adds the classloader to the visited list and returns
   * true (so that traversal will continue).
   */
  public boolean visit(PolicyClassLoader loader)
  {
    visited.add(loader);

    // Never stops, so the list holds every loader the traversal reaches.
    return true;   // continue visiting
  }
}
