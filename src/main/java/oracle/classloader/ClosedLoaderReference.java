package oracle.classloader;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * A weak reference to a loader that has been closed. All such references share one queue, so
 * {@link #poll()} returns the references whose loaders have since been garbage collected; each
 * collection is reported once through {@link EventDispatcher#loaderCollected}. The
 * loader's name and identity are kept, so the reference still describes its loader afterwards.
 */
public class ClosedLoaderReference extends WeakReference<PolicyClassLoader>
{
  /**
   * One queue shared by every instance, so the static poll sees the references of all closed
   * loaders.
   */
  private static final ReferenceQueue<PolicyClassLoader> queue =
    new ReferenceQueue<PolicyClassLoader>();

  private final String loaderName;
  private final String loaderIdentityHashCode;
  private final StackTraceElement[] creationStack;
  /**
   * Guarded by this object's lock, because poll and wasCleared can both find the same collection;
   * only the first reports it.
   */
  private boolean reported;

  /**
   * Creates a reference to a closed loader and records the current stack.
   */
  public ClosedLoaderReference(PolicyClassLoader loader)
  {
    super(loader, queue);
    // Copied now, because the loader cannot be asked once it has been collected.
    loaderName = loader.getDisplayName();
    loaderIdentityHashCode = loader.getIdentityHashCode();

    // The first frame is this constructor, which says nothing about the caller.
    StackTraceElement[] stack = new Throwable().getStackTrace();
    // Drops only the constructor's own frame, e.g. 5 frames give 4 copied from index 1; Math.max
    // keeps the length at 0 if the stack is empty.
    creationStack = new StackTraceElement[Math.max(0, stack.length - 1)];
    System.arraycopy(stack, stack.length - creationStack.length, creationStack, 0,
                     creationStack.length);
  }

  /**
   * Removes and returns a reference whose loader has been collected, or null if there is none;
   * the collection is reported to the loader listeners.
   */
  public static ClosedLoaderReference poll()
  {
    ClosedLoaderReference ref = (ClosedLoaderReference) queue.poll();
    if (ref != null)
      ref.reportCollected();
    return ref;
  }

  /**
   * Reports the loader collected to the loader listeners, once, when this reference first finds
   * it cleared.
   */
  private synchronized void reportCollected()
  {
    if (!reported)
    {
      reported = true;
      EventDispatcher.loaderCollected(loaderName, loaderIdentityHashCode);
    }
  }

  /**
   * Returns the stack of the thread that created this reference, that is, that closed the loader.
   */
  public StackTraceElement[] getCreationStack()
  {
    return creationStack;
  }

  /**
   * Returns true if the loader has been collected; the first such answer is reported to the
   * loader listeners.
   */
  public boolean wasCleared()
  {
    boolean cleared = get() == null;
    if (cleared)
      reportCollected();
    return cleared;
  }

  /**
   * Names the loader and its identity hash code, and says whether it has been collected.
   */
  public String toString()
  {
    // get() is read on each call, so the text turns from closed to collected once the loader is
    // gone.
    return "ClassLoader " + loaderName + " (ID #" + loaderIdentityHashCode + ")" +
           (get() == null ? " collected" : " closed");
  }
}
