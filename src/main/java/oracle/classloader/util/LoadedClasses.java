package oracle.classloader.util;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Lists the classes a loader has defined, read from the private list that java.lang.ClassLoader
 * keeps of them. The JDK allows this only when java.base opens java.lang to the framework
 * (--add-opens java.base/java.lang=ALL-UNNAMED); otherwise, and for the bootstrap loader, the
 * list is empty and the "no.loaded.classes" warning is logged once.
 */
public class LoadedClasses
{
    /**
     * This is resolved once, when the class is initialized. If it is null, every call returns an
     * empty list.
     */
    private static final VarHandle CLASSES = findClassesField();

    /**
     * This is read and set only under the class lock of warnOnce().
     */
    private static boolean warned;

    private LoadedClasses()
    {
    }

    /**
     * @param loader the loader; null for the bootstrap loader
     * @return a new list of the classes the loader has defined, in no particular order
     */
    public static List getClassesLoadedBy(ClassLoader loader)
    {
        // The bootstrap loader has no ClassLoader object to read from.
        if (CLASSES == null || loader == null)
        {
            warnOnce();
            return new ArrayList();
        }
        List classes = (List) CLASSES.get(loader);
        // ClassLoader adds to the list under its lock.
        synchronized (classes)
        {
            // The copy lets callers iterate while the loader goes on defining classes.
            return new ArrayList(classes);
        }
    }

    /**
     * Plain reflection does not see ClassLoader's fields at all; a private lookup does, where
     * java.lang is open to us.
     */
    private static VarHandle findClassesField()
    {
        try
        {
            MethodHandles.Lookup lookup =
                MethodHandles.privateLookupIn(ClassLoader.class, MethodHandles.lookup());
            // This fails with NoSuchFieldException when the field is missing or is not an
            // ArrayList.
            return lookup.findVarHandle(ClassLoader.class, "classes", ArrayList.class);
        }
        catch (IllegalAccessException | NoSuchFieldException e)
        {
            return null;
        }
    }

    /**
     * Being synchronized, only one thread sets the flag and logs the warning.
     */
    private static synchronized void warnOnce()
    {
        if (!warned)
        {
            warned = true;
            ClassLoadLogger.log(Level.WARNING,
                                ClassLoadLogger.getText().getText("no.loaded.classes"));
        }
    }
}
