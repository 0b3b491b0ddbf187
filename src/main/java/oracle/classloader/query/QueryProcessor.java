/*
 * Runs query classes that implement Query and returns their Serializable result; a failure thrown
 * while loading or running becomes the returned value instead of propagating. A spec such as
 * "Name(a, b)" is split into a class name and trimmed arguments. Several specs joined by '+' run
 * in order, and their results are collected into one array. The logging variant writes each
 * Throwable result at SEVERE and each other non-null result at INFO, then flushes the handlers.
 * Another path defines a query class from raw bytes in a new loader and closes that loader
 * afterwards.
 */
package oracle.classloader.query;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.classloader.ClassLoaderQuery;
import oracle.classloader.PolicyClassLoader;
import oracle.classloader.ProtectionPolicy;
import oracle.classloader.util.ArrayUtils;
import oracle.classloader.util.ClassLoadEnvironment;
import oracle.classloader.util.ClassLoadLogger;
import oracle.classloader.util.ClassLoadTracing;

public class QueryProcessor 
{
  private static boolean shouldExit;
  private static boolean started;

  /**
   * Catching Throwable means errors from loading, instantiating or executing the query all come
   * back as the result. A null args array is replaced with an empty one, so Query.execute always
   * receives an array.
   */
  public static Serializable executeQuery(String queryClassName, String[] args) {
    try {
      Query query = loadQuery(queryClassName);
      if (args == null) {
        args = new String[0];
      }
      return query.execute(args);
    } catch (Throwable e) {
      return e;
    }
  }

  public static Serializable executeQuery(String querySpec) {
    // Example: "Foo(a, b )" gives class "Foo" and args ["a", "b"]; "Foo" gives no args. If a '('
    // is present but the spec does not end with ')', an IllegalArgumentException holding the spec
    // is returned, not thrown.
    int index = querySpec.indexOf('(');
    String className;
    String[] args;
    if (index >= 0) {
      className = querySpec.substring(0, index);
      int length = querySpec.length();
      if (!querySpec.endsWith(")")) {
        return new IllegalArgumentException(querySpec);
      }
      // StringTokenizer skips empty tokens, so "Foo()" yields zero args and "Foo(a,,b)" yields
      // two.
      StringTokenizer st = new StringTokenizer(querySpec.substring(index+1, length-1),",");
      args = new String[st.countTokens()];
      index = 0;
      while (st.hasMoreTokens()) {
        args[index++] = st.nextToken().trim();
      }
    } else {
      className = querySpec;
      args = new String[0]; 
    }
    return executeQuery(className, args);
  }

  public static Serializable[] executeQueries(String querySpecs) {
    ArrayList results = new ArrayList();
    // Example: "A + B(x)" runs "A" and then "B(x)" after trimming. An exception escaping one spec
    // is stored in that spec's slot, so later specs still run and the results stay in spec order.
    StringTokenizer specs = new StringTokenizer(querySpecs, "+");
    while (specs.hasMoreTokens()) {
      String spec = specs.nextToken();
      spec = spec.trim();
      try {
        results.add(executeQuery(spec));
      } catch (Exception e) {
        results.add(e);
      }
    }
    return (Serializable[]) ArrayUtils.toArray(
        Serializable.class,results,false);
  }

  public static boolean executeTransferQueries(Logger log) {
    return executeQueries(ClassLoadEnvironment.getTransferQuery(),log);
  }

  public static void executeStartupQueries() {
    executeStartupQueries(ClassLoadLogger.getLogger());
  }

  /**
   * started is set before the queries run, so hasStarted() reports true even if they fail. The
   * method shares the class lock with the flag accessors. Handlers are flushed after the FINE
   * uptime message so it is written out before any query output.
   */
  public static synchronized void executeStartupQueries(final Logger log) {
    started = true;
    if (log.isLoggable(Level.FINE)) {
      StringBuilder builder = new StringBuilder();
      builder.append("Startup completed. Uptime: ");
      builder.append(ClassLoadTracing.getUpTime());
      builder.append("ms.");
      log.log(Level.FINE,builder.toString());
      for (Handler h : log.getHandlers()) {
        h.flush();
      }
    }
    executeQueries(ClassLoadEnvironment.getStartQuery(),log);
  }

  public static synchronized boolean hasStarted() {
    return started;
  }

  public static synchronized boolean shouldExit() {
    return shouldExit;
  }

  public static synchronized void setShouldExit(boolean exit) {
    shouldExit = exit;
  }

  /**
   * Returns false only when query is null, meaning nothing is configured; otherwise it returns
   * true, whatever the individual results were. Throwables are logged with an empty message and
   * null results are skipped.
   */
  public static boolean executeQueries(String query,
                                       Logger log) {
    if (query != null) {
      Serializable[] results = executeQueries(query);
      for (int i = 0; i < results.length; i++) {
        Serializable result = results[i];
        if (result instanceof Throwable) {
          log.log(Level.SEVERE, "", (Throwable)result);
        } else if (result != null) {
          log.info(result.toString());
        }
      }
      flush(log);
      return true;
    }
    return false;
  }

  private static void flush(Logger log) {
    Handler[] handlers = log.getHandlers();
    for (int i = 0; i < handlers.length; i++) {
      handlers[i].flush();
    }
  }

  public static Query loadQuery(String queryClassName) throws Exception {
    Class queryClass = loadQueryClass(queryClassName, true);
    // newInstance needs an accessible no-argument constructor. A class that is not a Query fails
    // the cast, and executeQuery returns that error as its result.
    return (Query)queryClass.newInstance();
  }

  /**
   * A ClassNotFoundException or NoClassDefFoundError from the main loader is swallowed so that the
   * thread context loader gets a try. A failure there propagates to the caller.
   */
  public static Class loadQueryClass(String queryClassName, 
                                     boolean allowAlias) throws Exception {
    try {
      return ClassLoadEnvironment.loadQueryClass(
          ClassLoaderQuery.getMainLoader(),queryClassName,allowAlias);
    } catch (ClassNotFoundException  e) {
    } catch (NoClassDefFoundError e) {
    }
    return ClassLoadEnvironment.loadQueryClass(
        Thread.currentThread().getContextClassLoader(),queryClassName,allowAlias);
  }

  /**
   * The method is synchronized, so only one byte-defined query runs at a time. When
   * createQueryLoader returns null, the result is the string "Unsupported operation.". The loader
   * is committed before defineClass, and the class gets a fixed code-source URL and
   * MAIN_PERMISSIONS. Because every Throwable is caught above, the close step always runs once a
   * loader exists.
   */
  public static synchronized Object executeQuery(String queryClassName,
                                    byte[] queryClassData,
                                    String[] args) {
    Object result = null;
    PolicyClassLoader loader = null;
    try {
      loader = ClassLoadEnvironment.createQueryLoader();
      if (loader != null) {
        loader.commit();
        URL url = new URL("code-source://classLoading.executeQuery");
        Class queryClass = loader.defineClass(queryClassName,url,
            null, ProtectionPolicy.MAIN_PERMISSIONS, queryClassData, 0, queryClassData.length);
        Query query = (Query)queryClass.newInstance();
        if (args == null) {
          args = new String[0];
        }
        result = query.execute(args);
      } else {
        result = "Unsupported operation.";
      }
    } catch (Throwable e) {
      result = e;
    }
    if (loader != null) {
      loader.close();
    }
    return result;
  }

}
