package oracle.classloader;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;

/**
 * A growable byte buffer holding the bytes of one resource read from a code-source, together
 * with the certificates that signed them. A buffer can be passed back in for the next read, which
 * reuses its array when it is large enough.
 */
public class RecoverableByteBuffer
{
  /** Capacity used when the size of the resource is not known. */
  private static final int DEFAULT_SIZE = 4096;

  /** The bytes; only the first <code>bytesUsed</code> are valid. */
  private byte[] array;

  /** The number of valid bytes in the array. */
  private int bytesUsed;

  /** The certificates of the last resource read, or <code>null</code>. */
  private Certificate[] certificates;

  /**
   * Creates a buffer for a resource of the given size; a negative (unknown) size gets a default
   * capacity.
   *
   * @param size the expected number of bytes, or -1 if unknown.
   */
  public RecoverableByteBuffer(int size)
  {
    // A size of 0 gives an empty array. An unknown-size read then grows it to DEFAULT_SIZE on its
    // first pass.
    array = new byte[(size >= 0) ? size : DEFAULT_SIZE];
  }

  /**
   * Replaces the contents with the bytes of the stream. With a known size exactly that many bytes
   * are read; with a negative size the stream is read to its end.
   *
   * @param source the code-source the stream comes from (named in errors).
   * @param currentMaintenanceTick the maintenance tick of the source (not used by the read).
   * @param input the stream to read.
   * @param size the number of bytes to read, or -1 if unknown.
   * @throws IOException if the stream fails or ends before <code>size</code> bytes.
   */
  public void read(SharedCodeSource source, int currentMaintenanceTick, InputStream input, int size)
    throws IOException
  {
    // Both are reset first, so no count or certificates from the previous resource outlive a new
    // read, even one that throws.
    bytesUsed = 0;
    certificates = null;

    if (size >= 0)
    {
      // The array only grows, so a smaller resource reuses a longer array. bytesUsed, not the
      // array length, bounds the data.
      if (array.length < size)
        array = new byte[size];

      while (bytesUsed < size)
      {
        // read may return fewer bytes than asked, so the loop goes on until size bytes arrive; -1
        // before that means the stream ended early.
        int count = input.read(array, bytesUsed, size - bytesUsed);
        if (count < 0)
          throw new EOFException("Read " + bytesUsed + " of " + size + " bytes from " + source + ".");
        bytesUsed += count;
      }
    }
    else
    {
      while (true)
      {
        // Growing before each read means every read asks for at least one byte. A zero-length
        // request returns 0 and would never reach the end of the stream.
        if (bytesUsed == array.length)
        {
          // The capacity doubles with a floor of DEFAULT_SIZE, for example 0, 4096, 8192, 16384,
          // so the total copying stays linear in the resource size.
          byte[] larger = new byte[Math.max(DEFAULT_SIZE, array.length * 2)];
          System.arraycopy(array, 0, larger, 0, bytesUsed);
          array = larger;
        }

        int count = input.read(array, bytesUsed, array.length - bytesUsed);
        if (count < 0)
          break;
        bytesUsed += count;
      }
    }
  }

  /**
   * Sets the certificates of the resource last read.
   */
  public void setCertificates(Certificate[] certificates)
  {
    this.certificates = certificates;
  }

  /**
   * Returns the certificates of the resource last read, or <code>null</code> if it was not signed.
   */
  public Certificate[] getCertificates()
  {
    return certificates;
  }

  /**
   * Returns the number of valid bytes at the start of {@link #getArray()}.
   */
  public int getBytesUsed()
  {
    return bytesUsed;
  }

  /**
   * Returns the backing array (not a copy); it may be longer than {@link #getBytesUsed()}.
   */
  public byte[] getArray()
  {
    return array;
  }
}
