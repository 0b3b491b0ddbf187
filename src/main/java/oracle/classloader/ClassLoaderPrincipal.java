package oracle.classloader;

import java.security.Principal;

/**
 * A classloader-based principal.
 *
 */
public class ClassLoaderPrincipal implements Principal {

    /*----------------------------------------------------------------------------------------------
     * Constants
     *---------------------------------------------------------------------------------------------*/

    // Instantiate the nested principal kinds when this class is initialized
    static {
        // Constructing one instance of each nested kind forces those classes to load and
        // initialize together with this class; the instances are discarded.
        new SharedLibrary("dummy");
        new MAIN("dummy");
    }

    /*----------------------------------------------------------------------------------------------
     * Fields
     *---------------------------------------------------------------------------------------------*/

    private final String name;

    /*----------------------------------------------------------------------------------------------
     * Constructor
     *---------------------------------------------------------------------------------------------*/

    /**
     * Create a new classloader-based principal.
     *
     * @param name The name of the principal.
     */
    public ClassLoaderPrincipal(final String name) {
        // The name is the whole identity of the principal: hashCode, equals and toString all
        // derive from it.
        this.name = name;
    }

    /*----------------------------------------------------------------------------------------------
     * Public methods
     *---------------------------------------------------------------------------------------------*/

    /**
     * Get the principal name.
     *
     * @return String The name of the principal.
     */
    public String getName() {
        return name;
    }

    /**
     * Return the hash code for the principal.
     *
     * @return int The hash code to use.
     */
    public int hashCode() {
        return name.hashCode();
    }

    /**
     * Determine if the specified object is equal to this object.
     *
     * @param other The other object
     * @return boolean True if the object is really equivalent.
     */
    public boolean equals(final Object other) {
        // Equality needs the exact same runtime class, so a SharedLibrary and a MAIN principal
        // with one name differ, as does a plain ClassLoaderPrincipal.
        return other != null && getClass() == other.getClass() && this.getName().equals(((ClassLoaderPrincipal)other).getName());
    }

    /**
     * Get the description of the kind.
     *
     * @return String The description. Defaults to ClassLoaderPrincipal.
     */
    protected String kind() {
        return "ClassLoaderPrincipal";
    }

    /**
     * Get a simple description of the entry.
     *
     * @return String The simple description.
     */
    public String toString() {
        // Example: a SharedLibrary named lib prints as "ClassLoaderPrincipal$SharedLibrary(lib)".
        return kind() + "(" + this.getName() + ")";
    }

    /*----------------------------------------------------------------------------------------------
     * Inner Classes
     *---------------------------------------------------------------------------------------------*/

    /**
     * The shared library principal.
     */
    public static class SharedLibrary extends ClassLoaderPrincipal {
        public SharedLibrary(final String name) {super(name);}
        /**
         * Overriding kind() is what makes toString name the concrete principal kind.
         */
        protected String kind() {
            return "ClassLoaderPrincipal$SharedLibrary";
        }
    }

    /**
     * The MAIN principal.
     */
    public static class MAIN extends ClassLoaderPrincipal {
        public MAIN(final String name) {super(name);}
        /**
         * Overriding kind() is what makes toString name the concrete principal kind.
         */
        protected String kind() {
            return "ClassLoaderPrincipal$MAIN";
        }
    }
}
