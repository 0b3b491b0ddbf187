package oracle.classloader.util;

import java.util.logging.Level;
import java.util.logging.LogManager;

/**
 * Checks that the application's own LogManager is the one in use. An application names it with
 * the java.util.logging.manager property, but the JDK picks the LogManager on the first use of
 * logging, which the framework makes while it boots, before the application's loaders exist: a
 * class only they can load is then not found and the JDK keeps its default LogManager.
 */
public class ApplicationLogManager
{
    /** The JDK property naming the LogManager class. */
    private static final String MANAGER_PROPERTY = "java.util.logging.manager";

    private static boolean checked;

    private ApplicationLogManager()
    {
    }

    /**
     * Logs a warning, once, when java.util.logging.manager names a class other than that of the
     * LogManager in use.
     */
    public static void checkInstalled()
    {
        // The flag is set under the lock before the check runs, so only the first caller checks.
        // Later callers return at once without waiting for the warning.
        synchronized (ApplicationLogManager.class)
        {
            if (checked)
            {
                return;
            }
            checked = true;
        }
        String name = ClassLoadEnvironment.getProperty(MANAGER_PROPERTY);
        // getLogManager makes the JDK choose its LogManager if logging has not been used yet.
        String installed = LogManager.getLogManager().getClass().getName();
        // With the property unset there is nothing to compare, and no warning is logged.
        if (name != null && !name.equals(installed))
        {
            ClassLoadLogger.log(Level.WARNING, "The log manager " + name + " named by " +
                                MANAGER_PROPERTY + " is not installed; " + installed +
                                " is in use.");
        }
    }
}
