package oracle.classloader.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import oracle.classloader.PolicyClassLoader;

/**
 * The application's main class, its arguments and the loader it runs in.
 */
public class MainClass
{
    private String[] args;
    private String mainClassName;
    private PolicyClassLoader loader;

    public MainClass(String[] args, String mainClassName, PolicyClassLoader loader)
    {
        this.args = args;
        this.mainClassName = mainClassName;
        this.loader = loader;
    }

    /** @return the loader the main class runs in */
    public PolicyClassLoader getLoader()
    {
        return loader;
    }

    /**
     * Loads the main class in the loader and calls its static main(String[]) with the arguments,
     * with the loader as the thread's context class loader, which it stays afterwards.
     *
     * @throws ClassNotFoundException the loader does not have the class
     * @throws NoSuchMethodException the class has no static main(String[])
     * @throws Throwable whatever main throws
     */
    public void run() throws Throwable
    {
        Class mainClass = loader.loadClass(mainClassName);
        // getMethod finds only public methods, inherited ones included.
        Method main = mainClass.getMethod("main", new Class[] { String[].class });
        // invoke(null, ...) below needs a static method.
        if (!Modifier.isStatic(main.getModifiers()))
        {
            throw new NoSuchMethodException(mainClassName + ".main(String[]) is not static.");
        }
        // As the java launcher does, main may be in a class that is not public.
        main.setAccessible(true);
        // The context loader is not restored after main returns.
        Thread.currentThread().setContextClassLoader(loader);
        try
        {
            // A null argument list becomes an empty array. Wrapping the array in Object[] passes
            // it as main's single argument rather than spreading it.
            main.invoke(null, new Object[] { args == null ? new String[0] : args });
        }
        catch (InvocationTargetException e)
        {
            // This rethrows main's own exception, not the reflection wrapper.
            throw e.getCause();
        }
    }
}
