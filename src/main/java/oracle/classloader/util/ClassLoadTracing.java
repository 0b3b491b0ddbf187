package oracle.classloader.util;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import oracle.classloader.ClassLoaderQuery;
import oracle.classloader.ClassSearchListener;
import oracle.classloader.CodeSourceListener;
import oracle.classloader.ConfigurationOrigin;
import oracle.classloader.EventDispatcher;
import oracle.classloader.ExtensionDeclaration;
import oracle.classloader.ExtensionDependencyQuery;
import oracle.classloader.LoaderLifeCycleListener;
import oracle.classloader.PolicyClassLoader;
import oracle.classloader.ResourceSearchListener;
import oracle.classloader.SearchPolicy;
import oracle.classloader.SharedCodeSource;

/**
 * Class loading trace facility. Traces are logged using the functionality
 * provided by the ClassLoadLogger class.
 *
 * Tracing is enabled either from the trace options configured in
 * ClassLoadEnvironment (see <code>init</code>) or programmatically by using
 * <code>ClassLoadTracing.activate</code> and <code>ClassLoadTracing.deactivate</code>.
 *
 * Trace options are separated by '+' and may be any of these values:
 <OL>
 <li>ALL or TRUE: all traces.
 <li>THREAD: Print the current thread.
 <li>STACK: Print the current execution stack trace.
 <li>XSTACK: Print the current extended execution stack trace.
 <li>TCL, XTCL: Print the thread context class loader.
 <li>UNTRUSTED or INTERNAL: Trace classes and resources not found by
 application loaders but found by the trusted search.
 <li>NONE or DEFAULT: Reset the log level to the default level.
 <li>HELP or ?: Print the usage text.
 <li>Filters starting with <i>class</i>, <i>resource</i>, <i>loader</i> or
 <i>code-source</i>: Enable selective trace generation by event class and name.
 </OL>
 *
 * @see ClassLoadLogger
 * @see ClassLoadEnvironment
 */
public class ClassLoadTracing {
    /** Start time reference used to compute the up time */
    public static final long BOOT_START_TIME = ClassLoadEnvironment.START_TIME;
    
    private static LoaderLifeCycleListener loaderLifecycleTracing;
    private static ClassSearchListener classSearchTracing;
    private static ResourceSearchListener resourceSearchTracing;
    private static CodeSourceListener codeSourceLifecycleTracing;
    private static boolean annotate;
    private static boolean addThreadID;
    private static boolean addStack;
    private static boolean addExtendedStack;
    private static boolean addTCL;
    private static boolean addXTCL;

    private static Logger logger;
    private static Level TRACE_LEVEL;
    
    static {
        logger = ClassLoadLogger.getLogger();
        TRACE_LEVEL = ClassLoadEnvironment.getTraceLogLevel();
    }


    /**
     * Enables tracing with the configured options.
     */
    public static boolean init() {
        ClassLoadLogger.getLogger();
        String options = ClassLoadEnvironment.getTraceOptions();
        return activate(options);
    }


    /**
     * Activates/deactivates tracing when the trace property is set/unset.
     *
     * @param traceOptions Set of options to trace selected information
     * If <CODE>null</CODE>, tracing is deactivated.
     *
     * @return <CODE>true</CODE> if the property value is accepted. False
     * if tracing was not started due to invalid tracing options were provided.
     */
    public static synchronized boolean activate(String traceOptions) {
        Filter classes = null;
        Filter resources = null;
        Filter extensions = null;
        Filter loaders = null;
        // Each call starts from a clean state: previous listeners are removed and annotation flags
        // are cleared before the new options are parsed. Later tokens can override earlier ones,
        // such as "stack" versus "xstack".
        deactivate();
        if (traceOptions != null) {
            StringTokenizer st = new StringTokenizer(traceOptions, "+");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                // Help ends parsing early and returns false, so none of the listeners gathered so
                // far are registered.
                if (token.equals("?") || token.equalsIgnoreCase("help")) {
                    help();
                    return false;
                } else if (token.equalsIgnoreCase("all") ||
                           token.equalsIgnoreCase("true")) {
                    // "all" resets every filter to ALL. Tokens that come after it are ORed onto
                    // ALL, and OR() drops ALL, so those later tokens narrow the filter again.
                    logger.setLevel(Level.ALL);
                    classes = Filter.ALL;
                    resources = Filter.ALL;
                    extensions = Filter.ALL;
                    loaders = Filter.ALL;
                } else if (token.equalsIgnoreCase("thread")) {
                    annotate = true;
                    addThreadID = true;
                } else if (token.equalsIgnoreCase("stack")) {
                    annotate = true;
                    addStack = true;
                    addExtendedStack = false;
                } else if (token.equalsIgnoreCase("xstack")) {
                    annotate = true;
                    addStack = false;
                    addExtendedStack = true;
                } else if (token.equalsIgnoreCase("tcl")) {
                    annotate = true;
                    addTCL = true;
                    addXTCL = false;
                } else if (token.equalsIgnoreCase("xtcl")) {
                    annotate = true;
                    addTCL = false;
                    addXTCL = true;
                } else if (token.equalsIgnoreCase("untrusted") ||
                           token.equalsIgnoreCase("internal")) {
                    // Adds the untrusted selectors to both the class and resource filters. Neither
                    // listener reports these events unless such a selector is present.
                    classes = Filter.getFilter("class-not-found-untrusted", classes);
                    resources = Filter.getFilter("resource-not-found-untrusted", resources);
                } else if (token.startsWith("class")) {
                    classes = Filter.getFilter(token, classes);
                } else if (token.startsWith("resource")) {
                    resources = Filter.getFilter(token, resources);
                } else if (token.startsWith("loader")) {
                    loaders = Filter.getFilter(token, loaders);
                } else if (token.startsWith("code-source")) {
                    // A "code-source" token containing a "loader." name yields a null filter
                    // string, and getFilter() then keeps the existing filter unchanged.
                    extensions = Filter.getFilter(getCodeSourceFilter(token), extensions);
                } else if (token.equals("none") || token.equals("default")) {
                    logger.setLevel(ClassLoadLogger.DEFAULT_LEVEL);
                } else {
                    String traceKey = ClassLoadEnvironment.getTraceKey();
                    // The trace property is replaced with the error text for an unknown option. No
                    // listeners are registered in this case.
                    System.setProperty(traceKey, "Unsupported option: " + token);
                    String[] args = { traceKey, token };
                    logger.logp(Level.WARNING, null, null, "unsupported.option", args);
                    return false;
                }
            }

            if (loaders != null) {
                loaderLifecycleTracing = createLoaderListener(loaders);
                EventDispatcher.addListener(loaderLifecycleTracing);
            }

            if (classes != null) {
                classSearchTracing = createClassListener(classes);
                EventDispatcher.addListener(classSearchTracing);
            }

            if (resources != null) {
                resourceSearchTracing = createResourceListener(resources);
                EventDispatcher.addListener(resourceSearchTracing);
            }

            if (extensions != null) {
                codeSourceLifecycleTracing = createCodeSourceListener(extensions);
                EventDispatcher.addListener(codeSourceLifecycleTracing);
            }
        }
        // Leave property set/unset as specified
        String traceKey = ClassLoadEnvironment.getTraceKey();
        if (traceOptions == null) {
            // Keeps the system property in step with the active options, so a null argument
            // removes it and any other value stores it verbatim.
            System.getProperties().remove(traceKey);
        } else {
            System.setProperty(traceKey, traceOptions);
        }
        return true;
    }

    
    private static void help() {
        String[] args = new String[] {
            ClassLoadEnvironment.getTraceKey(),
            ClassLoadEnvironment.getLogLevelKey(),
            ClassLoadEnvironment.getLogFileKey(),
            ClassLoadEnvironment.getTransferQueryKey(),
            ClassLoadEnvironment.getStartQueryKey()
        };
        LocalizedText text = ClassLoadLogger.getText();
        StringBuilder buf = new StringBuilder(8192);
        buf.append(ClassLoadLogger.EOL);
        buf.append(text.getText("log.usage.0", args));
        buf.append(ClassLoadLogger.EOL);
        buf.append(text.getText("log.usage.1", args));
        buf.append(ClassLoadLogger.EOL);
        buf.append(text.getText("log.usage.2", args));
        // Forces INFO so the usage text is printed even when the configured level would suppress
        // it.
        logger.setLevel(Level.INFO);
        logger.log(Level.INFO, buf.toString());
    }


    /**
     * Deactivates tracing.
     */
    public static synchronized void deactivate() {
        // Listeners are removed but their fields are not cleared. A second deactivate() call
        // removes the same listener objects again.
        System.getProperties().remove(ClassLoadEnvironment.getTraceKey());

        if (loaderLifecycleTracing != null) 
            EventDispatcher.removeListener(loaderLifecycleTracing);
        
        if (classSearchTracing != null) 
            EventDispatcher.removeListener(classSearchTracing);
        
        if (resourceSearchTracing != null) 
            EventDispatcher.removeListener(resourceSearchTracing);
        
        if (codeSourceLifecycleTracing != null) 
            EventDispatcher.removeListener(codeSourceLifecycleTracing);

        annotate = false;
        addThreadID = false;
        addStack = false;
        addExtendedStack = false;
        addTCL = false;
        addXTCL = false;
    }
    

    /** Creates a new listener for the implementation of
     * {@link oracle.classloader.LoaderLifeCycleListener} interface.
     */
    public static LoaderLifeCycleListener createLoaderListener(Filter filter) {
        return new LoaderListener(filter);
    }
    

    /** Creates a new listener for the implementation of
     * {@link oracle.classloader.ClassSearchListener} interface.
     */
    public static ClassSearchListener createClassListener(Filter filter) {
        return new ClassListener(filter);
    }


    /** Creates a new listener for the implementation of
     * {@link oracle.classloader.ResourceSearchListener} interface.
     */
    public static ResourceSearchListener createResourceListener(Filter filter) {
        return new ResourceListener(filter);
    }


    /** Creates a new listener for the implementation of
     * {@link oracle.classloader.CodeSourceListener} interface.
     */
    public static CodeSourceListener createCodeSourceListener(Filter filter) {
        return new SourceListener(filter);
    }


    /**
     * Sets the logger used for tracing.
     */
    static void setLogger(Logger logger) {
        ClassLoadTracing.logger = logger;
    }

    
    /** Returns the time elapsed since class loader classes were loaded. */
    public static long getUpTime() {
        return System.currentTimeMillis() - BOOT_START_TIME;
    }

    
    private static String getCodeSourceFilter(String token) {
        if (token.matches("[^:~]*[:~]loader\\..*")) {
            logger.logp(Level.WARNING, null, null, "code.source.filter", token);
            return null;
        } else {
            return token;
        }
    }
    

    /**
     * Uses the loader's display name and identity hash code, so several loaders with the same name
     * can be told apart in the trace.
     */
    private static void trace(String event, PolicyClassLoader loader) {
        trace(event,
              loader.getDisplayName(),
              loader.getIdentityHashCode());
    }


    private static void trace(String event, String loaderName, String loaderIdentityHashCode) {
        trace("ClassLoader " + event + ": " +
              loaderName + " (ID #" + loaderIdentityHashCode + ")");
    }
    

    /**
     * Logs a new trace. 'at' trace elements are prefixed by 4 space
     * characters.
     */
    private static void trace(String message) {
        // Without annotations the message is logged as-is. With them, the prefixes come first in a
        // fixed order: thread, then TCL or XTCL, then the message, then any stack.
        if (annotate) {
            StringBuffer buffer = new StringBuffer(8192);
            if (addThreadID) {
                buffer.append(Thread.currentThread());
                buffer.append(' ');
            }
            if (addTCL) {
                buffer.append("TCL=");
                ClassLoader tcl = Thread.currentThread().getContextClassLoader();
                buffer.append(ClassLoaderQuery.getDisplayNameFor(tcl, true));
                buffer.append(' ');
            }
            if (addXTCL) {
                buffer.append("TCL=");
                ClassLoader tcl = Thread.currentThread().getContextClassLoader();
                // The full toString() of a PolicyClassLoader can span multiple lines, so a line
                // break is added before the message. Other loaders get only a display name
                // followed by a space.
                if (tcl instanceof PolicyClassLoader) {
                    buffer.append(tcl.toString());
                    buffer.append(ClassLoadLogger.EOL);
                } else {
                    buffer.append(ClassLoaderQuery.getDisplayNameFor(tcl, true));
                    buffer.append(' ');
                }
            }
            buffer.append(message);

            if (addStack) {
                StackTraceElement[] stack = new Error().getStackTrace();
                buffer.append(ClassLoadLogger.EOL);
                // Starts at index 4 so the frames of the tracing machinery itself are left out of
                // the printed stack. Adding or removing a trace() overload layer in the call path
                // shifts which frames are dropped.
                for (int i = 4; i < stack.length; i++) {
                    buffer.append("    at ");
                    buffer.append(stack[i].toString());
                    buffer.append(ClassLoadLogger.EOL);
                }
            } else if (addExtendedStack) {
                // The depth 4 matches the frame skip used for the plain stack above, so both stack
                // styles start at the same caller frame.
                ExecutionStack stack = new ExecutionStack(4);
                buffer.append(ClassLoadLogger.EOL);
                stack.appendStackTrace(buffer);
            }
            logger.log(TRACE_LEVEL, buffer.toString());
        } else {
            logger.log(TRACE_LEVEL, message);
        }
    }
    

    /**************************************************************************
     * Filter class hierarchy
     *************************************************************************/
    
    /**
     * Trace filter class. Filter strings are composed of event
     * selectors and patterns. Event selectors are used to
     * select the class loader events that will generate
     * corresponding trace messages:
     <OL>
     <li>Class selectors:
     <UL>
     <LI>CLASS. Generate traces for all class events.
     <LI>CLASS-FOUND-TRUSTED, CLASS-NOT-FOUND-UNTRUSTED
     <LI>CLASS-DEFINE, CLASS-FOUND, CLASS-NOT-FOUND, CLASS-ERROR
     </UL>
     <li>Resource selectors:
     <UL>
     <LI>RESOURCE. Generate traces for all resource search events.
     <LI>RESOURCE-FOUND, RESOURCES-FOUND, RESOURCE-NOT-FOUND
     <LI>RESOURCE-FOUND-TRUSTED, RESOURCES-FOUND-TRUSTED
     <LI>RESOURCE-NOT-FOUND-UNTRUSTED
     </UL>
     <li>Code-Source selectors:
     <UL>
     <LI>CODE-SOURCE. Generate traces for all code source events.
     <LI>CODE-SOURCE-CREATED, CODE-SOURCE-DESTROYED
     <LI>CODE-SOURCE-DEPENDENCY-SATISFIED
     <LI>CODE-SOURCE-DEPENDENCY-NOT-SATISFIED
     <LI>CODE-SOURCE-STATE-CHANGED
     <LI>CODE-SOURCE-MANIFEST-PROCESSED (Also triggered when the code source
     has no associated manifest)
     </UL>
     <li>Class loader selectors:
     <UL>
     <LI>LOADER. Generate traces for all class loader events.
     <LI>LOADER-CREATED, LOADER-COMMITTED, LOADER-CLOSED, LOADER-DESTROYED,
     LOADER-COLLECTED.
     </UL>
     </OL>
     * <p>
     * Event selectors are followed by ':' to indicate optional
     * filter information, or by '~' to indicate a regular expression
     * pattern. This information is used to further
     * filter events by name (identity) or class loader.
     * <p>
     * Loader selectors are used to trace events generated by
     * the specified class loader. If no loader selector is
     * provided, class loader events are traced for all class
     * loaders.
     * <p>
     * Name selectors are used to trace events involving the
     * specified class, resource or code source name.
     * If no name selector is provided, class and resource
     * events are traced for all class and resources, respectively.
     * <p>
     * For illustrative purposes, we will use name <i>name</i>
     * to refer to a valid class, resource or code source name
     * and name <i>loader</i> to refer to a class loader name.
     * Here are some example filters:
     <OL>
     <li><b>loader:loader.loader</b> Selects all events for class loader <I>loader</I>.
     <li><b>class:name</b> Selects all events for class <I>name</I>.
     <li><b>class:name*</b> Selects all class events for classes
     with a name starting with <I>name</I>.
     <li><b>class+resource</b> Selects all resource events and all class events.
     </OL>
     * <p>
     * Filters can be accepted in several formats:
     <OL>
     <li>"filter:" (Empty parameter). If no argument is specified,
     create a filter that matches all selected events.
     <li>"filter:equals". If argument does not contain any special
     character, create a filter that matches names or loaders equal
     to the specified value.
     <li>"filter:startsWith*". If argument ends with the '*' character,
     create a filter that matches names or loaders that start with
     the specified value.
     <li>"filter:*endsWith". If argument starts with the '*' character,
     create a filter that matches names or loaders that end with the
     specified value.
     </OL>
     */
    public abstract static class Filter {
        private static final int CLASS_DEFINE                             = 0x0001;
        private static final int CLASS_FOUND                              = 0x0002;
        private static final int CLASS_FOUND_TRUSTED                      = 0x0004;
        private static final int CLASS_NOT_FOUND                          = 0x0008;
        private static final int CLASS_NOT_FOUND_UNTRUSTED                = 0x0010;
        private static final int CLASS_ERROR                              = 0x0020;
        private static final int LOADER_CREATED                           = 0x0040;
        private static final int LOADER_COMMITTED                         = 0x0080;
        private static final int LOADER_CLOSING                           = 0x0100;
        private static final int LOADER_DESTROYED                         = 0x0200;
        private static final int LOADER_COLLECTED                         = 0x0400;
        private static final int RESOURCE_FOUND                           = 0x0800;
        private static final int RESOURCE_FOUND_TRUSTED                   = 0x1000;
        private static final int RESOURCES_FOUND                          = 0x2000;
        private static final int RESOURCES_FOUND_TRUSTED                  = 0x4000;
        private static final int RESOURCE_NOT_FOUND                       = 0x8000;
        private static final int RESOURCE_NOT_FOUND_UNTRUSTED             = 0x10000;
        private static final int CODE_SOURCE_CREATED                      = 0x20000;
        private static final int CODE_SOURCE_DESTROYED                    = 0x40000;
        private static final int CODE_SOURCE_DEPENDENCY_SATISFIED         = 0x80000;
        private static final int CODE_SOURCE_DEPENDENCY_NOT_SATISFIED     = 0x100000;
        private static final int CODE_SOURCE_MANIFEST_PROCESSED           = 0x200000;
        private static final int CODE_SOURCE_STATE_CHANGED                = 0x400000;

        /**
         * Selector mask with the low 28 bits set, which covers every event bit defined above (the
         * highest is 0x400000). Because the generic "class", "resource", "code-source" and
         * "loader" keys all map to this value, a bare "class" filter also matches loader, resource
         * and code-source event IDs if it is handed one.
         */
        private static final int ANY_EVENT = 0xffffffff >>> 4;

        /*
         * Event name key mapping.
         */
        private static final Map KEYS = createKeyMap();

        private static Map createKeyMap() {
            Map map = new HashMap();

            map.put("class",                            new Integer(ANY_EVENT));
            map.put("class-define",                     new Integer(CLASS_DEFINE));
            map.put("class-defined",                    new Integer(CLASS_DEFINE));
            // "class-found" also selects the trusted variant, and "resource-found" does the same.
            // The "-trusted" keys select only the trusted events.
            map.put("class-found",                      new Integer(CLASS_FOUND | CLASS_FOUND_TRUSTED));
            map.put("class-found-trusted",              new Integer(CLASS_FOUND_TRUSTED));
            map.put("class-not-found",                  new Integer(CLASS_NOT_FOUND));
            map.put("class-not-found-untrusted",        new Integer(CLASS_NOT_FOUND_UNTRUSTED));
            map.put("class-error",                      new Integer(CLASS_ERROR));

            map.put("resource",                         new Integer(ANY_EVENT));
            map.put("resource-found",                   new Integer(RESOURCE_FOUND | RESOURCE_FOUND_TRUSTED));
            map.put("resource-found-trusted",           new Integer(RESOURCE_FOUND_TRUSTED));
            map.put("resources-found",                  new Integer(RESOURCES_FOUND));
            map.put("resources-found-trusted",          new Integer(RESOURCES_FOUND_TRUSTED));
            map.put("resource-not-found",               new Integer(RESOURCE_NOT_FOUND));
            map.put("resource-not-found-untrusted",     new Integer(RESOURCE_NOT_FOUND_UNTRUSTED));

            map.put("code-source",                      new Integer(ANY_EVENT));
            map.put("code-source-create",               new Integer(CODE_SOURCE_CREATED));
            map.put("code-source-created",              new Integer(CODE_SOURCE_CREATED));

            map.put("code-source-dependency",           new Integer(CODE_SOURCE_DEPENDENCY_SATISFIED | CODE_SOURCE_DEPENDENCY_NOT_SATISFIED));
            map.put("code-source-dependency-satisfied",     new Integer(CODE_SOURCE_DEPENDENCY_SATISFIED));
            map.put("code-source-dependency-not-satisfied", new Integer(CODE_SOURCE_DEPENDENCY_NOT_SATISFIED));

            map.put("code-source-manifest",             new Integer(CODE_SOURCE_MANIFEST_PROCESSED));
            map.put("code-source-manifest-processed",   new Integer(CODE_SOURCE_MANIFEST_PROCESSED));

            map.put("code-source-state",                new Integer(CODE_SOURCE_STATE_CHANGED));
            map.put("code-source-state-changed",        new Integer(CODE_SOURCE_STATE_CHANGED));

            map.put("code-source-destroy",              new Integer(CODE_SOURCE_DESTROYED));
            map.put("code-source-destroyed",            new Integer(CODE_SOURCE_DESTROYED));

            map.put("loader",                           new Integer(ANY_EVENT));
            map.put("loader-create",                    new Integer(LOADER_CREATED));
            map.put("loader-created",                   new Integer(LOADER_CREATED));
            map.put("loader-commit",                    new Integer(LOADER_COMMITTED));
            map.put("loader-committed",                 new Integer(LOADER_COMMITTED));
            map.put("loader-close",                     new Integer(LOADER_CLOSING));
            map.put("loader-closed",                    new Integer(LOADER_CLOSING));
            map.put("loader-destroy",                   new Integer(LOADER_DESTROYED));
            map.put("loader-destroyed",                 new Integer(LOADER_DESTROYED));
            map.put("loader-collect",                   new Integer(LOADER_COLLECTED));
            map.put("loader-finalize",                  new Integer(LOADER_COLLECTED));
            map.put("loader-collected",                 new Integer(LOADER_COLLECTED));
            map.put("loader-finalized",                 new Integer(LOADER_COLLECTED));

            return map;
        }


        /**
         * Creates a new filter object.
         *
         * @param token String that defines a trace filter. If the string
         * cannot be interpreted as a valid filter, return the specified
         * filter.
         *
         * @param existingFilter Previously created or null filter to be composed
         * with the new filter using the operator OR. Returned if the token
         * argument is null or not valid.
         *
         * @return Filter object that matches all events and names that
         * match this filter or the existing filter.
         */
        public static Filter getFilter(String token, Filter existingFilter) {
            Filter result = existingFilter;
            if (token != null) {
                String key = token;
                String filterStr = null;
                boolean pattern = false;

                int eventSelector = ANY_EVENT;
                // A ':' takes priority over '~'. "class~a:b" is split at the ':', so the key
                // becomes "class~a" and the name part is not treated as a pattern.
                int index = token.indexOf(':');
                if (index < 0) {
                    index = token.indexOf('~');
                    pattern = (index >= 0);
                }
                // Only index > 0 splits the token. A token that starts with ':' or '~' keeps the
                // whole token as its key, which then fails the KEYS lookup.
                if (index > 0) {
                    key = token.substring(0, index);
                    filterStr = token.substring(index + 1);
                }
                // Lookup is case-sensitive. Keys are lower case, so an upper-case selector such as
                // "CLASS-FOUND" is logged as unknown.
                Integer selector = (Integer) KEYS.get(key);
                // An unknown key is logged but not rejected. The existing filter is returned
                // unchanged, and activate() still reports success.
                if (selector == null) {
                    logger.severe("Unknown value for " +
                                  ClassLoadEnvironment.getTraceKey() + ": " + key);
                } else {
                    eventSelector = selector.intValue();
                    result = OR(existingFilter, filterStr, eventSelector, pattern);
                }
            }
            return result;
        }


        /**
         * Test the specified event, name and/or class loader
         * against this filter.
         *
         * @param eventID Class loader event identifier.
         *
         * @return <CODE>true</CODE> if the arguments match this filter.
         */
        public abstract boolean matches(int eventID, String name, PolicyClassLoader loader);


        /** A null filter that matches any event and class loader name. */
        public static final Filter ALL = new Filter() {
                public boolean matches(int eventID, String name, PolicyClassLoader loader) {
                    return true;
                }
            };
        

        /**
         * Trivial event based filter implementation.
         */
        public static class EventFilter extends Filter {
            private int eventSelector;

            /** Trivial filter constructor */
            public EventFilter(int eventSelector) {
                this.eventSelector = eventSelector;
            }

            /** @return true if the event generation matches filter configuration. */
            public boolean matches(int event, String name, PolicyClassLoader loader) {
                return ((event & eventSelector) != 0);
            }

            protected boolean eventMatches(int eventID) {
                return ((eventID & eventSelector) != 0);
            }
        }


        /**
         * Name based filter implementation.
         */
        public static abstract class StringFilter extends EventFilter {
            protected String filter;

            /** Maintains information common to all filters */
            protected StringFilter(String filter, int eventSelector) {
                super(eventSelector);
                this.filter = filter;
            }
        }
        

        /**
         * Pattern based filter implementation.
         */
        public static abstract class PatternFilter extends EventFilter {
            protected Pattern filter;

            /**
             * Pattern-based filter based on the Pattern matching
             * facilities offered by the running JDK.
             *
             * @param pattern String previously accepted by Pattern.compile()
             *
             * @see java.util.regex.Pattern
             */
            protected PatternFilter(String pattern, int eventSelector) {
                super(eventSelector);
                this.filter = Pattern.compile(pattern);
            }
        }
        

        /**
         * Binary filter implementation.
         * <p>
         * Provides convenient storage for the left and right objects.
         */
        public static abstract class BinaryFilter extends Filter {
            protected Filter left;
            protected Filter right;

            /** Maintains information common to binary filters. */
            protected BinaryFilter(Filter left, Filter right) {
                this.left = left;
                this.right = right;
            }
        }
        

        /**
         * Filter that selects all names that match the filter string.
         */
        public static class NameEquals extends StringFilter {
            public NameEquals(String filter, int eventSelector) {
                super(filter, eventSelector);
            }
            public boolean matches(int eventID, String name, PolicyClassLoader loader) {
                // name must not be null here. Loader events call this with the loader's unique
                // name, and collected events call it with the name given to the listener.
                return (eventMatches(eventID) && name.equals(filter));
            }
        }
        

        /**
         * Filter that selects all names that start with the filter string.
         */
        public static class NameStartsWith extends StringFilter {
            public NameStartsWith(String filter, int eventSelector) {
                super(filter, eventSelector);
            }
            public boolean matches(int eventID, String name, PolicyClassLoader loader) {
                return (eventMatches(eventID) && name.startsWith(filter));
            }
        }
        

        /**
         * Filter that selects all names that end with the filter string.
         */
        public static class NameEndsWith extends StringFilter {
            public NameEndsWith(String filter, int eventSelector) {
                super(filter, eventSelector);
            }
            public boolean matches(int eventID, String name, PolicyClassLoader loader) {
                return (eventMatches(eventID) && name.endsWith(filter));
            }
        }
        

        /**
         * Filter that selects all class loaders with a name that equals the filter string.
         */
        public static class LoaderNameEquals extends StringFilter {
            public LoaderNameEquals(String filter, int eventSelector) {
                super(filter, eventSelector);
            }
            public boolean matches(int eventID, String name, PolicyClassLoader loader) {
                // Requires a loader. Listeners that pass null (destroyed, collected and every
                // code-source event) never match loader-name filters.
                return (eventMatches(eventID) && loader != null && loader.getName().equals(filter));
            }
        }
        

        /**
         * Pattern based filter that selects all events and resource names
         * that match the pattern.
         */
        public static class NameMatches  extends PatternFilter {
            public NameMatches(String filter, int eventSelector) {
                super(filter, eventSelector);
            }
            public boolean matches(int eventID, String name, PolicyClassLoader loader) {
                return (eventMatches(eventID) && filter.matcher(name).matches());
            }
        }
        

        /**
         * Pattern based filter that selects all class loaders
         * with a name that matches the filter pattern.
         */
        public static class LoaderNameMatches extends PatternFilter {
            public LoaderNameMatches(String filter, int eventSelector) {
                super(filter, eventSelector);
            }
            public boolean matches(int eventID, String name, PolicyClassLoader loader) {
                return (eventMatches(eventID) && loader != null && filter.matcher(loader.getName()).matches());
            }
        }
        

        /**
         * Binary OR filter implementation.
         */
        public static class OR extends BinaryFilter {
            public OR(Filter left, Filter right) {
                super(left, right);
            }
            public boolean matches(int eventID, String name, PolicyClassLoader loader) {
                return (left.matches(eventID, name, loader) || right.matches(eventID, name, loader));
            }
        }
        

        /**
         * Creates a new filter combined with any filter already defined
         * using the operator OR.
         */
        public static Filter OR(Filter left, String rightFilterStr, int eventSelector, boolean pattern) {
            Filter right = null;
            if (rightFilterStr == null || rightFilterStr.length() == 0) {
                if (eventSelector == ANY_EVENT) {
                    right = ALL;
                } else {
                    right = new EventFilter(eventSelector);
                }
            } else if (pattern) {
                right = createPatternFilter(rightFilterStr, eventSelector);
            } else if (rightFilterStr.indexOf(',') > 0) {
                StringTokenizer tk = new StringTokenizer(rightFilterStr, ",");
                while (tk.hasMoreTokens()) {
                    Filter filter = createStringFilter(tk.nextToken(), eventSelector);
                    if (right == null) {
                        right = filter;
                    } else {
                        right = new OR(right, filter);
                    }
                }
            } else {
                right = createStringFilter(rightFilterStr, eventSelector);
            }
            // ALL on the left is dropped rather than ORed in, so a later "class:X" after "all"
            // narrows the filter to X instead of leaving it matching everything.
            if (left == null || left == ALL) {
                return right;
            } else {
                return new OR(left, right);
            }
        }
        

        private static Filter createStringFilter(String filter, int eventSelector) {
            // The prefix "loader." is 7 characters, so "loader.foo" compares loader names against
            // "foo". The loader test is checked first, which means "loader.foo*" matches the
            // literal name "foo*" and is not a prefix match.
            if (filter.startsWith("loader.")) {
                filter = filter.substring(7);
                return new LoaderNameEquals(filter, eventSelector);
            } else if (filter.endsWith("*")) {
                // The trailing '*' is checked before the leading one, so "*abc*" becomes a
                // starts-with filter on "*abc".
                filter = filter.substring(0, filter.length() - 1);
                return new NameStartsWith(filter, eventSelector);
            } else  if (filter.startsWith("*")) {
                filter = filter.substring(1);
                return new NameEndsWith(filter, eventSelector);
            } else {
                return new NameEquals(filter, eventSelector);
            }
        }
        

        private static Filter createPatternFilter(String filter, int eventSelector) {
            // A null string has no pattern, so everything is matched. Callers that go through OR()
            // never pass null here, since empty or null strings are handled before this point.
            if (filter == null) {
                return ALL;
            } else if (filter.startsWith("loader.")) {
                filter = filter.substring(7);
                return new LoaderNameMatches(filter, eventSelector);
            } else {
                return new NameMatches(filter, eventSelector);
            }
        }
    }
    

    /**************************************************************************
     * Trace Listener class hierarchy
     *************************************************************************/
    private static class LoaderListener implements LoaderLifeCycleListener {
        private Filter filter;
        public LoaderListener(Filter filter) {
            this.filter = filter;
        }
        public void loaderCreated(PolicyClassLoader loader) {
            String loaderName = loader.getUniqueName();
            if (filter.matches(Filter.LOADER_CREATED, loaderName, loader)) {
                trace("created", loader);
            }
        }

        public void loaderCommitted(PolicyClassLoader loader) {
            String loaderName = loader.getUniqueName();
            if (filter.matches(Filter.LOADER_COMMITTED, loaderName, loader)) {
                trace("committed", loader);
            }
        }

        public void loaderClosing(PolicyClassLoader loader) {
            String loaderName = loader.getUniqueName();
            if (filter.matches(Filter.LOADER_CLOSING, loaderName, loader)) {
                trace("closing", loader);
            }
        }

        public void loaderDestroyed(PolicyClassLoader loader) {
            String loaderName = loader.getUniqueName();
            // The loader is passed as null here, so a loader-name filter never selects destroyed
            // events, while name-based filters still apply.
            if (filter.matches(Filter.LOADER_DESTROYED, loaderName, null)) {
                trace("destroyed", loader);
            }
        }

        public void loaderCollected(String loaderName, String loaderIdentityHashCode) {
            if (filter.matches(Filter.LOADER_COLLECTED, loaderName, null)) {
                trace("collected", loaderName, loaderIdentityHashCode);
            }
        }
    }


    /**************************************************************************/
    private static class ClassListener implements ClassSearchListener {
        private Filter filter;
        public ClassListener(Filter filter) {
            this.filter = filter;
        }
        public void classDefine(String className, int classSize,
                                PolicyClassLoader loader, SharedCodeSource codeSource, 
                                boolean processed) {
            if (filter.matches(Filter.CLASS_DEFINE, className, loader)) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Class to be defined: ");
                buffer.append(className);
                buffer.append(" (");
                buffer.append(classSize);
                buffer.append(" bytes). Loader: ");
                buffer.append(loader.getUniqueName());
                buffer.append(". Source: ");
                buffer.append(codeSource);
                if (processed) {
                    buffer.append(". Modified by: ");
                    buffer.append(loader.getPreprocessor());
                }
                trace(buffer.toString());
            }
        }

        public void classFound(Class theClass, PolicyClassLoader loader) {
            if (filter.matches(Filter.CLASS_FOUND, theClass.getName(), loader)) {
                String source = ClassLoaderQuery.getCodeSourceDescriptionFor(theClass);
                PolicyClassLoader definingLoader = ClassLoaderQuery.getLoaderFor(theClass);
                // When the initiating loader is not the defining loader, both are named so that
                // delegation is visible in the trace.
                if (loader == definingLoader) {
                    trace("Class found: " + theClass.getName() + ". Loader: " + loader.getUniqueName() + ". Source: " + source);
                } else {
                    String definingLoaderName = ClassLoaderQuery.getLoaderNameFor(theClass, definingLoader);
                    trace("Class found: " + theClass.getName() + ". Initiating loader: " + loader.getUniqueName() + ". Defining loader: " + definingLoaderName + ". Source: " + source);
                }
            }
        }

        public void classFoundTrusted(Class theClass, PolicyClassLoader loader) {
            if (filter.matches(Filter.CLASS_FOUND_TRUSTED, theClass.getName(), loader)) {
                String source = ClassLoaderQuery.getCodeSourceDescriptionFor(theClass);
                trace("Class found by trusted app: " + theClass.getName() + ". Loader: " + loader.getUniqueName() + ". Source: " + source);
            }
        }

        public void classNotFound(String className, PolicyClassLoader loader) {
            // An "untrusted" miss is one where an application loader failed but a trusted search
            // would find the class. When that happens, only the internal message is logged, even
            // if CLASS_NOT_FOUND is also selected.
            if (filter.matches(Filter.CLASS_NOT_FOUND_UNTRUSTED, className, loader) &&
                loader.isApplicationLoader() &&
                SearchPolicy.TRUSTED_ASK_MAIN.loadClass(className, loader, null, false) != null) {
                trace("Internal class not found: " + className + ". Loader:" + loader.getUniqueName());
            } else if (filter.matches(Filter.CLASS_NOT_FOUND, className, loader)) {
                trace("Class not found: " + className + ". Loader:" + loader.getUniqueName());
            }
        }

        public void classError(String className, PolicyClassLoader loader, Throwable error) {
            if (filter.matches(Filter.CLASS_ERROR, className, loader)) {
                // Annotated errors are printed without the loader name, presumably because their
                // own text already identifies the context.
                if (error instanceof AnnotatedThrowable) {
                    trace("Class error: " + error + ClassLoadLogger.EOL);
                } else {
                    trace("Class error: " + error + ". Loader:" + loader.getUniqueName());
                }
            }
        }
    }


    /**************************************************************************/
    private static class ResourceListener implements ResourceSearchListener {
        private Filter filter;
        public ResourceListener(Filter filter) {
            this.filter = filter;
        }

        /**
         * Returns the entry path after the first '!' in a jar-style URL, with a single leading '/'
         * dropped. For example, "file:/a.jar!/x/y.txt" gives "x/y.txt". The result is null when
         * there is no '!' or nothing follows it, and in that case no trace is made.
         */
        private String getResourcePath(URL resource) {
            String resourcePath = null;
            String fullPath = resource.getPath();
            int length = fullPath.length();
            int index = fullPath.indexOf('!');
            if (index >= 0) {
                if (++index < length) {
                    if (fullPath.charAt(index) ==  '/') {
                        if (++index < length) {
                            resourcePath = fullPath.substring(index);
                        }
                    } else {
                        resourcePath = fullPath.substring(index);
                    }
                }
            }
            return resourcePath;
        }
        
        private void resourceFound(URL resource, PolicyClassLoader loader, 
                                   int eventID, String prefix) {
            String resourcePath = getResourcePath(resource);
            if (resourcePath != null) {
                if (filter.matches(eventID, resourcePath, loader)) {
                    trace(prefix + resource + ". Loader: " + loader.getUniqueName());
                }
            }
        }

        private void resourcesFound(List resources, PolicyClassLoader loader, 
                                    int eventID, String prefix) {
            // Only the first URL is used to filter the whole list, and the list must not be empty
            // or get() throws. A null first entry suppresses the trace entirely.
            URL resource = (URL) resources.get(0);
            if (resource == null) {
                return;
            }
            String resourcePath = getResourcePath(resource);
            if (resourcePath != null) {
                if (filter.matches(eventID, resourcePath, loader)) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(prefix);

                    boolean first = true;
                    for (Iterator iterator = resources.iterator(); iterator.hasNext();) {
                        URL url = (URL) iterator.next();
                        if (!first) builder.append(", ");
                        first = false;
                        builder.append(url);
                    }
                    builder.append(". Loader: ");
                    builder.append(loader.getUniqueName());
                    trace(builder.toString());
                }
            }
        }

        public void resourceFound(URL resource, PolicyClassLoader loader) {
            resourceFound(resource, loader, Filter.RESOURCE_FOUND, "Resource found: ");
        }

        public void resourceFoundTrusted(URL resource, PolicyClassLoader loader) {
            resourceFound(resource, loader, Filter.RESOURCE_FOUND_TRUSTED, "Internal resource found: ");
        }

        public void resourcesFound(List resources, PolicyClassLoader loader) {
            resourcesFound(resources, loader, Filter.RESOURCES_FOUND, "Resources found: ");
        }

        public void resourcesFoundTrusted(List resources, PolicyClassLoader loader) {
            resourcesFound(resources, loader, Filter.RESOURCES_FOUND_TRUSTED, "Internal resources found: ");
        }

        public void resourceNotFound(String resourcePath, PolicyClassLoader loader) {
            // Same rule as for classes: an application-loader miss that a trusted search can
            // resolve is reported as internal instead of as a plain not-found.
            if (filter.matches(Filter.RESOURCE_NOT_FOUND_UNTRUSTED, resourcePath, loader) &&
                loader.isApplicationLoader() &&
                SearchPolicy.TRUSTED_ASK_MAIN.findResource(resourcePath, loader, null, false) != null) {
                trace("Internal resource not found: " + resourcePath + ". Loader:" + loader.getUniqueName());
            } else if (filter.matches(Filter.RESOURCE_NOT_FOUND, resourcePath, loader)) {
                trace("Resource not found: " + resourcePath + ". Loader: " + loader.getUniqueName());
            }
        }
    }
    

    /**************************************************************************/
    private static class SourceListener implements CodeSourceListener {
        private Filter filter;
        public SourceListener(Filter filter) {
            this.filter = filter;
        }

        public void codeSourceCreated(SharedCodeSource codeSource, ConfigurationOrigin origin) {
            String path = codeSource.getLocation().getPath();
            if (filter.matches(Filter.CODE_SOURCE_CREATED, path, null)) {
                float kb = codeSource.getSize() / 1024f;
                trace("Code-source created: " + path + " (" + kb + "kb, from " + origin + ").");
            }
        }

        public void codeSourceStateChanged(SharedCodeSource codeSource, int newState) {
            if (filter.matches(Filter.CODE_SOURCE_STATE_CHANGED, codeSource.getLocation().getPath(), null)) {
                String state = SharedCodeSource.getStateName(newState);
                trace("Code-source " + state + ": " + codeSource + ".");
            }
        }

        public void codeSourceExtensionDependencySatisfied(ExtensionDeclaration dependency,
                                                           ExtensionDeclaration satisfiedBy,
                                                           PolicyClassLoader importedLoader) {
            if (filter.matches(Filter.CODE_SOURCE_DEPENDENCY_SATISFIED, dependency.getCodeSource().getLocation().getPath(), null)) {
                StringBuffer buf = new StringBuffer();
                buf.append("Code-source extension dependency satisfied: ");
                buf.append(dependency.getCodeSource());
                buf.append(ClassLoadLogger.EOL);
                buf.append("\t   Dependency: ");
                buf.append(dependency.toString(false));
                buf.append(ClassLoadLogger.EOL);
                buf.append("\t Satisfied by: ");
                buf.append(satisfiedBy.toString());
                if (importedLoader != null) {
                    buf.append(ClassLoadLogger.EOL);
                    buf.append("\tAuto-imported: ");
                    buf.append(importedLoader.getUniqueName());
                }
                trace(buf.toString());
            }
        }

        public void codeSourceExtensionDependencyNotSatisfied(ExtensionDeclaration dependency, int reason) {
            if (filter.matches(Filter.CODE_SOURCE_DEPENDENCY_NOT_SATISFIED, dependency.getCodeSource().getLocation().getPath(), null)) {
                StringBuffer buf = new StringBuffer();
                buf.append("Code-source extension dependency NOT satisfied: ");
                buf.append(dependency.getCodeSource());
                buf.append(ClassLoadLogger.EOL);
                buf.append("\t   Dependency: ");
                buf.append(dependency.toString(false));
                buf.append(ClassLoadLogger.EOL);
                buf.append("\t       Reason: ");
                buf.append(ExtensionDependencyQuery.getCompatibilityString(reason));
                trace(buf.toString());
            }
        }

        public void codeSourceManifestProcessed(SharedCodeSource codeSource, Manifest manifest) {
            if (filter.matches(Filter.CODE_SOURCE_MANIFEST_PROCESSED, codeSource.getLocation().getPath(), null)) {
                String message;
                // A null manifest is also reported, so this event fires for every processed code
                // source.
                if (manifest == null) {
                    message = "No manifest.";
                } else {
                    StringBuffer buf = null;
                    File[] classPath = codeSource.getClassPathDependencies();
                    if (classPath != null) {
                        buf = new StringBuffer();
                        buf.append(ClassLoadLogger.EOL);
                        buf.append("\tClass-Path: ");
                        buf.append(ArrayUtils.toString(classPath));
                    }
                    ExtensionDeclaration info = codeSource.getExtensionDeclaration();
                    if (info != null) {
                        if (buf == null) buf = new StringBuffer();
                        buf.append(ClassLoadLogger.EOL);
                        buf.append("\tExtension-Name: ");
                        buf.append(ArrayUtils.toString(info));
                    }
                    ExtensionDeclaration[] list = codeSource.getExtensionDependencies();
                    if (list != null) {
                        if (buf == null) buf = new StringBuffer();
                        buf.append(ClassLoadLogger.EOL);
                        buf.append("\tExtension-List: ");
                        buf.append(ArrayUtils.toString(list));
                    }

                    if (buf != null) {
                        message = buf.toString();
                    } else {
                        message = "No relevant entries.";
                    }
                }
                trace("Code-source manifest processed: " + codeSource + ": " + message);
            }
        }

        public void codeSourceDestroyed(URL codeSourceLocation) {
            if (filter.matches(Filter.CODE_SOURCE_DESTROYED, codeSourceLocation.getPath(), null)) {
                trace("Code-source destroyed: " + codeSourceLocation + ".");
            }
        }
    }
}
