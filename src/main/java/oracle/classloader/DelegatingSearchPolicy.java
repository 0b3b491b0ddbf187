/*
 * Forwards class, resource and walk requests to one fixed ClassLoader. Each method does nothing,
 * returning null, adding no entries or returning true, when the delegate is null or is the very
 * loader making the request, so a loader used as its own delegate never calls back into itself.
 */
package oracle.classloader;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import oracle.classloader.util.ClassLoadLogger;

/**
 * Forwards searches to another class loader (a <code>null</code> delegate finds nothing).
 */
public class DelegatingSearchPolicy extends SearchPolicy
{
  private final ClassLoader delegate;

  /**
   * Creates a policy that forwards to the delegate.
   */
  public DelegatingSearchPolicy(String name, ClassLoader delegate)
  {
    super(name);
    this.delegate = delegate;
  }

  /**
   * Returns the class the delegate loads, or <code>null</code>.
   */
  public Class loadClass(String className, PolicyClassLoader loader, SearchMetrics metrics, boolean fromChild)
  {
    // Without the self check, loadClass would call back into the same loader and recurse.
    if (delegate == null || delegate == loader)
      return null;
    try
    {
      return delegate.loadClass(className);
    }
    catch (ClassNotFoundException e)
    {
      // A miss is null, not an exception, so callers can go on to other policies.
      return null;
    }
  }

  /**
   * Returns the resource the delegate finds, or <code>null</code>.
   */
  public URL findResource(String resourcePath, PolicyClassLoader loader, SearchMetrics metrics, boolean fromChild)
  {
    return (delegate == null || delegate == loader) ? null : delegate.getResource(resourcePath);
  }

  void findResources(String resourcePath, PolicyClassLoader loader, List result)
  {
    if (delegate == null || delegate == loader)
      return;
    try
    {
      for (Enumeration e = delegate.getResources(resourcePath); e.hasMoreElements(); )
        result.add(e.nextElement());
    }
    catch (IOException e)
    {
      // URLs added before the failure stay in result; the error is only logged.
      ClassLoadLogger.logException("Could not list " + resourcePath + " in " + delegate, e, false);
    }
  }

  boolean visit(ClassLoaderVisitor visitor, PolicyClassLoader loader, boolean nonSharedParents,
                boolean sharedParents, Set visited)
  {
    // Only a PolicyClassLoader delegate is walked; any other delegate returns true so the caller's
    // walk continues.
    if (delegate instanceof PolicyClassLoader && delegate != loader)
      return ((PolicyClassLoader) delegate).walk(visitor, nonSharedParents, sharedParents, visited);
    return true;
  }
}
