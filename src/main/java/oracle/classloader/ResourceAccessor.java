package oracle.classloader;

import java.io.File;
import java.io.IOException;

import oracle.classloader.util.ClassLoadLogger;

/**
 * Provides means to iterate over the PolicyClassLoaders nested in a given
 * PolicyClassLoader and to locate the first {@link SharedCodeSource}
 * containing the requested resource.
 * If the resource is not found, the accessor's code source remains null.
 */
public class ResourceAccessor
  extends CodeSourceAccessor
{
  private final String path;
  /**
   * Same flag the superclass stores; kept here because the superclass field is private and this
   * class overrides visit.
   */
  private final boolean includeManifestSources;
  private SharedCodeSource codeSource;
  
  ResourceAccessor(String resourcePath, boolean includeManifestSources)
  {
    super(includeManifestSources);
    
    this.path = resourcePath;
    this.includeManifestSources = includeManifestSources;
  }
  
  SharedCodeSource getCodeSource()
  {
    return codeSource;
  }
  
  protected void setCodeSource(SharedCodeSource codeSource)
  {
    this.codeSource = codeSource;
  }
  
  public String getResourcePath()
  {
    return path;
  }
  
  /**
   * Returns null when nothing was found or the file cannot be read.
   */
  public File getFile()
  {
    if (codeSource != null)
    {
      try
      {
        return codeSource.getFile(path);
      }
      catch (IOException ioe)
      {
        return null;
      }
    }
    
    return null;
  }
  
  public boolean visit(PolicyClassLoader loader)
  {
    return loader.visitCodeSources(this, includeManifestSources);
  }
  
  public boolean visit(SharedCodeSource codeSource, PolicyClassLoader subscriber)
  {
    try
    {
      // The first code source holding the path wins, and false stops every further traversal.
      if (! codeSource.containsResource(path))
        return true;
      
      setCodeSource(codeSource);
      
      return false;
    }
    catch (IOException e)
    {
      // An unreadable code source is logged and skipped, so the search goes on.
      ClassLoadLogger.logException("Unable to access code-source: " +
          codeSource + ".", e, false);

      return true;
    }
  }
}
