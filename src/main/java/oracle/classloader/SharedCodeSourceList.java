package oracle.classloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import oracle.classloader.util.ClassLoadLogger;

/**
 * 
 * SharedCodeSourceList implements the ordered sub-set of the 
 * global CodeSource list which a given class-loader wants to
 * use to find its classes.
 * <p>
 * Each entry in the list specifies a code-source and a protection
 * policy for the code-source. 
 * <p>
 * Code-sources which were not specified by the actual indexed URL
 * elements, but were instead specified in another code-source's
 * Class-Path attribute are marked specially as "from manifest".
 * 
 * SEE SharedCodeSource
 *
 * 
 */

public class SharedCodeSourceList
{
    public static class Entry
    {
        /**
         * Returns true if this entry should check the code source's manifest.
         */
        protected boolean shouldCheckManifest(PolicyClassLoader packageOwner)
        {
            // Every origin that configured this code source for the package owner must allow
            // manifest checking; a single origin that doesn't is enough to skip the manifest
            // Class-Path.
            ConfigurationOrigin[] origins = _source.getSubscribers().getOriginsFor(packageOwner);
            
            for(int i = 0; i < origins.length; i++)
            {
                ConfigurationOrigin origin = origins[i];
                if (!origin.getType().shouldManifestBeChecked())
                    return false;
            }
            // With no origins at all the loop never runs, so the manifest is checked.
            return true;
        }

        protected Entry() {}
        /**
         * Copies the source, protection and manifest flag but not the link, so an index can chain
         * copies into its own per-package lists without touching the main list.
         */
        public Entry(Entry in)
        {
            _source = in._source;
            _protection = in._protection;
            _fromManifest = in._fromManifest;
        }

        public Entry(SharedCodeSource source,ProtectionPolicy protection,boolean fromManifest)
        {
            _source = source;
            _protection = protection;
            _fromManifest = fromManifest;
        }
        
        /**
         * Returns the {@link SharedCodeSource}
         * @return The {@link SharedCodeSource}
         */
        public SharedCodeSource getSource()
        {
            return _source;
        }
        
        /**
         * Returns the protection policy
         * @return The {@link ProtectionPolicy}
         */
        public ProtectionPolicy getProtection()
        {
            return _protection;
        }
        
        /**
         * Returns true if this entry was loaded from a code sources manifest's classpath
         * @return True if this entry was loaded from a code sources manifest's classpath
         */
        public boolean isFromManifest()
        {
            return _fromManifest;
        }
        
        /**
         * Return the next entry in the SharedCodeSourceList.
         * @param includeManifestSource If true, include entries which were loaded from a code sources manifest classpath.
         * @return The next entry
         */
        public Entry getNext(boolean includeManifestSource)
        {
            // With includeManifestSource false, this skips over any run of manifest entries and
            // returns the first direct entry after it, or null when only manifest entries remain.
            Entry result = _next;
            if (!includeManifestSource) {
            	while ( (result != null) && (result.isFromManifest() == true) ) {
                    result = result._next;
                }
            }
            	
            return result;
        }

        /**
         * Sets the next entry and returns the previous one.
         */
        public Entry setNext(Entry next)
        {
            Entry old = _next;
            _next = next;
            return old;
        }
        
        private boolean _fromManifest;
        private SharedCodeSource _source;
        private ProtectionPolicy _protection;
        private Entry _next;
    }

    /**
     * Create an empty SharedCodeSourceList
     */ 
    public SharedCodeSourceList(PolicyClassLoader loader)
    {
        _owner = loader;
        _index = loader.getConfigurationPolicy().createIndex();
    }

    /**
     * Add a SharedCodeSource to the list.  Note that one can add the same
     * SharedCodeSource multiple times
     * @param source      The code source
     * @param protection  The code source's protection policy
     * @return new list entry
     */
    public Entry add(SharedCodeSource source,ProtectionPolicy protection)
    {
        // The entry is linked and indexed before the manifest subscription. Entries that the
        // subscription adds through addFromManifest will therefore come after this one.
        Entry entry = new Entry(source,protection,false);
        addEntry(entry);
        if (entry.shouldCheckManifest(_owner)) source.subscribeManifestClassPath(_owner,this,protection);

        return entry;
    }

    /**
     * Add a SharedCodeSource into a list from a Manifest Classpath
     * @param  source      The code source
     * @param  protection  The code source's protection policy
     */
    public void addFromManifest(SharedCodeSource source,ProtectionPolicy protection)
    {
        // Manifest entries go through the same manifest check, so a Class-Path chain can keep
        // adding entries, one level at a time.
        Entry entry = new Entry(source,protection,true);
        addEntry(entry);
        if (entry.shouldCheckManifest(_owner)) source.subscribeManifestClassPath(_owner,this,protection);
    }

    /**
     * Appends to the tail so that search order matches the order of addition. The same source may
     * appear more than once.
     */
    private void addEntry(Entry entry)
    {
        if(_head == null)
            _head = _tail = entry;
        else {
            _tail._next = entry;
            _tail = entry;
        }
        if (_index != null)
        {
            try
            {
                // Index entries are copies, so a failed update leaves the main list unchanged.
                _index.update(entry);
            }
            catch (Exception e)
            {
                ClassLoadLogger.logException("Could not build index",e,false);
                // When the index cannot be built, it is replaced with a linear index that returns
                // the head of the whole list for every package. Lookups still work, only without
                // narrowing.
                _index = new LinearIndex(this);
            }
        }
    }

    /**
     * Returns the first entry in the list.
     * @return The first entry in the list
     */
    public Entry getFirst()
    {
        return _head;
    }

    /**
     * Attempts to resolve the extension dependencies of every {@link SharedCodeSource}
     * in the list and also marks the list as committed
     */
    public void resolveExtensionDependencies()
    {
        // The list is marked committed only after every entry, including manifest entries, has
        // been resolved.
        resolveExtensionDependencies(_head);
        _committed = true;
    }
    
    /**
     * Attempts to resolve the extension dependencies of every {@link SharedCodeSource}
     * in the list from the point of the supplied entry to the end of the list.
     * @param entry First entry to start resolving from
     */
    public void resolveExtensionDependencies(Entry entry)
    {
        while(entry != null)
        {
            ExtensionDependency.resolveAll(entry.getSource(),_owner);
            entry = entry.getNext(true);
        }
    }
    
    /**
     * Returns the list of {@link SharedCodeSource}'s that are in the list.
     * @param includeManifestSources If true, include entries which were loaded from a code sources manifest classpath.
     * @return An array of {@link SharedCodeSource}'s
     */
    public SharedCodeSource[] getCodeSources(boolean includeManifestSources)
    {
        ArrayList list = new ArrayList();
        Entry entry = getFirst();
        while(entry != null)
        {
            // This test is redundant, because getNext(false) already skips manifest entries. It
            // still matters for the head, which is reached through getFirst and may itself be a
            // manifest entry.
            if(includeManifestSources == true || entry.isFromManifest() == false)
            {
                list.add(entry.getSource());
            }
            entry = entry.getNext(includeManifestSources);
        }
        SharedCodeSource[] result = new SharedCodeSource[list.size()];
        list.toArray(result);
        return result;
    }

    /**
     * Visits every {@see SharedCodeSource} in the list.
     * @param visitor Used to visit each source
     * @param includeManifestSources If true, include entries which were loaded from a code sources manifest classpath.
     * @return  true if every source was visited.  A false return is an indication that the visitor terminated the iteration early.
     */
    public boolean visitCodeSources(CodeSourceVisitor visitor,boolean includeManifestSources)
    {
        Entry entry = getFirst();
        while(entry != null)
        {
            // The head can be a manifest entry, because getFirst does not filter. Later entries
            // are filtered by getNext.
            if(includeManifestSources == false && entry.isFromManifest() == true)
            {
                entry = entry.getNext(includeManifestSources);
                continue;
            }
            if(visitor.visit(entry.getSource(),_owner) == false)
                return false;
            entry = entry.getNext(includeManifestSources);
        }
        return true;
    }

    /**
     * Removes the list as subscribers from all of their respective code sources
     */
    public void unsubscribe()
    {
        Entry entry = getFirst();
        while(entry != null)
        {
            entry.getSource().unsubscribe(_owner);
            // Manifest entries are included as well, so every source that this owner subscribed to
            // is released.
            entry = entry.getNext(true);
        }
    }
    
    /**
     * Returns the list's owner
     * @return Returns the list's owner
     */
    public PolicyClassLoader getOwner()
    {
        return _owner;
    }

    /**
     * Returns the list's index
     * @return Returns the list's index
     */
    Index getIndex()
    {
        return _index;
    }

    /**
     * An index over a shared code-source list which can help 
     * the list quickly determine the subset of code-sources within
     * the list that contain a resource which has a specific package prefix.
     * @see Entry (created by {@link ConfigurationPolicy#createIndex()})
     */
    public static interface Index
    {
        /**
         * Adds the entry's code-source to the index.
         * @param entry new list entry
         * @exception Exception  Index could not be updated with entry
         */
        public void update(Entry entry) throws Exception;

        /**
         * Returns the head of the list of code-sources that contain a resource in a given package
         * @param packagePath Package path information
         * @return {@see Entry}.
         */
        public Entry find(String packagePath);
    }
    
    // pseudo index that will be used if the real index could not be built.
    static class LinearIndex implements Index
    {
        SharedCodeSourceList list;
        LinearIndex(SharedCodeSourceList list)
        {
            this.list = list;
        }
        /**
         * Does nothing on purpose: find always returns the whole list, so there is nothing to
         * record.
         */
        public void update(Entry entry) throws Exception {}
        public Entry find(String packagePath)
        {
            return list.getFirst();
        }
    }

    /**
     * Builds the index from file paths. Each resource counts toward the package of its directory,
     * for example "a/b/C.class" goes under "a/b". Files with no '/' (root-level files) are never
     * indexed.
     */
    static class RuntimeIndex1 implements Index
    {
        public void update(Entry entry) throws Exception
        {
            SharedCodeSource source = entry._source;
            String[] files = source.listFilePaths();
            OUTER: for(int i = 0;i < files.length;i++)
            {
                String resource = files[i];
                int idx = resource.lastIndexOf('/');
                if(idx >= 0)
                {
                    String packagePath = resource.substring(0,idx);
                    Entry current = (Entry) _table.get(packagePath);
                    if(current == null)
                    {
                        // The first source found for a package starts that package's chain, using
                        // a copy of the list entry.
                        current = new Entry(entry);
                        _table.put(packagePath,current);
                        continue OUTER;
                    }
                    while(true)
                    {
                        // A source already present in this chain is skipped, so a jar that holds
                        // many files in one package is added only once. The check compares
                        // references.
                        if(current._source == source)
                            continue OUTER;
                        if(current._next == null)
                            break;
                        current = current._next;
                    }
                    // New sources go at the end, so each chain keeps the list's search order.
                    current._next = new Entry(entry);
                }
            }
        }

        public Entry find(String packagePath)
        {
            return (Entry) _table.get(packagePath);
        }

        private Map _table = new HashMap();
    }

    /**
     * Same chaining as RuntimeIndex1, but keyed by the package paths that the source reports
     * directly, so root-level files are not dropped by a '/' test.
     */
    static class RuntimeIndex2 implements Index
    {
        public void update(Entry entry) throws Exception
        {
            SharedCodeSource source = entry._source;
            String[] packages = source.listPackagePaths();
            for(int i = 0;i < packages.length;i++)
            {
                String packagePath = packages[i];
                Entry current = (Entry) _table.get(packagePath);
                if(current == null)
                {
                    current = new Entry(entry);
                    _table.put(packagePath,current);
                }
                else
                {
                    while(true)
                    {
                        // Stops when the source already appears in the chain, so a package gets at
                        // most one entry per source.
                        if(current._source == source)
                            break;
                        if(current._next == null)
                        {
                            current._next = new Entry(entry);
                            break;
                        }
                        current = current._next;
                    }
                }
            }
        }

        public Entry find(String packagePath)
        {
            return (Entry) _table.get(packagePath);
        }

        private Map _table = new HashMap();
    }

    /**
     * A shared entry with no source, protection or link.
     */
    static final Entry MARKER = new Entry();

    /**
     * Whether the extension dependencies of the list have been resolved.
     */
    private boolean _committed;

    /**
     * The index.
     * @see SharedCodeSourceList.Index
     */
    private Index _index;

    /**
     * The owner of the list.
     * @see PolicyClassLoader
     */
    private PolicyClassLoader _owner;

    /**
     * The head of the list.
     */
    private Entry _head;

    /**
     * The tail of the list.
     */
    private Entry _tail;
}
