package oracle.classloader;

/**
 * Visitor that looks for an already loaded class among the visited
 * loaders, using {@link SearchPolicy#FIND_LOADED_CLASS}.
 **/ 
public class FindLoadedClass
  implements ClassLoaderVisitor
{
  private String className;
  private Class loadedClass;
  /**
   * False only for the first visited loader; every later one is searched as a child.
   */
  private boolean fromChild;
  
  /**
   * Returns the loaded class (if any). Should be called
   * only after the traversal.
   */
  public Class getLoadedClass()
  {
    return loadedClass;
  }
  
  public FindLoadedClass(String className)
  {
    this.className = className;
  }
  
  /**
   * Uses {@link oracle.classloader.SearchPolicy#FIND_LOADED_CLASS} as
   * the search policy for this class.
   * Stops the traversal once the class is found.
   */
  public boolean visit(PolicyClassLoader loader)
  {
    // SearchMetrics.NULL passes no metrics along for this lookup.
    Class loaded = SearchPolicy.FIND_LOADED_CLASS.loadClass(className, loader,
                          SearchMetrics.NULL, fromChild);

    fromChild = true;
    
    if (loaded != null)
    {
      loadedClass = loaded;
      
      // Stopping keeps the first loader in traversal order that has the class.
      return false;
    }
    
    return true;
  }
}
