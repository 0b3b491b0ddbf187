package oracle.classloader.util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Holds log messages made while locks are held, so that they are written to the class-loading
 * log only by flush(), once the locks are released.
 */
public class LogMessageStore
{
    private List messages = new ArrayList();

    /**
     * Keeps a message for the next flush.
     *
     * @param key the key of the message in ClassLoadText
     * @param args the values of its placeholders
     */
    public synchronized void log(Level level, String key, Object... args)
    {
        // The args array is kept as passed, not copied.
        messages.add(new Object[] { level, key, args });
    }

    /** Writes the kept messages, in the order they came, to ClassLoadLogger and forgets them. */
    public void flush()
    {
        List pending;
        synchronized (this)
        {
            // Returning early here skips the list swap when there is nothing to write.
            if (messages.isEmpty())
            {
                return;
            }
            // The list is swapped under the lock and written outside it. That way ClassLoadLogger
            // is never called with this lock held, and messages logged meanwhile wait for the next
            // flush.
            pending = messages;
            messages = new ArrayList();
        }
        for (int i = 0; i < pending.size(); i++)
        {
            Object[] message = (Object[]) pending.get(i);
            ClassLoadLogger.log((Level) message[0], (String) message[1], (Object[]) message[2]);
        }
    }
}
