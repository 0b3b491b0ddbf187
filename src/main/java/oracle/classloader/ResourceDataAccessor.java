package oracle.classloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A {@link ResourceAccessor} that, once the visit has found the code-source holding the resource,
 * gives access to the resource's data: its bytes, a stream and its code-source URL.
 *
 * @see ClassLoaderQuery#getResource
 */
public class ResourceDataAccessor
  extends ResourceAccessor
{
  /**
   * Package-private, so only this package creates accessors.
   */
  ResourceDataAccessor(String resourcePath, boolean includeManifestSources)
  {
    super(resourcePath, includeManifestSources);
  }

  /**
   * Returns the bytes of the resource, or <code>null</code> if it was not found.
   */
  public byte[] getBytes() throws IOException
  {
    // A null code-source means the visit found no code-source holding the resource.
    SharedCodeSource codeSource = getCodeSource();
    if (codeSource == null)
      return null;

    RecoverableByteBuffer buffer = codeSource.getResourceBytes(getResourcePath(), null);
    if (buffer == null)
      return null;

    // The bytes are copied out and trimmed to bytesUsed, because the buffer's array can be longer
    // than its valid data.
    byte[] bytes = new byte[buffer.getBytesUsed()];
    System.arraycopy(buffer.getArray(), 0, bytes, 0, bytes.length);
    return bytes;
  }

  /**
   * Returns a stream over the resource, or <code>null</code> if it was not found.
   */
  public InputStream getInputStream() throws IOException
  {
    SharedCodeSource codeSource = getCodeSource();
    return (codeSource != null) ? codeSource.getStream(getResourcePath()) : null;
  }

  /**
   * Returns the code-source URL of the resource, or <code>null</code> if it was not found.
   */
  public URL getURL()
  {
    SharedCodeSource codeSource = getCodeSource();
    return (codeSource != null) ? codeSource.createURL(getResourcePath()) : null;
  }
}
