package oracle.classloader.util;

import java.net.URL;

/**
 * Chooses the resources a resource collection keeps.
 */
public interface ResourceFilter
{
    /**
     * @param resourcePath the path of the resource within its code source
     * @param codeSource the location of the code source that holds it
     * @param loader the loader the code source belongs to
     * @return true to keep the resource
     */
    boolean accept(String resourcePath, URL codeSource, ClassLoader loader);
}
