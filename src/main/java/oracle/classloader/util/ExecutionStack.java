package oracle.classloader.util;

import java.net.URL;
import java.net.URLClassLoader;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import oracle.classloader.ClassLoaderQuery;
import oracle.classloader.PolicyClassLoader;
import oracle.classloader.SearchPolicy;
import oracle.classloader.SearchSequence;
import oracle.classloader.SharedCodeSource;

/**
 * Wrapper for the java execution stack that skips frames belonging to
 * classloader related classes, and provides a variety of ways of querying
 * the state of the execution stack, including access to the class of the
 * caller.
 * 
 */
public class ExecutionStack

{
    public static int SUN_ID    = 0;
    public static int BEA_ID    = 1;
    public static int IBM_ID    = 2;
    public static int ORACLE_ID = 3;

    public static int UNKNOWN_ID  = -1;

    /**
     * This field must be declared after the ID constants, because static initialization runs in
     * textual order and getVMVendorID reads them.
     */
    public static int VM_VENDOR_ID = getVMVendorID();
    
    private static int getVMVendorID() 
    {
      int result = UNKNOWN_ID;

      String vendor = ClassLoadEnvironment.getProperty("java.vm.vendor");

      // Throws NullPointerException if the property is missing. The first vendor that matches
      // decides the result.
      if (vendor.indexOf("Sun") >= 0)
      {
        result = SUN_ID;
      }
      else if (vendor.indexOf("BEA") >= 0)
      {
        result = BEA_ID;
      }
      else if (vendor.indexOf("IBM") >= 0) 
      {
        result = IBM_ID;
      }      
      else if (vendor.indexOf("Oracle") >= 0) 
      {
        result = ORACLE_ID;
      }      

      return result;
    }

    private static final String LOAD_CLASS_METHOD = "loadClass";

    private static final String VM_LOAD_CLASS_METHOD = ClassLoadEnvironment.getDependencyResolutionMethodName();

    private static final String CLASS_FOR_NAME_METHOD = "forName";

    private static final boolean DEBUG_FIX_CLASS_ARRAY =
      "true".equals(ClassLoadEnvironment.getProperty("debug.fix.class.array"));

    private static class Unknown
    {
    }

    private static final Class UNKNOWN = Unknown.class;

    private static final String CLASS_LOADER_NAME = ClassLoader.class.getName();

    private static final String POLICY_CLASS_LOADER_NAME = PolicyClassLoader.class.getName();

    private static final String CLASS_NAME = Class.class.getName();

    private static final String URL_LOADER_NAME = URLClassLoader.class.getName();

    private static final String[] JROCKIT_CLASS_NAMES = new String[]
    { "jrockit.vm.Classes",
      "jrockit.vm.RNI",
      "jrockit.vm.AccessController",
      "jrockit.vm.ExceptionHandler"
    };

    private static final Collection LOADER_RELATED_CLASS_NAMES = getLoaderClassNames();

    private static Collection getLoaderClassNames()
    {
      // On JRockit the names are kept in insertion order in a list; on other VMs they are held in
      // a set for faster lookups.
      Collection list = createClassNameCollection();

      Class loaderClass = PolicyClassLoader.class;

      // Every class from PolicyClassLoader up to, but not including, Object is treated as loader
      // related.
      while (loaderClass != Object.class)
      {
        list.add(loaderClass.getName());

        loaderClass = loaderClass.getSuperclass();
      }

      list.add(Class.class.getName());

      list.add(SearchSequence.class.getName());

      list.add(SearchPolicy.class.getName());

      Class[] loaderClasses = PolicyClassLoader.class.getDeclaredClasses();

      int i = 0;

      // Only the first nested class whose name contains LoadClassAction is added.
      for (; i < loaderClasses.length; i++)
      {
        Class aClass = loaderClasses[i];

        if (aClass.getName().indexOf("LoadClassAction") >= 0)
        {
          list.add(aClass.getName());

          break;
        }
      }

      Class[] policyClasses = SearchPolicy.class.getDeclaredClasses();

      for (i = 0; i < policyClasses.length; i++)
      {
        list.add(policyClasses[i].getName());
      }

      if (VM_VENDOR_ID == BEA_ID)
      {
        for (i = 0; i < JROCKIT_CLASS_NAMES.length; i++)
        {
          try
          {
            // Ensure that JRockIt VM internal classes are loaded

            list.add(Class.forName(JROCKIT_CLASS_NAMES[i]).getName());
          }
          catch (Throwable e)
          {
            // ignore
          }
        }
      }

      return list;
    }

    /** Class name collection for this VM: an ordered list on JRockIt, a set elsewhere. */
    private static Collection createClassNameCollection() 
    {
      if (VM_VENDOR_ID == BEA_ID)
        return new ArrayList();

      return new HashSet();
    }
    
    private static boolean isLoaderRelatedClass(String className)
    {
      if (LOADER_RELATED_CLASS_NAMES.contains(className))
      {
        return true;
      }

      // This prefix also matches URLClassLoader's nested and anonymous classes, such as
      // URLClassLoader$1.
      return className.startsWith(URL_LOADER_NAME);
    }

    /**
     * We need an instance of this class's SecurityManager so we can call the
     * protected methods in it.
     */
    private static class OurManager
        extends SecurityManager
    {
      public Class[] getCallers()
      {
        return getClassContext();
      }

      /** Return the stack trace elements of the current thread. */
      public StackTraceElement[] getTrace()
      {
        return new Error().getStackTrace();
      }
    }

    private static final OurManager sm = new OurManager();

    /**
     * Number of frames at the start of the recorded stack that belong to
     * this class's own calls.
     */
    private static final int START_INDEX = 2;

    private int frameZeroIndex = START_INDEX;

    private Class[] classes;

    private StackTraceElement[] elements;

    private Class callerClass;

    private int vmLoadClassMethodIndex;

    private int loadClassIndexFromCustomLoader;

    private int loadClassIndexFromJavaLangClassLoader;

    private int classForNameIndex;

    private int callerClassIndex;

    /**
     * The number of frames that lie between a privileged action and the
     * frame of this class.
     */
    public static final int ACCESS_CONTROLLER_COUNT = getAccessControllerCount();

    /**
     * Record the current execution stack.
     */
    public ExecutionStack()
    {
      // Two frames come before the caller: this constructor and the OurManager call that captures
      // the stack. For example, with callerFrame 0, frame 0 of the result is the method that ran
      // "new ExecutionStack()".
      frameZeroIndex = START_INDEX;

      // The Class array and the trace are captured by separate calls, so their frame counts can
      // differ. getClassInstance realigns the array before indexing it.
      classes = sm.getCallers();

      elements = sm.getTrace();
    }

    /**
     * Constructor to ignore a number of stack frames.
     * This index is numbered with zero equalling the call by the caller to this method.
     */
    public ExecutionStack(int callerFrame)
    {
      // Each unit of callerFrame skips one more frame. For example, with callerFrame 1, frame 0 is
      // the caller's caller, at raw index 3.
      frameZeroIndex = START_INDEX + callerFrame;

      classes = sm.getCallers();

      elements = sm.getTrace();
    }

    /**
     * Return the number of valid stack frames.
     */
    public int getFrameCount()
    {
      // The shorter of the two arrays bounds the usable frames, so frame indexes stay valid for
      // both. The result is negative if fewer frames than frameZeroIndex were recorded.
      int length = classes.length;
      if (elements.length < length)
        length = elements.length;
      return length - frameZeroIndex;
    }

    /** Return the class in the given stack frame. */
    public Class getClassInstance(int frameIndex)
    {
      // The VM's class context can leave out native and reflection frames that the trace includes.
      // In that case the Class array is rebuilt once so that it lines up with the trace.
      if (classes.length < elements.length)
      {
        fixClassArray();
      }

      return classes[frameIndex + frameZeroIndex];
    }

    /** Return the shared code source in the given stack frame. */
    public SharedCodeSource getCodeSource(int frameIndex)
    {
      return ClassLoaderQuery.getCodeSourceFor(getClassInstance(frameIndex));
    }

    /** Return the code source URL in the given stack frame. */
    public URL getCodeSourceLocation(int frameIndex)
    {
      return ClassLoaderQuery.getCodeSourceLocationFor(getClassInstance(frameIndex));
    }

    /** Return the description of the code source in the given stack frame. */
    public String getCodeSourceDescription(int frameIndex)
    {
      return ClassLoaderQuery.getCodeSourceDescriptionFor(getClassInstance(frameIndex));
    }

    /** Return the loader of the given stack frame. */
    public PolicyClassLoader getClassLoader(int frameIndex)
    {
      return ClassLoaderQuery.getLoaderFor(getClassInstance(frameIndex));
    }

    /** Return the loader name of the given stack frame. */
    public String getClassLoaderName(int frameIndex)
    {
      return ClassLoaderQuery.getLoaderNameFor(getClassInstance(frameIndex));
    }

    /** Return the file name of the given stack frame. */
    public String getFileName(int frameIndex)
    {
      return elements[frameIndex + frameZeroIndex].getFileName();
    }

    /** Return the line number of the given stack frame. */
    public int getLineNumber(int frameIndex)
    {
      return elements[frameIndex + frameZeroIndex].getLineNumber();
    }

    /** Return the class name of the given stack frame. */
    public String getClassName(int frameIndex)
    {
      return elements[frameIndex + frameZeroIndex].getClassName();
    }

    /** Return the called method name of the given stack frame. */
    public String getMethodName(int frameIndex)
    {
      return elements[frameIndex + frameZeroIndex].getMethodName();
    }

    /** Return true if the stack frame is from a native call. */
    public boolean isNativeMethod(int frameIndex)
    {
      return elements[frameIndex + frameZeroIndex].isNativeMethod();
    }

    /**
     * Return the stack trace as a string.
     */
    public String toString()
    {
      StringBuffer buf = new StringBuffer();
      appendStackTrace(buf);
      return buf.toString();
    }

    /**
     * Append the stack trace, one line per frame, to the given buffer.
     */
    public void appendStackTrace(StringBuffer buffer)
    {
      int count = getFrameCount();
      for (int i = 0; i < count; ++i)
      {
        buffer.append("\tat ");
        append(i, buffer);
        buffer.append(ClassLoadLogger.EOL);
      }
      // Frames that have a Class but no trace element are listed by class name only.
      if (elements.length < classes.length)
      {
        for (int i = count + frameZeroIndex; i < classes.length; ++i)
        {
          buffer.append("\tat ");
          buffer.append(classes[i].getName());
          buffer.append(" (method and line unknown).");
          buffer.append(ClassLoadLogger.EOL);
        }
      }
    }

    private void append(int frameIndex, StringBuffer buffer)
    {
      buffer.append(getClassName(frameIndex));
      buffer.append('.');
      buffer.append(getMethodName(frameIndex));
      buffer.append(" (");
      if (isNativeMethod(frameIndex))
      {
        buffer.append("Native method");
      }
      else
      {
        String fileName = getFileName(frameIndex);
        if (fileName != null)
        {
          buffer.append(fileName);
          int lineNo = getLineNumber(frameIndex);
          if (lineNo >= 0)
          {
            buffer.append(':');
            buffer.append(lineNo);
          }
        }
        else
        {
          buffer.append("Unknown source file");
        }
      }
      buffer.append(") [");
      buffer.append(getCodeSourceDescription(frameIndex));
      buffer.append(", by ");
      buffer.append(getClassLoaderName(frameIndex));
      buffer.append(']');
    }

    /**
     * Search for a given method in the stack and return its index.
     */
    public int indexOfMethod(String className,
                             String methodName)
    {
      return indexOfMethod(className, methodName, 0);
    }

    /**
     * Search for a given method in the stack and return its index.
     */
    public int indexOfMethod(String className,
                             String methodName,
                             int    startIndex)
    {
      // The loop runs over the raw trace indexes from frameZeroIndex on. The result is relative
      // to frame zero, or -1 when no frame matches.
      int count = elements.length;
      for (int i = frameZeroIndex + startIndex; i < count; ++i)
        if (elements[i].getClassName().equals(className) &&
            elements[i].getMethodName().equals(methodName))
          return i - frameZeroIndex;
      return -1;
    }

    /**
     * Return the first class on the stack that is neither loader related nor
     * a ClassLoader, recording the positions of the loading calls seen on
     * the way.
     */

    public Class getCallerClass()
    {
      // The scan runs only once. After it, callerClass is either the real caller or UNKNOWN, never
      // null, and the recorded indexes stay fixed.
      if (callerClass == null)
      {
        vmLoadClassMethodIndex = -1;

        loadClassIndexFromJavaLangClassLoader = -1;

        classForNameIndex = -1;

        callerClassIndex = -1;

        // The scan runs over trace elements, not classes. Every index it records is an absolute
        // position in elements.
        for (int i = frameZeroIndex, count = elements.length;
             i < count;
             ++i)
        {
          String className = elements[i].getClassName();

          if (isLoaderRelatedClass(className))
          {
            String methodName = elements[i].getMethodName();

            // A loadClass frame on java.lang.ClassLoader counts both as a base-class load and as a
            // custom-loader load. Only the first VM resolution frame is kept, while later matches
            // of the other methods overwrite earlier ones.
            if (className.equals(CLASS_LOADER_NAME))
            {
              if (methodName.equals(LOAD_CLASS_METHOD))
              {
                loadClassIndexFromJavaLangClassLoader = i;

                loadClassIndexFromCustomLoader = i;

              }
              else if (vmLoadClassMethodIndex < 0 && methodName.equals(VM_LOAD_CLASS_METHOD))
              {
                vmLoadClassMethodIndex = i;

              }
            }
            else if (className.equals(CLASS_NAME))
            {
              if (methodName.equals(CLASS_FOR_NAME_METHOD))
                classForNameIndex = i;
            }
            else if (className.equals(POLICY_CLASS_LOADER_NAME))
            {
              if (methodName.equals(LOAD_CLASS_METHOD))
              {
                loadClassIndexFromCustomLoader = i;
              }
            }
          }
          else
          {
            // getClassInstance takes a frame index relative to frame zero, so the offset is
            // removed here. The entry can be null for native or reflection frames after
            // realignment, and those frames are skipped.
            Class theClass = getClassInstance(i - frameZeroIndex);
 
            if (theClass != null)
            {
              // Subclasses of ClassLoader outside the known set are not treated as callers. Their
              // loadClass frames are still recorded as custom-loader loads.
              if (!ClassLoader.class.isAssignableFrom(theClass))
              {
                callerClass = theClass;

                callerClassIndex = i;

                break;
              }
              else
              {
                if (elements[i].getMethodName().equals(LOAD_CLASS_METHOD))
                {
                  loadClassIndexFromCustomLoader = i;
                }
              }
            }
          }
        }

        if (callerClass == null)
        {
          // UNKNOWN marks a completed scan that found no caller, so the scan is not repeated.
          callerClass = UNKNOWN;
        }
      }

      return callerClass;
    }

    public boolean didCallerInvokeClassForName()
    {
      if (this.callerClass == null)
      {
        getCallerClass();
      }

      // The caller invoked Class.forName directly only when that frame is the one just before the
      // caller. If forName was never seen, -1 + 1 equals 0, which no caller index reaches, because
      // the scan starts at frameZeroIndex.
      return (callerClassIndex == (classForNameIndex + 1));
    }

    public boolean didCallerInvokeLoadClass()
    {
      if (this.callerClass == null)
      {
        getCallerClass();
      }

      // loadClassIndexFromCustomLoader is not reset to -1 before the scan. When no loadClass frame
      // is seen it keeps its default of 0, so the comparison reduces to 0 == callerClassIndex.
      return (callerClassIndex == (loadClassIndexFromCustomLoader + 1));
    }

    /**
     * Returns whether a java.lang.ClassNotFoundException should be thrown
     */
    boolean mustThrowClassNotFound()
    {
      if (this.callerClass == null)
      {
        getCallerClass();
      }

      if (this.callerClass == UNKNOWN)
      {
        // that's weird, the user is calling us with no class anywhere in the stack!
        return true;
      }

      // A missing class may be reported quietly only when the VM's own dependency resolution is on
      // the stack and Class.forName is not.
      if ((classForNameIndex < 0) && (vmLoadClassMethodIndex >= 0))
      {
        // We need to throw ClassNotFound if ClassLoader.loadClass was seen
        // on the stack, that is, if loadClassIndex is > 0
        if (loadClassIndexFromJavaLangClassLoader > 0)
          return true;
        else
          return false;
      }
      else
      {
        // Class.forName was called, or the VM did not resolve the class
        return true;
      }
    }

    /**
     * Rebuilds the Class array so that it lines up with the stack trace
     * elements, leaving null entries for native and reflection frames.
     */
    private void fixClassArray()
    {
      Class[] newClasses = new Class[elements.length];

      int i = 0;

      int classIndex = 0;

      // Native and reflection frames get null entries. Every other trace frame takes the next
      // Class in order. If the classes run out, the remaining slots stay null.
      for (; i < elements.length; i++)
      {
        StackTraceElement element = elements[i];

        if (element.isNativeMethod())
        {
          newClasses[i] = null;
        }
        else
        {
          final String className = elements[i].getClassName();

          if (className.startsWith("java.lang.reflect.") ||
              className.startsWith("sun.reflect.") || className.startsWith("jdk.internal.reflect."))
          {
            newClasses[i] = null;
          }
          else
          {
            // oops, something is missing

            if (classIndex == classes.length)
            {
              if (DEBUG_FIX_CLASS_ARRAY)
              {
                System.out.println("Missing Class[" + i + "] for " + element + ". classIndex: " + classIndex);
              }
            }
            else
            {
              newClasses[i] = classes[classIndex++];
            }
          }
        }
      }

      classes = newClasses;
    }

    /** Return an array of Class instances for fast caller type analysis. */
    public static Class[] getCallers()
    {
      return sm.getCallers();
    }

    /** Count the frames a privileged action adds above this class's frame. */
    private static int getAccessControllerCount()
    {
      int result = 0;

      Class[] stack = (Class[]) AccessController.doPrivileged
        (new PrivilegedAction()
           {

             public Object run()
             {
               return sm.getCallers();
             }
           });

      // The loop skips the first two frames of the context, then counts frames until it reaches
      // this class. If this class never appears, the count covers the rest of the stack.
      for (int i = 2; i < stack.length && stack[i] != ExecutionStack.class; i++)
      {
        result++;
      }

      return result;
    }
}
