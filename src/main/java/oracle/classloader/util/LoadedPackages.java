package oracle.classloader.util;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Lists the packages a loader has defined. The JDK gives no access to those of the bootstrap
 * loader: for it the map is empty and the "no.loaded.packages" warning is logged once.
 */
public class LoadedPackages
{
    private static boolean warned;

    private LoadedPackages()
    {
    }

    /**
     * @param loader the loader; null for the bootstrap loader
     * @return a new map of the packages the loader has defined, by package name
     */
    public static Map getPackagesLoadedBy(ClassLoader loader)
    {
        Map result = new HashMap();
        // A null loader is the bootstrap loader.
        if (loader == null)
        {
            warnOnce();
            return result;
        }
        // This gives only the packages this loader defined, not those of its parents.
        Package[] packages = loader.getDefinedPackages();
        for (int i = 0; i < packages.length; i++)
        {
            // Package names are unique within one loader, so no entry is overwritten.
            result.put(packages[i].getName(), packages[i]);
        }
        return result;
    }

    private static synchronized void warnOnce()
    {
        if (!warned)
        {
            warned = true;
            ClassLoadLogger.log(Level.WARNING,
                                ClassLoadLogger.getText().getText("no.loaded.packages"));
        }
    }
}
