package oracle.classloader;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.classloader.util.ClassLoadLogger;
import oracle.classloader.util.ResourceFilter;

/**
 * Traverses a classloader and all of its imports and collects
 * resources along the way using a {@link ResourceFilter}. Accessing
 * the results can happen after the traversal by using a supplied iterator.
 *
 ***/
public class ResourceCollector
  implements ResourcePathVisitor,
             CodeSourceVisitor,
             ClassLoaderVisitor,
             Iterable<Resource>
{
  /**
   * Grows over repeated traversals until clear is called; entries are not deduplicated.
   */
  private List<Resource> list = new ArrayList<Resource>();
  private ResourceFilter filter;
  private int            minLevel;
  private int            maxLevel;
  
  /**
   * Creates a collector which collects all visited resources.
   */
  public ResourceCollector()
  {
    this(new ResourceFilter()
    {
      public boolean accept(String resourcePath, URL codeSource,
                            ClassLoader loader)
      {
        return true;
      }
    });
  }
  
  /**
   * Creates a collector which simply checks for the supplied suffix against
   * the resource name.
   */
  public ResourceCollector(final String resourceSuffix)
  {
    this(new ResourceFilter()
    {
      public boolean accept(String resourcePath, URL codeSource,
                            ClassLoader loader)
      {
        // A null suffix matches nothing, not everything.
        return resourceSuffix != null && resourcePath.endsWith(resourceSuffix);
      }
    });
  }
  
  /**
   * Creates a collector which uses the supplied resource filter
   * to collect resources in traversal.
   */
  public ResourceCollector(ResourceFilter filter)
  {
    this.filter = filter;
  }
  
  /**
   * Triggers collection from the supplied class loader and its imports,
   * in search order.
   * After the call, accessing the collected resources
   * should happen using {@link #iterator()}.
   */
  public void visitAllLoadersInSearchOrder(PolicyClassLoader initialLoader)
  {
    visitLoaders(initialLoader, ClassLoaderScope.ROOT_LEVEL, Integer.MAX_VALUE);
  }
  
  /**
   * Triggers collection from classloaders whose scope level is at least
   * that of GLOBAL and below that of MAIN.
   */
  public void visitApplicationAndGlobalLoadersInSearchOrder(PolicyClassLoader initialLoader)
  {
    // Upper bound is MAIN's level minus one, so MAIN itself is excluded; example: levels 2 and 5
    // would give the range 2 to 4.
    visitLoaders(initialLoader, ClassLoaderScope.GLOBAL.getLevel(), ClassLoaderScope.MAIN.getLevel()-1);
  }
  
  /**
   * Triggers collection from classloaders whose scope level falls within
   * the supplied scope (inclusive).
   */
  public void visitLoadersInSearchOrder(PolicyClassLoader initialLoader,
                                        ClassLoaderScope minScope,
                                        ClassLoaderScope maxScope)
  {
    visitLoaders(initialLoader, minScope.getLevel(), maxScope.getLevel());
  }
  
  
  // visit loaders starting from minLevel to maxLevel - inclusive
  private void visitLoaders(PolicyClassLoader initialLoader, int minLevel, int maxLevel)
  {
    this.minLevel = minLevel;
    this.maxLevel = maxLevel;
    
    // filter out the loaders that are outside of the level range
            
    initialLoader.visitUsingPolicy(this, true, false);
    
    // Restores the full range so later direct visits are not filtered by a past call.
    this.minLevel = ClassLoaderScope.ROOT_LEVEL;
    this.maxLevel = Integer.MAX_VALUE;
  }
  
  public boolean visit(PolicyClassLoader loader)
  {
    // skip over the loaders at invalid levels
    
    int level = loader.getScope().getLevel();
            
    // Out-of-range loaders are skipped but not pruned; returning true keeps traversal going into
    // their imports.
    if (level < minLevel || level > maxLevel)
      return true;

    return loader.visitCodeSources(this, true); // includeManifestSources
  }
  
  public boolean visit(SharedCodeSource codeSource, PolicyClassLoader subscriber)
  {
    try
    {
      // On IOException the code source is logged and skipped rather than ending the collection.
      return codeSource.visitAllPaths(this, subscriber);
    }
    catch (IOException e)
    {
      ClassLoadLogger.logException("Unable to access code-source: " +
          codeSource + ".", e, false);
      
      return true;
    }
  }
  
  public boolean visit(String resourcePath, SharedCodeSource codeSource,
                       PolicyClassLoader subscriber)
  {
    if (filter.accept(resourcePath, codeSource.getLocation(), subscriber))
    {
      Resource res = new Resource(resourcePath, codeSource, subscriber);
      list.add(res);
    }
    
    // Always continues; the filter affects only what is kept, not how far the walk goes.
    return true;
  }
  
  /**
   * Removes all collected resources.
   */
  public void clear()
  {
    list.clear();
  }
  
  /**
   * Returns the list of collected resources.
   * Prefer <tt>iterator</tt> over this method.
   */
  public List<Resource> getList()
  {
    // The live internal list; changes made by the caller affect the collector.
    return list;
  }
  
  /**
   * Returns an iterator over the collected resources.
   */
  public Iterator<Resource> iterator()
  {
    return list.iterator();
  }
}
