package oracle.classloader.util;

import oracle.classloader.SharedCodeSourceSet;

/**
 * Keeps the maintenance tick: a count that a daemon thread advances at a fixed interval, each
 * time letting SharedCodeSourceSet close the code sources that have been idle for too many
 * ticks. Code sources record the tick at which they were last used. The thread starts when the
 * tick is first read. Each tick also lets LoaderLeakDetector drop the loaders collected since.
 */
public class ClassLoadMonitor
{
    /** Milliseconds between two ticks. */
    private static final long TICK_INTERVAL = 60 * 1000L;

    /**
     * Only the monitor thread writes this value, so the non-atomic increment cannot lose a count.
     * Volatile makes each new value visible to readers.
     */
    private static volatile int tick;

    static
    {
        Thread thread = new Thread("ClassLoadMonitor")
        {
            public void run()
            {
                tickForever();
            }
        };
        thread.setDaemon(true);
        // The thread must not keep an application loader alive.
        thread.setContextClassLoader(null);
        thread.start();
    }

    private ClassLoadMonitor()
    {
    }

    /** @return the number of ticks since the monitor started */
    public static int getLastMaintenanceTick()
    {
        return tick;
    }

    private static void tickForever()
    {
        while (true)
        {
            try
            {
                // The thread sleeps first, so the tick stays 0 for the first minute.
                Thread.sleep(TICK_INTERVAL);
            }
            catch (InterruptedException e)
            {
                return;
            }
            tick++;
            // A failing round is logged and ticking goes on. If the code sources throw, though,
            // the leak detector misses that tick.
            try
            {
                SharedCodeSourceSet.doPeriodicMaintenance(tick);
                LoaderLeakDetector.doPeriodicMaintenance(tick);
            }
            catch (RuntimeException e)
            {
                ClassLoadLogger.logException("Code-source maintenance failed.", e, true);
            }
        }
    }
}
