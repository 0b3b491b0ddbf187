package oracle.classloader;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Creates the {@link SharedCodeSource} for a location: a {@link SharedJar} for a file and a
 * {@link SharedDirectory} for a directory.
 */
public class SharedCodeSourceFactory
{
  private SharedCodeSourceFactory()
  {
  }

  /**
   * Creates the code-source for the location. The new code-source registers itself with the
   * {@link SharedCodeSourceSet}.
   *
   * @param codeSourceURL the URL identifying the code-source.
   * @param existingCanonicalFile the canonical file at that location, or <code>null</code> if the
   *        location is not a file.
   * @return the new code-source, or <code>null</code> if there is no file or directory there.
   */
  public static SharedCodeSource create(URL codeSourceURL, File existingCanonicalFile)
    throws IOException
  {
    // A location with no file is not an error; the caller gets null.
    if (existingCanonicalFile == null)
      return null;

    // Directories are tested first.
    if (existingCanonicalFile.isDirectory())
      return new SharedDirectory(existingCanonicalFile, codeSourceURL);

    if (existingCanonicalFile.isFile())
      return new SharedJar(existingCanonicalFile, codeSourceURL);

    // Something that is neither a plain file nor a directory, or no longer exists, also gives
    // null.
    return null;
  }
}
