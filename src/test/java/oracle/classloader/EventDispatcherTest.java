/*
 * Checks that EventDispatcher delivers each event once to a listener added twice, passes the
 * collected loader's name and id through unchanged, and stops delivering to a removed listener
 * while others still receive events. The listeners are removed in a finally block, since the
 * dispatcher is static and outlives this test.
 */
package oracle.classloader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventDispatcherTest
{
  /**
   * Records each event as text in call order, so one list comparison checks both order and count.
   */
  private static class Recorder implements LoaderLifeCycleListener
  {
    final List<String> events = new ArrayList<String>();

    public void loaderCreated(PolicyClassLoader loader) { events.add("created"); }
    public void loaderCommitted(PolicyClassLoader loader) { events.add("committed"); }
    public void loaderClosing(PolicyClassLoader loader) { events.add("closing"); }
    public void loaderDestroyed(PolicyClassLoader loader) { events.add("destroyed"); }
    public void loaderCollected(String name, String id) { events.add("collected " + name + " " + id); }
  }

  @Test
  void deliversToAddedListenerOnceAndNotAfterRemoval()
  {
    Recorder recorder = new Recorder();
    Recorder other = new Recorder();
    EventDispatcher.addListener(recorder);
    // The same listener is added twice, yet each event arrives only once.
    EventDispatcher.addListener(recorder);
    EventDispatcher.addListener(other);
    try
    {
      EventDispatcher.loaderCollected("app", "1f");
      // A null loader is passed on to the listeners, which ignore the argument.
      EventDispatcher.loaderClosing(null);
      assertEquals(List.of("collected app 1f", "closing"), recorder.events);

      EventDispatcher.removeListener(recorder);
      EventDispatcher.loaderDestroyed(null);
      assertEquals(List.of("collected app 1f", "closing"), recorder.events);
      assertEquals(List.of("collected app 1f", "closing", "destroyed"), other.events);
    }
    finally
    {
      // Runs even when an assertion fails; removing recorder a second time is harmless here.
      EventDispatcher.removeListener(recorder);
      EventDispatcher.removeListener(other);
    }
  }
}
