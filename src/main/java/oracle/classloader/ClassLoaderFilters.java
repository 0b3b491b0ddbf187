package oracle.classloader;

/**
 * A set of filters that can be applied to a PolicyClassLoader.
 *
 */
public class ClassLoaderFilters {

    /*----------------------------------------------------------------------------------------------
     * Constants
     *---------------------------------------------------------------------------------------------*/

    /**
     * Match shared libraries.
     */
    public static final ClassLoaderFilter SHARED = new ClassLoaderFilter() {
        // Only loaders that report themselves as shared pass; every other loader is left out of
        // the filtered result.
        public boolean match(final PolicyClassLoader loader) {
            return loader.isSharedLoader();
        }
    };
}
