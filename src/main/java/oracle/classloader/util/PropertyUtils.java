package oracle.classloader.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Static helpers for reading system properties.
 */
public class PropertyUtils {

    private PropertyUtils() {
    }

    /**
     * A property set with no value ("-Dkey") counts as true.
     *
     * @return the default when the property is not set, else true for an empty value or "true"
     * in any case, false for anything else
     */
    public static boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        // "-Dkey" and "TRUE" give true; "yes" and "1" give false.
        return value.length() == 0 || value.equalsIgnoreCase("true");
    }

    /**
     * @return the value of the system property, or the default when it is not set
     */
    public static String getProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    /**
     * Splits a system property holding a path list at File.pathSeparator, dropping empty entries.
     *
     * @param propertyName the name of the system property
     * @return a new modifiable list of the path strings; empty when the property is not set
     */
    public static List getPathsFromProperty(String propertyName) {
        // A new list is made on each call, so callers may change it.
        List result = new ArrayList();
        String value = System.getProperty(propertyName);
        if (value != null) {
            // Runs of separators and those at the ends are skipped. On Unix, "/a::/b:" gives "/a"
            // and "/b".
            StringTokenizer tokens = new StringTokenizer(value, File.pathSeparator);
            while (tokens.hasMoreTokens()) {
                String path = tokens.nextToken();
                if (path.length() > 0) {
                    result.add(path);
                }
            }
        }
        return result;
    }
}
