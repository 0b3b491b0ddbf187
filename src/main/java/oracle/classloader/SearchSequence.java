package oracle.classloader;

import java.net.URL;
import java.util.List;
import java.util.Set;

/**
 * A named, ordered list of search policies: the first step that finds a class or resource ends
 * the search, while resource lists and loader walks take every step in turn.
 */
public class SearchSequence extends SearchPolicy
{
  /**
   * The sequence of loaders that can import shared libraries: loaded classes, parent, imported
   * shared libraries, then local code sources.
   */
  public static final SearchPolicy STANDARD =
    new SearchSequence("STANDARD", new SearchPolicy[] { FIND_LOADED_CLASS, ASK_PARENT, CHECK_SHARED_LIBRARIES,
                                                        FIND_LOCAL });

  private final SearchPolicy[] policies;

  /**
   * Creates a sequence of the given steps, in order; the array is copied.
   */
  public SearchSequence(String name, SearchPolicy[] policies)
  {
    super(name);
    // Copying means a later change to the caller's array cannot reorder a live sequence. insert
    // builds a new sequence instead of changing this one, so a shared sequence such as STANDARD
    // stays fixed.
    this.policies = policies.clone();
  }

  public Class loadClass(String className, PolicyClassLoader loader, SearchMetrics metrics, boolean fromChild)
  {
    // Steps run in array order and the first non-null class wins. Moving a step earlier gives it
    // priority: with STANDARD, the parent is asked before local code sources.
    for (int i = 0; i < policies.length; i++)
    {
      Class result = policies[i].loadClass(className, loader, metrics, fromChild);
      if (result != null)
        return result;
    }
    return null;
  }

  public URL findResource(String resourcePath, PolicyClassLoader loader, SearchMetrics metrics, boolean fromChild)
  {
    for (int i = 0; i < policies.length; i++)
    {
      URL result = policies[i].findResource(resourcePath, loader, metrics, fromChild);
      if (result != null)
        return result;
    }
    return null;
  }

  void findResources(String resourcePath, PolicyClassLoader loader, List result)
  {
    // Every step appends to the same list, so results come grouped by step, in step order.
    for (int i = 0; i < policies.length; i++)
      policies[i].findResources(resourcePath, loader, result);
  }

  boolean visit(ClassLoaderVisitor visitor, PolicyClassLoader loader, boolean nonSharedParents,
                boolean sharedParents, Set visited)
  {
    for (int i = 0; i < policies.length; i++)
    {
      // A false from any step ends the whole walk at once and is passed up, so a visitor can stop
      // early.
      if (!policies[i].visit(visitor, loader, nonSharedParents, sharedParents, visited))
        return false;
    }
    return true;
  }

  /**
   * Returns a copy of this sequence with the policy placed just before <code>relativeTo</code>,
   * or at the end if this sequence does not hold it.
   */
  public SearchPolicy insert(String name, SearchPolicy policy, SearchPolicy relativeTo)
  {
    // The default of policies.length appends the new step at the end. The match is by identity, so
    // an equal but distinct policy is not found.
    int index = policies.length;
    for (int i = 0; i < policies.length; i++)
    {
      if (policies[i] == relativeTo)
      {
        index = i;
        break;
      }
    }
    SearchPolicy[] steps = new SearchPolicy[policies.length + 1];
    System.arraycopy(policies, 0, steps, 0, index);
    steps[index] = policy;
    // Example: steps [A, B, C] with relativeTo B gives index 1 and the result [A, P, B, C].
    System.arraycopy(policies, index, steps, index + 1, policies.length - index);
    return new SearchSequence(getName() + "+" + name, steps);
  }

  /**
   * Returns the name followed by the steps, e.g. "STANDARD (FIND_LOADED_CLASS, ASK_PARENT)".
   */
  public String toString()
  {
    StringBuffer buffer = new StringBuffer(getName());
    for (int i = 0; i < policies.length; i++)
      buffer.append(i == 0 ? " (" : ", ").append(policies[i]);
    return buffer.append(')').toString();
  }
}
