package oracle.classloader.util;

import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Utility class for forcing explicit garbage collection events.
 */
public class GarbageCollection {
	static private final Logger LOG = ClassLoadLogger.getLogger();

	/** Goal of a GC to reach. */
	public static interface Goal {
		boolean reached();

		Level getLogLevel();
	}

	/** The internal pending references field of Reference.class. */
	static private final Field PENDING = getPendingField();

	/** the lock held to access the pending references. */
	static private final Object PENDING_LOCK = getPendingLock();

	private static String HEAP_DUMP_FILE_NAME = "heapdump";

	private static String HEAP_DUMP_FILE_NAME_EXTENSION = ".hprof";

	private static Field getPendingField() {
		Field result = null;
		try {
			result = Reference.class.getDeclaredField("pending");
			result.setAccessible(true);
		} catch (Throwable t) {
			log(Level.WARNING, "Unable to access pending References.");
		}
		return result;
	}

	private static Object getPendingLock() {
		Object result = null;

		try {
			Field field = Reference.class.getDeclaredField("lock");
			field.setAccessible(true);
			result = field.get(null);
		} catch (Throwable t) {
			log(Level.WARNING, "Unable to access pending Reference lock.");
		}
		return result;
	}

	/** Dump the heap contents to a file. */
	public static boolean dumpHeap(File dumpFile, boolean liveObjectsOnly) {
		try {
			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			ObjectName name = new ObjectName("com.sun.management:type=HotSpotDiagnostic");
			// liveObjectsOnly is autoboxed, and the signature passed with it names the primitive
			// boolean.
			Object[] parameters = { dumpFile.getAbsolutePath(), liveObjectsOnly };
			String[] signatures = { "java.lang.String", "boolean" };
			server.invoke(name, "dumpHeap", parameters, signatures);
			return true;
		} catch (Throwable t) {
			log(Level.WARNING, "Unable to dump heap: " + t);
		}
		return false;
	}

	/** Return a unique file name for a dump in a preferred directory. */
	public static File getHeapDumpFile() {
		// The directory is chosen in this order: the T_WORK environment variable, then the
		// directory of the process log file, then the working directory.
		String rootDirPath = System.getenv("T_WORK");

		if (rootDirPath == null) {
			String logFile = System.getProperty("oracle.process.log");

			if (logFile != null) {
				rootDirPath = new File(logFile).getAbsoluteFile().getParent();
			} else {
				rootDirPath = System.getProperty("user.dir");
			}
		}

		final File rootDir = new File(rootDirPath);
		final String baseName = HEAP_DUMP_FILE_NAME;
		final String ext = HEAP_DUMP_FILE_NAME_EXTENSION;
		File result = new File(rootDir, baseName + ext);
		// The number goes up until a name is free, so the sequence runs heapdump.hprof,
		// heapdump1.hprof, heapdump2.hprof and so on. A concurrent caller may still pick the same
		// name.
		for (int index = 1; result.exists(); ++index)
			result = new File(rootDir, baseName + index + ext);
		return result;
	}

	/** Log the given goal with the given message. */
	public static void log(Goal goal, String message) {
		log(goal.getLogLevel(), message);
	}

	/** Log a message if the given log level is enabled. */
	public static void log(Level level, String message) {
		if (LOG.isLoggable(level))
			LOG.log(level, "GC: " + message);
	}

	/** Try forcing the collection up to a given goal. */
	public static synchronized boolean forceCollection(Goal goal) {
		boolean goalReached = goal.reached();

		// The strategies go from cheapest to most disruptive, and each one runs only if the goal
		// is still unmet.
		if (!goalReached) {
			goalReached = systemGC(goal);

			if (!goalReached) {
				goalReached = forceOldGenerationGC(goal);

				if (!goalReached) {
					goalReached = forcePermanentGenerationGC(goal);

					if (!goalReached) {
						sleep(goal, "Waiting for thread completion", 500);
						goalReached = systemGC(goal);
					}
				}
			}
		}

		return goalReached;
	}

	/**
	 * Define copies of a large class until memory runs out, then drop them
	 * so the classes can be collected.
	 */
	private static boolean forcePermanentGenerationGC(Goal goal) {
		boolean goalReached = goal.reached();

		if (!goalReached && BigClassLoader.isValid()) {
			log(goal, "Begin permgen collection");

			List<Class> classCache = new ArrayList<Class>();

			OutOfMemoryError error = null;
			int cacheSize = 0;

			try {
				// classCache is never null inside the loop, so the loop ends only when
				// OutOfMemoryError is thrown. A new loader per copy lets the same class name be
				// defined again.
				while (classCache != null) {
					classCache.add(BigClassLoader.defineClass());

					++cacheSize;
				}
			} catch (OutOfMemoryError e) {
				error = e;
			}

			// Free the cache
			classCache = null;

			// Load the final big class
			try {
				log(goal, "Loading final large class...");
				// Defining one more class after the cache is released pushes class metadata
				// allocation again, so the collector reclaims the dropped loaders.
				BigClassLoader.defineClass();
				log(goal, "Loaded final large class...");
			} catch (OutOfMemoryError e) {
				error = e;
			}

			goalReached = systemGC(goal);

			log(goal, "Got expected " + error + ", count " + cacheSize);

			log(goal, "Finished permgen collection; goalReached=" + goalReached);
		}

		return goalReached;
	}

	/**
	 * Fill up the heap until an outofmemory error occurs, which should trigger
	 * an OldGeneration collection.
	 */
	private static boolean forceOldGenerationGC(Goal goal) {
		boolean goalReached = goal.reached();

		if (!goalReached) {
			log(goal, "Begin oldgen collection");

			OutOfMemoryError error = null;

			Runtime rt = Runtime.getRuntime();

			int allocSize = 0;

			try {
				byte[][] memory = new byte[16 * 1024][];

				while (memory != null) {
					// The first four slots ask for the free, total and maximum heap sizes, then
					// Integer.MAX_VALUE; later slots reuse the last size. The casts to int can
					// wrap, and any result below 1024 is raised to 1024.
					for (int i = 0; i < memory.length; i++) {
						if (i == 0)
							allocSize = (int) rt.freeMemory();
						else if (i == 1)
							allocSize = (int) rt.totalMemory();
						else if (i == 2)
							allocSize = (int) rt.maxMemory();
						else if (i == 3)
							allocSize = Integer.MAX_VALUE;

						if (allocSize < 1024) {
							allocSize = 1024;
						}

						memory[i] = new byte[allocSize];
					}
				}
			} catch (OutOfMemoryError e) {
				error = e;
			}

			// Release the memory gobbler

			byte[][] memory = null;

			goalReached = goal.reached();

			if (!goalReached) {
				// Force a collection

				for (int i = 0; i < 3; i++) {
					goalReached = systemGC(goal);

					if (goalReached)
						break;
				}
			}

			log(goal, "Got expected " + error);

			log(goal, "Finished oldgen collection; goalReached=" + goalReached);
		}

		return goalReached;
	}

	private static boolean systemGC(Goal goal) {
		boolean goalReached = goal.reached();

		if (!goalReached) {
			System.gc();

			sleep(goal, null, 100);

			// Run the finalizers
			System.runFinalization();

			// Call GC again to possibly pick up loaded classes for GC
			System.gc();
			System.gc();

			waitForPendingReferences(goal);

			goalReached = goal.reached();

			log(goal, "Finished system GC calls; goalReached=" + goalReached);
		}

		return goalReached;
	}

	private static void sleep(Goal goal, String message, long millis) {
		if (message != null)
			log(goal, message);

		try {
			// Object.wait requires the caller to hold the class monitor. The callers of this
			// method all run inside the synchronized forceCollection, so the wait also releases
			// that lock while it sleeps.
			GarbageCollection.class.wait(millis);
		} catch (InterruptedException i) {
			log(goal, (message != null ? message : "") + " (sleep interrupted!)");
		}
	}

	/**
	 * Wait for pending References to be enqueued.
	 */
	private static void waitForPendingReferences(Goal goal) {
		if (PENDING != null && PENDING_LOCK != null) {
			// This loops for as long as the internal pending list is non-empty. If reading it
			// fails, the check reports false and the loop ends.
			while (hasPendingReferences(goal)) {
				sleep(goal, "Waiting for pending References to be enqueued", 100);
			}
		}
	}

	private static boolean hasPendingReferences(Goal goal) {
		boolean hasPending = false;
		try {
			// The pending field is read under Reference's own lock, the same one the reference
			// handler holds while it changes the list.
			synchronized (PENDING_LOCK) {
				hasPending = PENDING.get(null) != null;
			}
		} catch (Throwable t) {
			log(goal, "Unable to wait for pending References: " + t);
		}

		return hasPending;
	}

	private static class BigClassLoader extends ClassLoader {
		private static final String BIG_CLASS_NAME = "com.sun.corba.se.impl.logging.ORBUtilSystemException";

		private static byte[] data;

		private static void init() {
			try {
				String resource = BIG_CLASS_NAME.replace('.', '/').concat(".class");
				InputStream in = BigClassLoader.class.getClassLoader().getResourceAsStream(resource);
				data = ArrayUtils.read(in);
			} catch (Throwable t) {
				data = new byte[0];
				ClassLoadLogger.getLogger().log(Level.WARNING, "Caught", t);
			}
		}

		public static boolean isValid() {
			if (data == null)
				init();

			// A failed read leaves an empty array, so init is not retried and permgen collection
			// is skipped.
			return data.length > 0;
		}

		public static Class defineClass() {
			return new BigClassLoader().defineIt();
		}

		private Class defineIt() {
			if (isValid())
				return defineClass(BIG_CLASS_NAME, data, 0, data.length);
			else
				return null;
		}
	}
}
