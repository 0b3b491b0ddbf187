/*
 * Serves as the JVM-wide URL stream handler factory, looking up handlers first in a table of
 * explicit registrations and then by loading a Handler class under the package prefixes in
 * java.protocol.handler.pkgs. Registering the factory with URL happens lazily on the first
 * register or remove call. The nested cleanup listener records protocols whose handlers come from
 * application loaders and, when such a loader is destroyed, removes its handlers from both the
 * registration table and URL's own handler cache, which is read reflectively.
 */
package oracle.classloader.util;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;

import oracle.classloader.EventDispatcher;
import oracle.classloader.LoaderLifeCycleListener;
import oracle.classloader.PolicyClassLoader;

/**
 * URLStreamHandlerFactory that hands out URLStreamHandlers by protocol.
 * <p/>
 * Handlers are registered for a specific protocol and kept in a global
 * table.  Entries can be cleared by calling remove.
 */
public class URLHandlerFactory implements URLStreamHandlerFactory {
    public static final String PREFIX_PROPERTY = "java.protocol.handler.pkgs";

    /**
     * URL's private static handler table; stays null if reflective access fails, which disables
     * cleanup.
     */
    private static Hashtable urlCache;

    /**
     * Makes the cleanup warning appear at most once.
     */
    private static boolean warning;

    private static URLStreamHandler removeHandlerFromURLCache(String protocol) {
        if (urlCache != null) {
            return (URLStreamHandler) urlCache.remove(protocol);
        }
        return null;
    }

    static {
        try {
            Field field = URL.class.getDeclaredField("handlers");
            field.setAccessible(true);
            urlCache = (Hashtable) field.get(null);
        }
        catch (Throwable ignore) {
        }
    }

    /**
     * Protocol to handler registrations, accessed under the class lock.
     */
    private static Map factories = new HashMap();

    private static URLHandlerFactory instance;

    /**
     * URL.setURLStreamHandlerFactory may be called only once per JVM, so the instance field keeps
     * this class from calling it twice.
     */
    private static void init() {
        if (instance == null) {
            instance = new URLHandlerFactory();
            URL.setURLStreamHandlerFactory(instance);
        }
    }

    public static synchronized void register(String protocol, URLStreamHandler handler, boolean requiresNewInstance) {
        register(protocol, handler);
    }

    /**
     * A protocol can hold one registration; registering it again before remove throws
     * IllegalStateException.
     */
    public static synchronized void register(String protocol, URLStreamHandler handler) {
        // make sure the url handler factory is registered first
        init();

        URLStreamHandler existing = (URLStreamHandler) factories.get(protocol);

        if (existing != null) {
            throw new IllegalStateException("'" + protocol + "' already registered to " + existing);
        }
        factories.put(protocol, handler);

        HandlerCleanup.checkHandler(protocol, handler);
    }

    public static synchronized URLStreamHandler remove(String protocol) {
        init();

        // URL's cached handler is evicted only when a registration existed, so URL asks the
        // factory again on the next lookup.
        URLStreamHandler existing = (URLStreamHandler) factories.remove(protocol);
        if (existing != null) {
            removeHandlerFromURLCache(protocol);
        }

        return existing;
    }

    public static synchronized URLStreamHandler create(String protocol) {
        URLStreamHandler handler = null;
        synchronized (URLHandlerFactory.class) {
            handler = (URLStreamHandler) factories.get(protocol);
            if (handler != null) return handler;
        }

        return createFromProperty(protocol);
    }

    public URLStreamHandler createURLStreamHandler(String protocol) {
        return create(protocol);
    }

    /**
     * Each prefix yields a class name; for example, prefixes "com.a|com.b" and protocol "foo" try
     * com.a.foo.Handler, then com.b.foo.Handler. Any failure to load or instantiate, including a
     * missing context loader, moves on to the next prefix, and null is returned if none works or
     * the property is unset.
     */
    private static URLStreamHandler createFromProperty(String protocol) {
        URLStreamHandler result = null;

        String packagePrefixes = System.getProperty(PREFIX_PROPERTY);

        if (packagePrefixes != null) {
            // of all the ClassLoaders in RI only TCL is important here
            ClassLoader loader = Thread.currentThread().getContextClassLoader();

            if (packagePrefixes.length() > 0) {
                packagePrefixes += "|";
            }

            StringTokenizer tokenizer = new StringTokenizer(packagePrefixes, "|");

            while (tokenizer.hasMoreTokens()) {
                String prefix = tokenizer.nextToken().trim();

                String className = prefix + "." + protocol + ".Handler";

                try {
                    Class handlerClass = loader.loadClass(className);
                    result = (URLStreamHandler) handlerClass.newInstance();

                    HandlerCleanup.checkHandler(protocol, result);
                    break;
                }
                catch (Exception ignore) {
                }
            }
        }

        return result;
    }

    /**
     * Remove application URLStreamHandlers from the java.net.URL static
     * cache when the application classloader is destroyed.
     */
    private static class HandlerCleanup implements LoaderLifeCycleListener {
        private static List protocols;

        /**
         * Keep track of protocols registered by application classloaders.
         */
        static void checkHandler(String protocol, URLStreamHandler handler) {
            // Only handlers whose class comes from a PolicyClassLoader marked as an application
            // loader are recorded; the listener is registered once, on the first recorded
            // protocol.
            if (urlCache != null) {
                ClassLoader loader = handler.getClass().getClassLoader();
                if (loader == null || !(loader instanceof PolicyClassLoader)) {
                    return;
                }

                PolicyClassLoader pcl = (PolicyClassLoader) loader;
                if (pcl.isApplicationLoader()) {
                    if (protocols == null) {
                        protocols = new ArrayList();
                        EventDispatcher.addListener(new HandlerCleanup());
                    }
                    protocols.add(protocol);
                }
            } else if (!warning) {
                ClassLoadLogger.log(Level.WARNING, "Cannot cleanup application URLStreamHandlers.");
                warning = true;
            }
        }

        public void loaderCreated(PolicyClassLoader loader) {}

        public void loaderCommitted(PolicyClassLoader loader) {}

        public void loaderClosing(PolicyClassLoader loader) {}

        public void loaderDestroyed(PolicyClassLoader loader) {
            // Iterates backwards so remove(i) does not shift entries that have not been visited
            // yet. An entry is dropped only when the cached or registered handler came from the
            // destroyed loader; it then leaves both the URL cache and the factories.
            synchronized (URLHandlerFactory.class) {
                for (int i = protocols.size() - 1; i >= 0; i--) {
                    String protocol = (String) protocols.get(i);
                    // URL's cache is checked first since a handler can be cached there without
                    // being registered here.
                    URLStreamHandler handler = (URLStreamHandler) urlCache.get(protocol);
                    if (handler == null)
                        handler = (URLStreamHandler) factories.get(protocol);

                    if (handler != null && handler.getClass().getClassLoader() == loader) {
                        protocols.remove(i);
                        if (factories.get(protocol) == handler)
                            factories.remove(protocol);
                        removeHandlerFromURLCache(protocol);
                    }
                }
            }
        }

        public void loaderCollected(String loaderName, String loaderIdentityHashCode) {}
    }
}
