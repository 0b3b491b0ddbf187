package oracle.classloader;

import java.io.File;

/**
 * Provides means to iterate over the PolicyClassLoaders nested in a given
 * PolicyClassLoader and to build a classpath string by adding the file path
 * of each SharedCodeSource associated with the loaders (code sources without
 * a file are skipped).
 */
public class ClassPathAccessor
  extends CodeSourceAccessor
{
  /**
   * Appended to in place; the caller owns the buffer and reads the classpath from it after
   * traversal.
   */
  private StringBuffer buffer;
  /**
   * False until the first file path is written, so the first path gets no separator unless the
   * initial content needs one.
   */
  private boolean      started;
  private final boolean prependInitialSeparator;

  ClassPathAccessor(StringBuffer buffer, boolean includeManifestSources)
  {
    super(includeManifestSources);

    this.buffer = buffer;

    // Is there an initial buffer content and if yes, does it end with a
    // path separator character.
                           
    boolean prependInitialSep = false;
    int length                = buffer.length();
                           
    // An empty buffer needs no leading separator, and content already ending in a separator gets
    // none either, so no empty entry is produced.
    if (length > 0)
    {
      char lastChar = buffer.charAt(length - 1);
                           
      if (lastChar != File.pathSeparatorChar)
      {
        prependInitialSep = true;
      }
    }
    
    this.prependInitialSeparator = prependInitialSep;
  }
  
  public boolean visit(SharedCodeSource codeSource, PolicyClassLoader subscriber)
  {
    File sourceFile = codeSource.getFile();

    if (sourceFile != null)
    {
      // Example: initial "a.jar" gives "a.jar:b.jar:c.jar" on a colon platform; an empty initial
      // buffer gives "b.jar:c.jar".
      if (started || prependInitialSeparator)
      {
        buffer.append(File.pathSeparatorChar);
      }
      
      started = true;
      buffer.append(sourceFile.getPath());
    }
    
    // Always continues, so every code source of every visited loader is considered.
    return true;
  }
}
