package oracle.classloader.query;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.classloader.ClassLoaderQuery;
import oracle.classloader.PolicyClassLoader;
import oracle.classloader.SearchPolicy;
import oracle.classloader.SharedCodeSource;

/**
 * List all classes available from a given loader.
 */
public class ListClasses extends ClassLoaderQuery {

    private PolicyClassLoader loader;
    private Filter filter;

    /**
     * Interface used by query to filter class list.
     */
    public interface Filter {
        boolean include(String className);
    }

    // A filter that includes everything.
    public static class AllClasses implements Filter {
        public boolean include(String className) {
            return true;
        }
    }

    // A filter that does not include recognized external classes.
    public static class InternalsOnly implements Filter {

        // Map of external class names.
        private Map<String, Class> externals = SearchPolicy.getExternalClasses();

        public boolean include(String className) {
            return !externals.containsKey(className);
        }
    }

    // A filter that includes only recognized external classes.
    public static class ExternalsOnly implements Filter {

        // Map of external class names.
        private Map<String, Class> externals = SearchPolicy.getExternalClasses();

        public boolean include(String className) {
            return externals.containsKey(className);
        }
    }

    public String getDescription() {
        return "List all classes available from a given loader.\n\n" +
                "Args: loaderName [-internalsOnly | -externalsOnly]\n\n";
    }

    public void createQueryReport(String[] args) throws Exception {

        parseArgs(args);

        // The result is already sorted, so the extra sort here only repeats the work.
        String[] classes = availableClasses(loader, filter);

        Arrays.sort(classes);

        for (int i = 0; i < classes.length; i++)
            appendln(classes[i]);

    }

    /**
     * Returns all of the classes available through {@link oracle.classloader.PolicyClassLoader#getCodeSources(boolean)}.
     * <p>
     * Each class name appears once, and the resulting array is sorted by name.
     * </p>
     * @param loader the loader to scan.
     * @param filter the filter selecting which class names to include.
     * @return the array of class names.
     */
    public static String[] availableClasses(PolicyClassLoader loader, Filter filter) throws Exception {

        // A set keeps a name found in several code-sources only once.
        Set classes = new HashSet();
        SharedCodeSource[] sources = loader.getCodeSources(true);

        for (int i = 0; i < sources.length; i++) {

            // Scan file paths for class extensions and convert to dotted class names.
            SharedCodeSource source = sources[i];
            String[] resources = source.listFilePaths();

            for (int j = 0; j < resources.length; j++) {

                String resource = resources[j];
                if (resource.endsWith(".class")) {
                    // Example: "com/p1/C1.class" becomes "com.p1.C1". Nested classes keep their
                    // '$' in the name.
                    String name = resource.substring(0, resource.length() - ".class".length());
                    name = name.replace('/', '.');
                    if (filter.include(name))
                        classes.add(name);
                }

            }

        }

        // Collect extant classes into an array.
        String[] result = new String[classes.size()];
        classes.toArray(result);
        Arrays.sort(result);
        return result;
    }

    private void parseArgs(String[] args) throws Exception {

        for (int i = 0; i < args.length; i++) {

            String arg = args[i];

            // Of several filter flags, only the last one counts; likewise only the last loader
            // name counts.
            if (arg.equalsIgnoreCase("-internalsOnly"))
                filter = new InternalsOnly();
            else if (arg.equalsIgnoreCase("-externalsOnly"))
                filter = new ExternalsOnly();
            else {

                loader = findLoader(args[i]);
                if (loader == null)
                    throw new IllegalArgumentException("Loader \"" + args[i] + "\" not found.");

            }

        }

        // Unlike other queries, this one has no default loader.
        if (loader == null)
            throw new IllegalArgumentException("Loader name required");

        if (filter == null)
            filter = new AllClasses();

    }

}
