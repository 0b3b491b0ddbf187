package oracle.classloader.util;

import java.io.File;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * Logging support for class loading, with messages localized
 * from the ClassLoadText resource bundle.
 */
public class ClassLoadLogger
{
    /** Platform line separator. */
    public static final String EOL =
        ClassLoadEnvironment.getProperty("line.separator");

    /** Default tracing level. */
    public static final Level DEFAULT_LEVEL = Level.CONFIG;

    /**
     * The bundle is named after the ClassLoadText class.
     */
    private static final String RESOURCE_BUNDLE_NAME = ClassLoadText.class.getName();

    /**
     * volatile makes the double-checked locking in getLogger publish a fully built logger.
     */
    private static volatile Logger logger;
    private static LocalizedText   text;

    /** Replace the log level, returning the old level. */
    public static Level setLogLevel(Level newLevel) {
        // Calls getLogger first so that logger is set before it is used directly on the next line.
        Level orig = getLogger().getLevel();
        logger.setLevel(newLevel);
        String levelKey = ClassLoadEnvironment.getLogLevelKey();
        // Mirrors the new level into the system property so later readers of the property see it.
        System.setProperty(levelKey, newLevel.getName());
        return orig;
    }

    /** Replace the log level, returning the old level. */
    public static Level setLogLevel(String levelName) {
        return setLogLevel(Level.parse(levelName));
    }

    /** 
     * Set or clear the log file name and reset the handlers.
     * Null or empty string clears the log file setting.
     */
    public static void resetHandlers(String filePath) {
        String logFileKey = ClassLoadEnvironment.getLogFileKey();
        if (filePath == null || filePath.length() == 0) {
            System.getProperties().remove(logFileKey);
        } else {
            System.setProperty(logFileKey, filePath);
        }
        resetHandlers();
    }
    
    /** 
     * Remove all handlers, closing any LogStreamHandler being removed,
     * then use the parent handlers and add the log file handler, if any.
     */
    public synchronized static void resetHandlers() {
        Logger log = getLogger();
        Handler[] handlers = log.getHandlers();
        // Handlers are taken as an array copy first, so removing them inside the loop is allowed.
        for (Handler h: handlers) {
            log.removeHandler(h);
            // Only close handlers of our own type
            if (h instanceof LogStreamHandler) {
                // Handlers added from elsewhere are removed but left open for their owners.
                h.close();
            }
        }
        // Parent handlers are used again after a reset, even if createLogger had turned them off.
        log.setUseParentHandlers(true);
        Handler newHandler = getLogFileHandler();
        if (newHandler != null) {
            log.addHandler(newHandler);
        }
    }
    
    /** Return my private logger, creating it on first use. */
    public static Logger getLogger() {
        if (logger == null) {
            synchronized(ClassLoadLogger.class) {
                // double checked locking no problem in Java 5
                if (logger == null) {
                    Thread thread = Thread.currentThread();
                    ClassLoader originalTCL = thread.getContextClassLoader();
                    Logger created;
                    // The logger is built under this class's loader so the resource bundle is
                    // found, then the caller's loader is restored.
                    thread.setContextClassLoader(ClassLoadLogger.class.getClassLoader()); 
                    try {
                        created = createLogger();
                    } finally {
                        thread.setContextClassLoader(originalTCL);
                    }
                    // text is set before logger is published, so a caller outside the lock that
                    // sees the logger also sees the text.
                    text = new LocalizedText(RESOURCE_BUNDLE_NAME,
                                             created.getResourceBundle());
                    logger = created;
                    logger.log(Level.FINE, "Class loading logger created.");
                }
            }
            // Runs on each call that first sees a null logger, not only the one that created it.
            ApplicationLogManager.checkInstalled();
        }
        return logger;
    }

    public static boolean willLog(Level level) {
        return getLogger().isLoggable(level);
    }

    /** Log a nonlocalized message. */
    public static void log(Level level, String message) {
        getLogger().log(level, message);
    }

    /**
     * Log a message localized from the text for the given key
     * in my resource bundle.
     */
    public static void log(Level level, String key, Object sub0) {
        Logger logger = getLogger();
        // Checks the level first so message formatting is skipped when the level is off.
        if(willLog(level)) {
            String msg = text.getText(key, sub0) ;
            logger.log(level, msg);
        }
    }

    public static void log(Level level, String key, Object sub0, Object sub1) {
        Logger logger = getLogger();
        if(willLog(level)) {
            String msg = text.getText(key, sub0, sub1) ;
            logger.log(level, msg);
        }
    }

    public static void log(Level level, String key, Object sub0,
                           Object sub1, Object sub2) {
        Logger logger = getLogger();
        if(willLog(level)) {
            String msg = text.getText(key, sub0, sub1, sub2) ;
            logger.log(level, msg);
        }
    }

    public static void log(Level level, String key, Object sub0,
                           Object sub1, Object sub2, Object sub3) {
        Logger logger = getLogger();
        if(willLog(level)) {
            String msg = text.getText(key, sub0, sub1, sub2, sub3) ;
            logger.log(level, msg);
        }
    }

    public static void log(Level level, String key, Object[] subs) {
        Logger logger = getLogger();
        if(willLog(level)) {
            String msg = text.getText(key, subs) ;
            logger.log(level, msg);
        }
    }

    public static void logException(String message, Throwable error, boolean stackTrace) {
        // The error is mapped before logging so the logged throwable is what AnnotationUtils
        // chooses to show.
        Throwable mapped = AnnotationUtils.mapError(error);
        if (stackTrace) {
            getLogger().log(Level.SEVERE, message, mapped);
        } else {
            getLogger().log(Level.SEVERE, message + " Caught " + mapped.toString());
        }
        
    }

    /** Return the localized text, creating the logger first if needed. */
    public static LocalizedText getText() {
        getLogger(); // initializes text
        return text;
    }

    private static Logger createLogger() {
        String name = ClassLoadEnvironment.getLogName() ;
        Level level = getLogLevel() ;
        Handler handler = getLogFileHandler();

        // This will discover and use parent handlers in the presence of 
        // a logging.properties defining a parent logger with the same
        // name prefix.
        Logger logger = Logger.getLogger(name, RESOURCE_BUNDLE_NAME);
        logger.setLevel(level);

        boolean hasValidParent = false;

        // Only the first name segment is taken as the parent, so "a.b.c" looks up "a".
        int index = name.indexOf('.');
        if (index >= 0) {
            String parentName = name.substring(0, index);

            Logger parent =
                LogManager.getLogManager().getLogger(parentName);
            if (parent != null) {
                hasValidParent = true;
            }
        }
        if (hasValidParent) {
            logger.setUseParentHandlers(true) ;
        } else {
            // With no parent configured, logging would go only to the root logger, so a stream
            // handler is added by default.
            logger.setUseParentHandlers(false) ;
            if (handler == null) {
                handler = new LogStreamHandler();
            }
        }
        if (handler != null) {
            logger.addHandler(handler);
        }
        return logger;
    }

    private static Level getLogLevel() {
        Level result = DEFAULT_LEVEL;
        String levelKey = ClassLoadEnvironment.getLogLevelKey();
        String levelName = ClassLoadEnvironment.getProperty(levelKey);
        if (levelName != null) {
            if (levelName.equalsIgnoreCase("off")) result = Level.OFF;
            else if (levelName.equalsIgnoreCase("severe")) result = Level.SEVERE;
            else if (levelName.equalsIgnoreCase("warning")) result = Level.WARNING;
            else if (levelName.equalsIgnoreCase("info")) result = Level.INFO;
            else if (levelName.equalsIgnoreCase("config")) result = Level.CONFIG;
            else if (levelName.equalsIgnoreCase("fine")) result = Level.FINE;
            else if (levelName.equalsIgnoreCase("finer")) result = Level.FINER;
            else if (levelName.equalsIgnoreCase("finest")) result = Level.FINEST;
            else if (levelName.equalsIgnoreCase("all")) result = Level.ALL;
            else {
                // Printed to stdout because the logger does not exist yet.
                System.out.println("Unknown log level name: " + levelName + ". " +
                                   "Using default.");
            }
        }
        // Writes the resolved level back, so an unknown name is replaced by the default in the
        // property.
        System.setProperty(levelKey, result.toString());
        return result;
    }

    public static void flush() {
        Handler[] handlers = getLogger().getHandlers();
        for (int i = 0; i < handlers.length; i++) {
            handlers[i].flush();
        }
    }
    
    /** 
     * Return the permanent log file handler, or null. 
     * Every LogFileName property value is resolved into an absolute path.
     * Any failure is reported to System.err.
     */
    private static Handler getLogFileHandler() {
        Handler result = null;
        String logFileKey = ClassLoadEnvironment.getLogFileKey();
        String logFilePath = ClassLoadEnvironment.getProperty(logFileKey);
        if (logFilePath != null && logFilePath.length() > 0) {
            File log  = new File(logFilePath);
            if (!log.isAbsolute()) {
                log = log.getAbsoluteFile();
                // The resolved absolute path is stored back into the property.
                System.setProperty(logFileKey, log.getPath());
            }
            try {
                result = new LogStreamHandler(log);
            } catch (Exception e) {
                String msg = "WARNING: Log file not set: " + e.getMessage();
                // On failure the property holds the warning text, so readers of it see why no file
                // is in use.
                System.setProperty(logFileKey, msg);
                System.err.println(msg);
            }
        }
        return result;
    }
}
