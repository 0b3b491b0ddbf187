package oracle.classloader;

import oracle.classloader.util.ClassLoadEnvironment;

/**
 * Defines the standard scoping levels for classloader management.  This
 * class defines 4 basic scopes with an open, higher-level MAIN scope for the
 * application implementation.
 *
 */
public class ClassLoaderScope implements Comparable {

    /*----------------------------------------------------------------------------------------------
     * Constants
     *---------------------------------------------------------------------------------------------*/

    /**
     * The root scope level
     */
    public final static int ROOT_LEVEL = 0;

    /**
     * The root classloader scope set.
     */
    public static final ClassLoaderScope ROOT = new ClassLoaderScope(ROOT_LEVEL, "JRE: Bootstrap");

    /**
     * The extension scope; defines the boot classpath extension loaders.
     */
    public static final ClassLoaderScope EXTENSION = new ClassLoaderScope(ROOT.getLevel() + 1, "JRE: Extensions");

    /**
     * The GLOBAL scope used by API, shared libraries, and application libraries.
     */
    public static final ClassLoaderScope GLOBAL = new ClassLoaderScope(EXTENSION.getLevel() + 1, "Global: API & Shared");

    /**
     * The APPLICATION scope.
     */
    public static final ClassLoaderScope APPLICATION = new ClassLoaderScope(GLOBAL.getLevel() + 1, "Application");

    /**
     * The MAIN implementation scope.
     */
    public static final ClassLoaderScope MAIN = new ClassLoaderScope(ClassLoadEnvironment.getMainScopeLevel(), "MAIN: Implementation");

    /*----------------------------------------------------------------------------------------------
     * Fields
     *---------------------------------------------------------------------------------------------*/

    /**
     * The display name of the scope.
     */
    private String name;

    /**
     * The order in a list of scopes.
     */
    private int level;

    /*----------------------------------------------------------------------------------------------
     * Constructor
     *---------------------------------------------------------------------------------------------*/

    /**
     * Create a named classloader scope set.
     *
     * @param level The scope level in relation to other scope levels
     * @param name The name of the scope.
     */
    protected ClassLoaderScope(int level, String name) {
        this.level = level;
        this.name = name;
        // Each scope, including every constant in this class, registers a manifest configuration
        // type as it is built; this runs after both fields are set so the level and name are
        // available.
        ConfigurationType.createManifestTypeFor(this);
    }

    /*----------------------------------------------------------------------------------------------
     * Public methods - overrides of Object
     *---------------------------------------------------------------------------------------------*/

    /**
     * Gets the display name of the scope.  
     *
     * @return The display name of the scope.
     */
    public String getName() {
        return name;
    }

    /**
     * Determines if the scope represents one of root configurations.
     *
     * @return A boolean of true if the scope is used for the root.
     */
    public boolean isRoot() {
        // Any scope at level 0 counts as root, not only the ROOT constant.
        return (level == ROOT_LEVEL);
    }

    /**
     * Determines if this scope is the APPLICATION scope.
     *
     * @return true if the scope is APPLICATION
     */
    public boolean isApplication() {
        // Identity check: only the APPLICATION constant matches, even if another scope shares its
        // level.
        return (this == APPLICATION);
    }

    /**
     * Returns the level of this scope to which another scope can be compared.
     *
     * @return The level used in determining if this scope is greater than.
     */
    public int getLevel() {
        return level;
    }

    /**
     * Gets the display name for the classloader scope.
     *
     * @return The display name for the classloader scope.
     */
    public String toString() {
        return name;
    }

    /**
     * Compare this scope to another scope.
     *
     * @return int a negative value if this object is less than the target; 0 if
     * equal; positive if greater-than.
     */
    public int compareTo(Object o) {
        // A non-scope argument fails the cast with ClassCastException.
        return this.compareTo((ClassLoaderScope)o);
    }

    /**
     * Compare this scope to another scope.
     *
     * @return int a negative value if this object is less than the target; 0 if
     * equal; positive if greater-than.
     */
    public int compareTo(ClassLoaderScope other) {
        // Ordering uses the level alone and ignores names, so two scopes at one level compare
        // equal. Example: GLOBAL (2) against APPLICATION (3) gives -1.
        if (level < other.level)
            return -1;
        return level == other.level ? 0 : 1;
    }
}
