/*
 * Loads a named class through a chosen loader, by loadClass or Class.forName, and reports the
 * class, its defining loader and its code-source. Arguments are parsed into fields first. Then
 * load builds a list holding the requested class followed by any dependencies, all loaded from the
 * same loader and optionally sorted by name. Any Throwable from loading, running main or resolving
 * dependencies is reported as a failure instead of being thrown.
 */
package oracle.classloader.query;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import oracle.classloader.ClassLoaderQuery;
import oracle.classloader.PolicyClassLoader;
import oracle.classloader.util.ClassDependencies;

/**
 * Causes a loader to load a named class, if possible.
 *
 */
public class LoadClass extends ClassLoaderQuery {

    // Prefixes to ignore when finding dependencies.
    private static final String[] IGNORE_PACKAGES = new String[] {"java."};

    /**
     * These fields are set only by parseArgs, which turns flags on but never resets them to false.
     */
    private String className;
    private PolicyClassLoader loader;
    private boolean useClassForName;
    private boolean checkDependencies;
    private boolean recurse;
    private boolean sort;
    private boolean invokeMain;

    public String getDescription() {
        return "Call loadClass() or Class.forName() using a specified loader and report the results.\n\n" +
                "Args: className [loaderName] [-forName] [-depends] [-r] [-sort]\n\n" +
                "Uses loadClass() unless -forName is specified. " +
                "Uses the default app root loader if not specified. " +
                "If -depends is specified, all direct dependencies of the class will be loaded and listed. " +
                "Use -r to recursively load all dependencies (will not recurse into java.* classes). " +
                "Use -sort to sort the dependency list by class name.";
    }

    public void createQueryReport(String[] args) throws Exception {

        parseArgs(args);

        // The call description is appended before loading, so the success or failure text that
        // follows finishes the same line.
        if (useClassForName) {
            append("Calling Class.forName(\"");
            append(className);
            append("\", true, ");
            append(loader.getDisplayName());
            append(")");
        }
        else {
            append("Calling loadClass(\"");
            append(className);
            append("\") on ");
            append(loader.getDisplayName());
        }

        // Catching Throwable lets errors such as NoClassDefFoundError be reported, not only
        // checked exceptions.
        try {

            List list = load(className, loader, useClassForName, checkDependencies, recurse, sort, invokeMain);

            appendln(" returned:");
            appendln();

            // Index 0 is the requested class; -sort orders only the dependencies after it.
            Class clz = (Class) list.get(0);

            append("          Class: ");
            appendClass(clz);
            appendln();
            append("Defining loader: ");
            appendLoader(clz);
            appendln();
            append("    Code-Source: ");
            appendCodeSource(clz);
            appendln();

            int size = list.size();

            // The list grows past one element only when dependencies were requested and at least
            // one was found.
            if (size > 1) {

                appendln();

                if (recurse)
                    appendln("All dependencies ('java.*' only if direct dependencies):");
                else
                    appendln("Direct dependencies:");

                appendln();

                for (int i = 1; i < size; i++) {

                    // Numbering starts at 1 and matches the list index, because index 0 is the
                    // requested class.
                    indentLineNumber(i);
                    clz = (Class) list.get(i);
                    appendClass(clz);
                    append(". Loader: ");
                    appendLoader(clz);
                    append(". Code-Source: ");
                    appendCodeSource(clz);
                    appendln();

                }

            }

            appendln();

        }
        catch (Throwable e) {
            appendln(" failed: ");
            appendln();
            appendln(e.toString());
        }

    }

    protected void appendClass(Class clz) {
        append(clz.getName());
    }

    protected void appendLoader(Class clz) {
        append(getLoaderNameFor(clz));
    }

    protected void appendCodeSource(Class clz) {
        append(getCodeSourceDescriptionFor(clz));
    }

    public static List load(String className, PolicyClassLoader loader,
                            boolean useClassForName, boolean checkDependencies,
                            boolean recurse, boolean sort,
                            boolean invokeMain) throws Exception {

        List result = new ArrayList();

        Class clz = null;

        // forName is called with initialize set to true, so this branch runs the class's static
        // initializers.
        if (useClassForName)
            clz = Class.forName(className, true, loader);
        else
            clz = loader.loadClass(className);

        // getDeclaredMethod finds only a main declared on this class that takes a String[]. It is
        // invoked with a null receiver and an empty argument array, before any dependencies are
        // resolved, so an exception from main stops the load.
        if (invokeMain) {
            Method main = clz.getDeclaredMethod("main", String[].class);
            main.invoke(null, new Object[] {new String[0]});
        }

        result.add(clz);

        if (checkDependencies) {

            // IGNORE_PACKAGES is passed along so that classes whose names start with java. are
            // handled as ClassDependencies decides.
            List deps = ClassDependencies.getDependencies(className,
                                                          loader,
                                                          recurse,
                                                          IGNORE_PACKAGES);
            for (Iterator iterator = deps.iterator(); iterator.hasNext();) {
                String name = (String) iterator.next();
                clz = loader.loadClass(name); // Always get dependencies from the same loader.
                result.add(clz);
            }

        }

        // subList is a view, so sorting it reorders result in place while index 0 stays put. With
        // no dependencies the view is empty and nothing changes.
        if (sort)
            Collections.sort(result.subList(1, result.size()), new ClassNameComparator());

        return result;
    }

    public static class ClassNameComparator implements Comparator {
        /**
         * Classes with the same name from different loaders compare as equal. Collections.sort is
         * stable, so they keep their loading order.
         */
        public int compare(Object o1, Object o2) {
            String name1 = ((Class) o1).getName();
            String name2 = ((Class) o2).getName();
            return name1.compareTo(name2);
        }
    }

    private void parseArgs(String[] args) {
        // An empty args array throws ArrayIndexOutOfBoundsException here. createQueryReport calls
        // parseArgs outside its try block, so that exception propagates.
        className = args[0];
        for (int i = 1; i < args.length; i++) {
            String arg = args[i];
            if (arg.equalsIgnoreCase("-forName"))
                useClassForName = true;
            else if (arg.equalsIgnoreCase("-depends"))
                checkDependencies = true;
            else if (arg.equalsIgnoreCase("-r")) {
                checkDependencies = true;
                recurse = true;
            }
            else if (arg.equalsIgnoreCase("-sort"))
                sort = true;
            else if (arg.equalsIgnoreCase("-invokeMain"))
                invokeMain = true;
            else {
                // Any unrecognized token is taken as a loader name, so a misspelled flag ends as
                // "not found". When several names are given, the last one wins.
                loader = findLoader(arg);
                if (loader == null)
                    throw new IllegalArgumentException("Loader \"" + arg + "\" not found.");
            }
        }
        // Without a loader name, default.root is tried first, then the main loader.
        if (loader == null) {
            loader = findLoader("default.root");
            if (loader == null)
                loader = getMainLoader();
        }
    }

}
