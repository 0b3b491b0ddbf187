package oracle.classloader.query;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.classloader.ClassLoaderFilter;
import oracle.classloader.ClassLoaderQuery;
import oracle.classloader.ClassLoaderVisitor;
import oracle.classloader.PolicyClassLoader;
import oracle.classloader.SharedCodeSource;

/**
 * Checks for duplicate classes in loader loaded classes and code-sources.
 *
 * A loaded duplicate is when two or more loaded classes share the same name but are not in fact the same class.
 *
 * A code-source duplicate is when two or more code-sources contain entries with the same path.
 * Often this is a class name converted to a resource path that matches in multiple code-sources.
 * A code-source is redundant when all of its checked entries are duplicates of entries in earlier code-sources.
 */
public class DuplicateClasses extends ClassLoaderQuery {

    /**
     * Limits the code-source search to this loader's search order; null means every loader is
     * considered.
     */
    private PolicyClassLoader loader;
    private boolean includeSystem;
    /**
     * Every loader, always, whatever the arguments; only the code-source list is narrowed by the
     * arguments.
     */
    private List loaders;
    private List codeSources;

    // Matches only application loaders.
    public static final ClassLoaderFilter APPLICATION_FILTER = new ClassLoaderFilter() {
        // Used to leave system loaders out of the code-source scan unless -systemCodeSources is
        // given.
        public boolean match(PolicyClassLoader loader) {
            return loader.isApplicationLoader();
        }
    };

    // Auxiliary visitor to collect the visited loaders.
    private static class LoaderVisitor implements ClassLoaderVisitor {

        private List loaders = new ArrayList();
        private boolean includeSystem;

        /**
         * When includeSystem is false, only application loaders are collected, but visiting still
         * continues through them.
         */
        public LoaderVisitor(boolean includeSystem) {
            this.includeSystem = includeSystem;
        }

        public boolean visit(PolicyClassLoader loader) {
            if (includeSystem || loader.isApplicationLoader())
                loaders.add(loader);
            // Always returns true so the walk continues past loaders that are filtered out.
            return true;
        }

        public List getLoaders() {return loaders;}

    }

    public String getDescription() {
        return "List duplicate classes, both loaded and in code-sources.\n\n" +
                "Args: [loaderName] [-systemCodeSources]\n\n" +
                "By default, all loaders and all application code-sources are checked. " +
                "Use loaderName to limit the code-source search to a specific search path. " +
                "Use -systemCodeSources to include system code-sources.";
    }

    public void createQueryReport(String[] args) throws Exception {

        parseArgs(args);

        // Get duplicate class data.

        Map csIndex = new HashMap(); // Code-source path -> code-sources.
        Map csDuplicateCounts = new HashMap(); // Code-source -> duplicate counts.
        List csDuplicateResources = new ArrayList(); // Paths of duplicate resources.
        List csDuplicateClasses = new ArrayList(); // Paths of duplicate classes.
        List csRedundantCodeSources = new ArrayList(); // Duplicate code-sources containing only duplicates.
        // Loaded duplicates are checked across all loaders, even when a loader name restricts the
        // code-source scan.
        Map loadedDuplicates = collectDuplicateClassesFrom(loaders);
        // The index, counts and lists are all filled in this single pass; the reports that follow
        // only read them.
        collectResourcePathInfo(codeSources, csIndex, csDuplicateCounts, csDuplicateResources, csDuplicateClasses, csRedundantCodeSources) ;

        reportHeader(loadedDuplicates.size());
        reportLoadedDuplicates(loadedDuplicates);
        reportCodeSourcesWithDuplicates(csDuplicateCounts);
        reportRedundantCodeSources(csRedundantCodeSources);
        reportDuplicateResources(csDuplicateResources, csIndex);
        reportDuplicateClasses(csDuplicateClasses, csIndex);

    }

    private void parseArgs(String[] args) {

        for (int i = 0; i < args.length; i++) {

            String arg = args[i];

            // The flag may appear anywhere among the arguments; any other argument is taken as a
            // loader name, and a later name replaces an earlier one.
            if (arg.equalsIgnoreCase("-systemCodeSources"))
                includeSystem = true;
            else {
                loader = findLoader(arg);
                if (loader == null)
                    throw new IllegalArgumentException("Loader \"" + arg + "\" not found.");
            }

        }

        // Computed after argument parsing so the header count always covers every loader.
        loaders = getAllLoaders();

        if (loader == null && includeSystem)
            codeSources = getAllCodeSources();
        else if (loader == null) {
            // A null filter selects every loader.
            ClassLoaderFilter filter = includeSystem ? null : APPLICATION_FILTER;
            List loaderSet = getAllLoaders(filter);
            codeSources = getCodeSourcesOf(loaderSet);
        }
        else {
            // Visit loaders in search order.
            LoaderVisitor visitor = new LoaderVisitor(includeSystem);
            // Search order matters: code-sources keep first-seen order, and redundancy is judged
            // against earlier code-sources.
            visitLoadersInSearchOrder(loader, visitor);
            List loaderSet = visitor.getLoaders();
            codeSources = getCodeSourcesOf(loaderSet);
        }

    }

    /**
     * Attempts to locate duplicate loaded classes.
     *
     * This methods linearly examines the classes loaded by each loader in turn.
     * If classes with the same name are loaded by more than one loader,
     * the classes are added to a list under the duplicated class name.
     *
     * @param loaders the loaders to check.
     * @return a map of duplicated class names mapped to lists of Class objects.
     */
    private static Map collectDuplicateClassesFrom(List loaders) {

        Map names = new HashMap();
        Map duplicates = new HashMap();

        for (Iterator loaderIterator = loaders.iterator(); loaderIterator.hasNext();) {

            PolicyClassLoader loader = (PolicyClassLoader) loaderIterator.next();
            // Each loader's own loaded classes; a name seen in two loaders is a duplicate even if
            // both Class objects came from the same bytes.
            List list = ClassLoaderQuery.getLoadedClasses(loader);

            for (Iterator classIterator = list.iterator(); classIterator.hasNext();) {

                Class cls = (Class)classIterator.next();

                String name = cls.getName();
                Object prev = names.get(name);

                // The first Class seen for a name is only remembered; a duplicate list is made
                // only when a second one appears.
                if (prev == null) {
                    names.put(name, cls);
                    continue;
                }

                List dups = (List)duplicates.get(name);

                // On the second sighting the remembered first Class is added as well, so every
                // list has at least two entries.
                if (dups == null) {
                    dups = new ArrayList();
                    dups.add(prev);
                    duplicates.put(name, dups);
                }

                dups.add(cls);

            }

        }

        return duplicates;
    }

    /**
     * Returns a non-duplicate list of code-sources contained by all the specified loaders.
     * @param loaders the loaders to check.
     * @return a non-duplicate list of code-sources.
     */
    private static List getCodeSourcesOf(List loaders) {

        // The set removes code-sources shared by several loaders, while the list keeps first-seen
        // order, which the redundancy check depends on.
        HashSet set = new HashSet();
        List result = new ArrayList();

        for (Iterator iterator = loaders.iterator(); iterator.hasNext();) {

            PolicyClassLoader loader = (PolicyClassLoader)iterator.next();

            // The argument true is passed through unchanged; its meaning is defined by
            // PolicyClassLoader.
            SharedCodeSource[] sources = loader.getCodeSources(true);

            for (int i = 0; i < sources.length; i++) {

                SharedCodeSource source = sources[i];

                if (!set.contains(source)) {
                    set.add(source);
                    result.add(source);
                }

            }

        }

        return result;
    }

    private void reportHeader(int loadedDuplicatesFound) {
        appendln("-------- Duplicate Classes Query Results -------------");
        appendln();
        append("          Loaders checked: ");
        appendln(loaders.size());
        append("  Loaded duplicates found: ");
        appendln(loadedDuplicatesFound);
        append("     Code-sources checked: ");
        appendln(codeSources.size());
        appendln();
    }

    private void reportCodeSourcesWithDuplicates(Map duplicateCounts) {

        append("Code-sources containing duplicates: ");
        appendln(duplicateCounts.size());
        appendln();

        // Order comes from a HashMap, so rows are not in scan order.
        int lineNumber = 1;

        for (Iterator iterator = duplicateCounts.entrySet().iterator(); iterator.hasNext();) {

            Map.Entry e = (Map.Entry) iterator.next();
            SharedCodeSource cs = (SharedCodeSource) e.getKey();
            // counts[0] holds class duplicates and counts[1] resource duplicates, as filled by
            // collectResourcePathInfo.
            int[] counts = (int[]) e.getValue();

            indentLineNumber(lineNumber++);
            appendDisplayPath(cs);
            append(". Duplicate classes: ");
            append(counts[0]);
            append(", resources: ");
            appendln(counts[1]);

        }

        appendln();
    }

    private void reportDuplicateResources(List duplicateResources, Map index) {
        append("Duplicate resources by resource path: ");
        reportDuplicatesByPath(duplicateResources, index);
    }

    private void reportDuplicateClasses(List duplicateClasses, Map index) {
        append("Code-source sets containing duplicate classes: ");
        reportDuplicatesByCodeSource(duplicateClasses, index);
    }

    private void reportRedundantCodeSources(List redundantCodeSources) {
        append("Code-sources containing identical resource paths: ");
        int duplicateCount = redundantCodeSources.size();
        appendln(duplicateCount);
        appendln();
        for (int i = 0; i < duplicateCount; i++) {
            indentLineNumber(i + 1);
            SharedCodeSource cs = (SharedCodeSource) redundantCodeSources.get(i);
            appendCodeSourceAndLoaders(cs);
            appendln();
        }
        appendln();
    }

    private void appendCodeSourceAndLoaders(SharedCodeSource cs) {
        appendDisplayPath(cs);
        append(", in use by: ");
        // Subscriber slots may be null; they are skipped.
        PolicyClassLoader[] subscribers = cs.getSubscribers().getSubscribers();
        int shown = 0;
        for (int i = 0; i < subscribers.length; i++) {
            if (subscribers[i] != null) {
                if (shown++ > 0)
                    append(", ");
                append(subscribers[i].getDisplayName());
            }
        }
    }

    /**
         * Appends the duplicate specified resource descriptions to the report, grouped by resource path.
         * An example showing two duplicate paths, each with two code-sources:
         * <PRE>
         *
         * 2
         *
         *  1. /com/p1/C1.class, found in:
         *              /d/cls1, in use by: default.root, default.app, default.wls
         *              /s1.jar, in use by: default.root, default.app
         *  2. /com/p1/C2.class, found in:
         *              /d/cls1, in use by: default.root, default.app, default.wls
         *              /s1.jar, in use by: default.root, default.app
         *
         * </PRE>
         * @param duplicatePaths a list of duplicate resource paths.
         * @param index the code-source index used to build the list.
         */
    private void reportDuplicatesByPath(List duplicatePaths, Map index) {

        int duplicateCount = duplicatePaths.size();
        appendln(duplicateCount);
        appendln();

        for (int i = 0; i < duplicateCount; i++) {

            String key = (String) duplicatePaths.get(i);

            indentLineNumber(i + 1);
            append(key);
            append(", found in: ");
            appendln();
            // Only paths placed in the duplicate lists reach here, and those always map to a List
            // of two or more code-sources.
            List sources = (List) index.get(key);

            for (Iterator iterator = sources.iterator(); iterator.hasNext();) {
                SharedCodeSource cs = (SharedCodeSource) iterator.next();
                indent();
                indent();
                // One extra space for single-digit line numbers keeps the code-source column
                // aligned with two-digit entries.
                if (i + 1 < 10)
                    append(" ");
                appendCodeSourceAndLoaders(cs);
                appendln();
            }
        }

        appendln();
    }

    /**
     * Appends the list of duplicate class paths to the report, grouped by code-source set.
     * Example:
     * <PRE>
     *
     *  1. /d/cls1, in use by: default.root, default.app, default.wls
     *     /s1.jar, in use by: default.root, default.app
     *
     *              com/p1/C1.class
     *              com/p1/C2.class
     *
     * </PRE>
     * @param duplicatePaths a list of duplicate class entry paths.
     * @param index the code-source index used in generating the list.
     */
    private void reportDuplicatesByCodeSource(List duplicatePaths, Map index) {

        // Keyed by the code-source List itself, so paths found in exactly the same code-sources in
        // the same order form one group; List equality compares elements.
        HashMap codeSources = new HashMap();

        for (int i = 0; i < duplicatePaths.size(); i++) {

            String key = (String) duplicatePaths.get(i);
            List sources = (List) index.get(key);
            // These lists can still grow while a key is in this map only if the index is scanned
            // again; here the scan has already finished.
            List paths = (List) codeSources.get(sources);
            if (paths == null) {
                paths = new ArrayList();
                codeSources.put(sources, paths);
            }
            paths.add(key);

        }

        int duplicateCount = codeSources.size();
        appendln(duplicateCount);
        appendln();

        int lineNumber = 1;

        for (Iterator iterator = codeSources.entrySet().iterator(); iterator.hasNext();) {

            Map.Entry e = (Map.Entry) iterator.next();
            List sources = (List) e.getKey();
            List paths = (List) e.getValue();

            int indentCount = 0;

            for (Iterator sourceIterator = sources.iterator(); sourceIterator.hasNext();) {
                SharedCodeSource cs = (SharedCodeSource) sourceIterator.next();
                if (indentCount == 0) {
                    // The width of the number prefix is measured in the buffer so later
                    // code-sources in the group line up under the first.
                    StringBuffer buffer = getReportBuffer();
                    int startLength = buffer.length();
                    indentLineNumber(lineNumber++);
                    int endLength = buffer.length();
                    indentCount = endLength - startLength;
                }
                else
                    appendSpaces(indentCount);
                appendCodeSourceAndLoaders(cs);
                appendln();
            }

            appendln();

            for (Iterator pathIterator = paths.iterator(); pathIterator.hasNext();) {
                String path = (String)pathIterator.next();
                indent();
                indent();
                append(path);
                appendln();
            }
            appendln();
        }

        appendln();

    }

    /**
     * Performs code-source scanning and collects resource path information into
     * the specified maps and lists.
     *
     * On return
     * <UL>
     * <LI>The <code>index</code> map will contain the full set of all resources paths in the specified code-sources.
     * The value for each path entry is either a code-source for a single use path, or a codesource list (allocated by this method) if the path is not unique.</LI>
     * <LI>The <code>duplicateClasses</code> and <code>duplicateResources</code> lists will contain the paths of all classes and resources found in more than one code-source.</LI>
     * <LI>The <code>duplicateCounts</code> map will contain a two-element array (class dups, resource dups)
     * for each code-source that contains at least one duplicate.</LI>
     * <LI>The <code>redundantCodeSources</code> list will contain any code-sources whose checked entries are all duplicates.</LI>
     * </UL>
     *
     * @return the number of class entries found.
     */
    public static int collectResourcePathInfo(List codeSources,
                                              Map index,
                                              Map duplicateCounts,
                                              List duplicateResources,
                                              List duplicateClasses,
                                              List redundantCodeSources) throws IOException {

        int classesFound = 0;

        for (Iterator iterator = codeSources.iterator(); iterator.hasNext();) {

            SharedCodeSource cs = (SharedCodeSource) iterator.next();

            // Native-only code-sources are skipped entirely and count toward no totals.
            if (!shouldInclude(cs))
                continue;

            int checkedCount = 0;
            int duplicateCount = 0;
            // Entry order within a code-source decides nothing; only code-source order decides
            // which one counts as the earlier one.
            String[] paths = cs.listFilePaths();

            for (int i = 0; i < paths.length; i++) {

                String key = paths[i];

                // Directories and manifests are not counted as checked, so they do not prevent a
                // code-source from being redundant.
                if (!shouldInclude(key))
                    continue;

                checkedCount++;
                boolean isClass = key.endsWith(".class");
                if (isClass)
                    classesFound++;

                Object value = index.get(key);
                boolean isDuplicate = false;

                // The index holds either a single code-source or a List, so a List-valued entry
                // must not be confused with a code-source.
                if (value == null)
                    index.put(key, cs); // A value == unique code-source.
                else if (value instanceof List) {
                    // A value == the codesource list.
                    isDuplicate = true;
                    List list = (List) value;
                    list.add(cs);
                }
                else {
                    // A unique mapping already exists, so switch to a codesource list for this path.
                    isDuplicate = true;
                    // A path is added to a duplicate list only on its second sighting, so each
                    // path appears there once however many code-sources hold it.
                    if (isClass) {
                        duplicateClasses.add(key);
                    }
                    else {
                        duplicateResources.add(key);
                    }
                    // The first holder is not counted as a duplicate; only the later code-sources
                    // are.
                    ArrayList list = new ArrayList();
                    list.add(value);
                    list.add(cs);
                    index.put(key, list);
                }

                if (isDuplicate) {
                    duplicateCount++;
                    int[] counts = (int[]) duplicateCounts.get(cs);
                    if (counts == null) {
                        counts = new int[]{0, 0};
                        duplicateCounts.put(cs, counts);
                    }
                    if (isClass)
                        counts[0]++;
                    else
                        counts[1]++;
                }
            }

            // A code-source whose checked entries are all duplicates of earlier ones is redundant.
            // One with no checked entries also matches (0 == 0).
            if (duplicateCount == checkedCount)
                redundantCodeSources.add(cs);
        }

        return classesFound;
    }

    /**
     * Returns true for a code-source if it is not native-only.
     * @param cs the code-source.
     * @return return true to include this code-source in the scan.
     */
    private static boolean shouldInclude(SharedCodeSource cs) {
        return !cs.nativeOnly();
    }

    /**
     * Returns false for entries that should be ignored (directories and MANIFEST, in particular).
     * @param path the path to check
     * @return true to include this entry in the scan.
     */
    private static boolean shouldInclude(String path) {
        // Entries ending with a slash are directory entries.
        if (path.endsWith("/"))
            return false;

        // A manifest with no slash in its path is not excluded.
        int index = path.lastIndexOf("/");
        if (index >= 0) {
            String fileName = path.substring(index+1);
            if (fileName.equalsIgnoreCase("manifest.mf"))
                return false;
        }

        return true;
    }


    /**
     * Appends the loaded duplicates description report to the inherited report buffer.
     * Example:
     *
     * <PRE>
     * Loaded duplicates: 2
     *
     *  1. com.test.Car, by:
     *              multitenant.w1 (from file:/tmp/cls/c1/)
     *              multitenant.w3 (from file:/tmp/cls/c3/)
     *
     *  2. com.test.Manager, by:
     *              multitenant.w1 (from file:/tmp/cls/c1/)
     *              multitenant.w3 (from file:/tmp/cls/c3/)
     *
     * </PRE>
     * @param duplicates the duplicate class set.
     */
    private void reportLoadedDuplicates(Map duplicates) {
        append("Loaded duplicates: ");
        appendln(duplicates.size());
        appendln();
        int lineNumber = 1;
        for (Iterator iterator = duplicates.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry e = (Map.Entry) iterator.next();
            String name = (String) e.getKey();
            List dups = (List) e.getValue();
            indentLineNumber(lineNumber++);
            append(name);
            append(", by: ");
            appendln();
            for (Iterator dupIterator = dups.iterator(); dupIterator.hasNext();) {
                Class cls = (Class) dupIterator.next();
                // Lists are in loader visiting order, so the first entry is the first loader in
                // which the name was seen.
                indent(2);
                append(getLoaderNameFor(cls));
                append(" (from ");
                append(getCodeSourceFor(cls));
                appendln(").");
            }
            appendln();
        }
        appendln();
    }

}
