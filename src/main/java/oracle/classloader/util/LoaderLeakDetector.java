/*
 * Tracks class loaders after they are destroyed and reports the ones that the garbage collector
 * has not reclaimed. A single detector, created by activate and dropped by deactivate, listens for
 * loader events and wraps each destroyed loader in a ClosedLoaderReference held in a shared set.
 * Counting first drains references the collector has queued, then drops cleared or enqueued ones,
 * optionally forcing a collection whose goal is an empty set. assertNoLoaderLeaks turns any
 * survivors into a report with creation stacks and an optional heap dump, then throws.
 */
package oracle.classloader.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import oracle.classloader.ClosedLoaderReference;
import oracle.classloader.EventDispatcher;
import oracle.classloader.LoaderLifeCycleListener;
import oracle.classloader.PolicyClassLoader;

/**
 * LoaderLeakDetector
 * <p/>
 * Keeps count of loader leaks and helps with tracing the source of the leak.
 * <p/>
 * To count leaked loaders in a running process, activate leak detector with {@link #activate()}.
 */
@SuppressWarnings({"ALL"})
public class LoaderLeakDetector implements LoaderLifeCycleListener {
    // Computed once at class initialisation, so later changes to the properties have no effect.
    public static boolean LEAK_ASSERTION_ENABLED = isLeakAssertionEnabled();

    // When set, the collection goal logs at INFO instead of FINE.
    private static boolean DEBUG = System.getProperty("memory.leak.debug") != null;

    public enum State {SERVER_STARTED, SERVER_DESTROYED, SERVER_RESTARTED, APPLICATION_STOPPED, APPLICATION_UNDEPLOYED}

    // When true, a leak report is logged and the thread blocks on standard input before the
    // exception is thrown, leaving time to inspect the process.
    private static final boolean WAIT_ON_LEAK = PropertyUtils.getBooleanProperty("wait.on.leak", false);

    private static final String EOL = ClassLoadLogger.EOL;

    private static final String LINE = "====================================================================================" + EOL;

    private static final String WIKI = EOL +
            "For details on loader leaks, please visit:" + EOL + EOL +
            "   http://wiki.example/display/ClassLoader+Leaks" + EOL +
            EOL +
            "Set -Dwait.on.leak when re-running to pause here and attach profiler." + EOL +
            LINE;

    private static final String ASSERTION_NOTICE = "In Oracle test environment, checking for loader leaks (set -Dfail.on.leak=false to disable).";

    // Volatile so every thread sees activate and deactivate; readers copy it to a local so a
    // concurrent deactivate cannot null it between the check and the call.
    private static volatile LoaderLeakDetector detector;

    // An explicit fail.on.leak wins and is true only for "true" in any case, so "TRUE" enables and
    // "yes" disables; without it, setting memory.leak.debug disables the check, otherwise the
    // test-environment check decides.
    private static boolean isLeakAssertionEnabled() {
        String failOnLeak = PropertyUtils.getProperty("fail.on.leak", null);
        if (failOnLeak == null) {
            if (PropertyUtils.getProperty("memory.leak.debug", null) != null) {
                return false;
            }

            return ClassLoadEnvironment.isOracleTestEnvironment();
        } else {
            return "true".equalsIgnoreCase(failOnLeak);
        }
    }

    // Guarded by this detector's monitor; entries are added on loader destruction and pruned
    // whenever leaks are counted.
    private Set<ClosedLoaderReference> closedLoaders;

    private LoaderLeakDetector() {
        this.closedLoaders = new HashSet<ClosedLoaderReference>();
    }

    /**
     * Check for loader leaks, if enabled.
     *
     * @param state server state, ignored unless value is {@link State#SERVER_RESTARTED}.
     */
    public static void assertNoLeaksIfEnabled(State state) {
        // Any state other than SERVER_RESTARTED is ignored even when assertions are enabled.
        if (LEAK_ASSERTION_ENABLED) {
            switch (state) {
            case SERVER_RESTARTED:
                assertNoLoaderLeaks(state);
                break;
            }
        }
    }

    public static void assertNoLoaderLeaks(State state) {
        ClassLoadLogger.log(Level.INFO, ASSERTION_NOTICE);
        // Returns null when the detector is inactive, which is reported the same as no leaks.
        List<ClosedLoaderReference> leaked = getClosedButNotCollected(true);

        if (leaked != null && leaked.size() > 0) {
            StringBuilder msg = new StringBuilder(4096);

            msg.append(EOL).
                    append(LINE).
                    append(EOL).
                    append("ClassLoader leaks detected (").
                    append(state).
                    append("):").
                    append(EOL).
                    append(EOL);

            for (ClosedLoaderReference ref : leaked) {
                msg.append("    ").append(ref).append(". Creation stack:").append(EOL);

                for (StackTraceElement e : ref.getCreationStack()) {
                    msg.append("        ").append(e).append(EOL);
                }
                msg.append(EOL);
            }

            // The dump file is named in the report only when dumpHeap reports success.
            File dumpFile = GarbageCollection.getHeapDumpFile();
            if (GarbageCollection.dumpHeap(dumpFile, true)) {
                msg.append(EOL).
                        append("Memory dump (hprof binary, live objects only): ").append(dumpFile).append(EOL);
            }

            msg.append(WIKI);

            // Logged first because the message would otherwise be unseen while the thread waits.
            if (WAIT_ON_LEAK) {
                ClassLoadLogger.log(Level.INFO, msg.toString());
                waitForEnterKey("continue");
            }
            // Thrown whether or not the wait happened.
            throw new IllegalStateException(msg.toString());
        } else {
            ClassLoadLogger.log(Level.INFO, "No leaked loaders found.");
        }
    }

    // Reads until a newline or end of input (-1), so a closed standard input returns at once
    // instead of blocking.
    public static void waitForEnterKey(String nextAction) {
        ClassLoadLogger.log(Level.INFO, "Press ENTER to " + nextAction + "...");
        try {
            int c = 0;
            // stop at end of line or end of input
            while (c != '\n' && c != -1) {
                c = System.in.read();
            }
            ClassLoadLogger.log(Level.INFO, "Proceeding with " + nextAction + "...");
        }
        catch (IOException ioe) {
            ClassLoadLogger.log(Level.INFO, "Caught " + ioe + " while waiting. Moving on...");
        }
    }

    /**
     * Clear references of collected loaders.
     *
     * @param currentMaintenanceTick current maintenance tick, unused.
     */
    public static void doPeriodicMaintenance(int currentMaintenanceTick) {
        // Counting without forcing a collection prunes references the collector has already
        // handled.
        countLeaks(false);
    }

    public static int countLeaks(boolean forceGC) {
        int result = 0;

        LoaderLeakDetector leakDetector = detector;
        if (leakDetector != null) {
            result = leakDetector.doCountLeaks(forceGC);
        }

        return result;
    }

    // Shared by the counting paths and by the collection goal; an empty set returns 0 without
    // draining the reference queue. Queued references are removed first, then the remaining set is
    // swept for cleared or enqueued ones, and the leftover size is the count.
    private synchronized int countClosedButNotCollected() {
        int result = 0;

        if (closedLoaders != null && !closedLoaders.isEmpty()) {
            ClosedLoaderReference ref;
            while ((ref = ClosedLoaderReference.poll()) != null) {
                closedLoaders.remove(ref); // force remove.
                GarbageCollection.log(goal, "Removed enqueued reference: " + ref);
            }

            Iterator<ClosedLoaderReference> i = closedLoaders.iterator();
            while (i.hasNext()) {
                ref = i.next();

                if (ref.wasCleared()) {
                    i.remove();
                    GarbageCollection.log(goal, "Removed cleared reference: " + ref);
                } else if (ref.isEnqueued()) {
                    i.remove();
                    GarbageCollection.log(goal, "Removed enqueued reference (isEnqueued): " + ref);
                }
            }

            GarbageCollection.log(goal, "Remaining closed loader references: " + closedLoaders.size());

            result = closedLoaders.size();
        }

        return result;
    }

    // The set is copied only if two counting passes and a recount under the lock all still find
    // references; otherwise an empty list is returned.
    private List<ClosedLoaderReference> copyClosedButNotCollected(boolean forceGC) {
        if (doCountLeaks(forceGC) > 0 && doCountLeaks(forceGC) > 0) {
            synchronized (this) {
                if (countClosedButNotCollected() > 0) {
                    return new ArrayList<ClosedLoaderReference>(closedLoaders);
                }
            }
        }
        
        return Collections.emptyList();
    }

    // A collection is forced only when references remain and forceGC is true; for example, 3
    // remaining with 2 reclaimed by the collection returns 1.
    private int doCountLeaks(boolean forceGC) {
        int count = countClosedButNotCollected();
        if (count > 0 && forceGC) {
            forceGC();
            count = countClosedButNotCollected();
        }

        return count;
    }

    public static List<ClosedLoaderReference> getClosedButNotCollected(boolean forceCollection) {
        List<ClosedLoaderReference> result = null;

        LoaderLeakDetector leakDetector = detector;
        if (leakDetector != null) {
            result = leakDetector.copyClosedButNotCollected(forceCollection);
        }

        return result;
    }

    // Returns true only when a new detector was created and registered; a second call while active
    // returns false.
    public static boolean activate() {
        if (detector == null) {
            detector = new LoaderLeakDetector();
            EventDispatcher.addListener(detector);

            GarbageCollection.log(Level.FINE, "Loader leak detection activated.");

            return true;
        }

        return false;
    }

    public static boolean isActive() {
        return detector != null;
    }

    public static boolean deactivate() {
        if (detector != null) {
            EventDispatcher.removeListener(detector);
            detector = null;

            GarbageCollection.log(Level.FINE, "Loader leak detection deactivated.");

            return true;
        }

        return false;
    }

    // Passes the goal so the collection is judged against whether any tracked reference is left.
    public boolean forceGC() {
        return GarbageCollection.forceCollection(goal);
    }

    public void loaderCreated(PolicyClassLoader loader) {
    }

    public void loaderCommitted(PolicyClassLoader loader) {
    }

    public void loaderClosing(PolicyClassLoader loader) {
    }

    // Only destruction is tracked; the other lifecycle callbacks do nothing.
    public synchronized void loaderDestroyed(PolicyClassLoader loader) {
        ClosedLoaderReference ref = new ClosedLoaderReference(loader);
        closedLoaders.add(ref);
    }

    public void loaderCollected(String loaderName, String loaderIdentityHashCode) {
    }

    // Reached once no destroyed loader is still reachable, because it reuses the same pruning
    // count.
    private GarbageCollection.Goal goal = new GarbageCollection.Goal() {
        public boolean reached() {
            return countClosedButNotCollected() == 0;
        }

        public Level getLogLevel() {
            return DEBUG ? Level.INFO : Level.FINE;
        }
    };
}
