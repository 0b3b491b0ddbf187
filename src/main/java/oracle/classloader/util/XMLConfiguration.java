/*
 * Builds the initial class-loader hierarchy from a boot XML document. A SAX parse drives
 * startElement and endElement, which check each element's nesting and its exact attribute set,
 * expand ${property} references, create or reconfigure the shared, system and main loaders, and
 * add code sources to whichever loader is current. Shared-library imports that cannot be found
 * mid-parse are queued, and class names marked as external are gathered per code source into a
 * static list. configureLoaders must be called once after construction: it parses the stream,
 * closes it, and then doPostProcessing resolves the queued imports, bulk-loads the external
 * classes and exposes them through the API loader's search policy. Scope lives in
 * enclosingElementType plus the current loader and code-source fields, which the end-element
 * handler resets.
 */
package oracle.classloader.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import oracle.classloader.ClassLoaderQuery;
import oracle.classloader.ConfigurationOrigin;
import oracle.classloader.ConfigurationPolicy;
import oracle.classloader.ConfigurationType;
import oracle.classloader.PolicyClassLoader;
import oracle.classloader.ProtectionPolicy;
import oracle.classloader.RecoverableByteBuffer;
import oracle.classloader.SearchPolicy;
import oracle.classloader.SharedCodeSource;
import oracle.classloader.SharedCodeSourceSet;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One instance serves as both the SAX content handler for its own reader and the resulting loader
 * configuration, so its parse state belongs to a single document and a single configureLoaders
 * call.
 */
public class XMLConfiguration extends DefaultHandler implements InitialLoadersConfiguration
{
    //
    // Constants
    //

    private static final String DEFAULT_EXTENSION_PROPERTY        =
            ClassLoadEnvironment.getDefaultExtensionKey();

    /**
     * Used as the main loader's default-extension-directory when <main-class-loader> omits that
     * attribute; the property key on the line above is the matching default for
     * extension-property.
     */
    private static final String DEFAULT_EXTENSION_DIRECTORY       = 
            ClassLoadEnvironment.getDefaultExtensionDirectory();

    /**
     * The API pair fills in a missing extension-property and default-extension-directory on
     * <system-class-loader>, and also seeds the API getters for documents that have no such
     * element.
     */
    private static final String DEFAULT_API_EXTENSION_PROPERTY    = 
            ClassLoadEnvironment.getDefaultApiExtensionKey();

    private static final String DEFAULT_API_EXTENSION_DIRECTORY   = 
            ClassLoadEnvironment.getDefaultApiExtensionDirectory();

    /**
     * Resource read from a code source whose external-classes attribute is "true"; each line names
     * a class or a package ending in ".*".
     */
    private static final String EXTERNAL_CLASSES_FILE_NAME        = "external.classes";
    /**
     * Stands in for an absent property inside an if condition; the existence test compares by
     * identity against this constant, and equality tests compare against its text.
     */
    private static final String NULL_STRING                       = "null";


    /**
     * The position of each name is its attribute index, the slot it fills in the attributes array,
     * and the bit number in MASKS, so all three tables must keep the same order.
     */
    private static final String[] ATTRIBUTES =
    {

        "name",
        "path",
        "manifest-dependencies",
        "defaults",
        "parent",
        "main-class",
        "code-source-equality",
        "extension-property",
        "default-extension-directory",
        "external-classes",
        "version",
        "alias",
        "if",
        "system-private",
        "root-dir",
    };

    /**
     * Indices into ATTRIBUTES and the per-element attributes array; they must match the order of
     * the names above.
     */
    private static final int NAME_ATTRIBUTE =                   0;
    private static final int PATH_ATTRIBUTE =                   1;
    private static final int MANIFEST_DEPENDENCIES_ATTRIBUTE =  2;
    private static final int DEFAULTS_ATTRIBUTE =               3;
    private static final int PARENT_ATTRIBUTE =                 4;
    private static final int MAIN_CLASS_ATTRIBUTE =             5;
    private static final int CODE_SOURCE_EQUALITY_ATTRIBUTE =   6;
    private static final int EXTENSION_PROPERTY_ATTRIBUTE =     7;
    private static final int EXTENSION_DIRECTORY_ATTRIBUTE =    8;
    private static final int EXTERNAL_CLASSES_ATTRIBUTE =       9;
    private static final int VERSION_ATTRIBUTE =               10;
    private static final int ALIAS_ATTRIBUTE =                 11;
    private static final int IF_ATTRIBUTE =                    12;
    private static final int SYSTEM_PRIVATE_ATTRIBUTE =        13;
    private static final int ROOT_DIR_ATTRIBUTE =              14;


    /**
     * MASKS[i] equals 1 << i, which is what initAttributes computes from an index; for example
     * "path" has index 1 and bit value 2.
     */
    private static final int EMPTY_MASK =                 0;
    private static final int NAME_MASK =                  1;
    private static final int PATH_MASK =                  2;
    private static final int MANIFEST_DEPENDENCIES_MASK = 4;
    private static final int DEFAULTS_MASK =              8;
    private static final int PARENT_MASK =               16;
    private static final int MAIN_CLASS_MASK =           32;
    private static final int CODE_SOURCE_EQUALITY_MASK = 64;
    private static final int EXTENSION_PROPERTY_MASK =  128;
    private static final int EXTENSION_DIRECTORY_MASK = 256;
    private static final int EXTERNAL_CLASSES_MASK =    512;
    private static final int VERSION_MASK =            1024;
    private static final int ALIAS_MASK =              2048;
    private static final int IF_MASK =                 4096;
    private static final int SYSTEM_PRIVATE_MASK =     8192;
    private static final int ROOT_DIR_MASK =           16384;


    /**
     * Lets setDefaultAttribute map an attribute index to its bit without shifting; entry i must
     * stay 1 << i.
     */
    private static final int[] MASKS =
    {
        NAME_MASK,
        PATH_MASK,
        MANIFEST_DEPENDENCIES_MASK,
        DEFAULTS_MASK,
        PARENT_MASK,
        MAIN_CLASS_MASK,
        CODE_SOURCE_EQUALITY_MASK,
        EXTENSION_PROPERTY_MASK,
        EXTENSION_DIRECTORY_MASK,
        EXTERNAL_CLASSES_MASK,
        VERSION_MASK,
        ALIAS_MASK,
        IF_MASK,
        SYSTEM_PRIVATE_MASK,
        ROOT_DIR_MASK,
    };

    /**
     * getElementIndex returns a name's position here, so the order must match the element
     * constants below.
     */
    private static final String ELEMENTS[] =
    {
        "boot",
        "directory-property",
        "shared-library",
        "system-class-loader",
        "main-class-loader",
        "code-source",
        "import-shared-library",
        "external-classes",
        "class",
    };

        /**
         * UNKNOWN_ELEMENT also marks the scope before <boot> opens, which is the only scope in
         * which <boot> is accepted.
         */
        protected static final int UNKNOWN_ELEMENT             = -1;
        protected static final int BOOT_ELEMENT                = 0;
        protected static final int DIRECTORY_PROPERTY_ELEMENT  = 1;
        protected static final int SHARED_LIBRARY_ELEMENT      = 2;
        protected static final int SYSTEM_CLASS_LOADER_ELEMENT = 3;
        protected static final int MAIN_CLASS_LOADER_ELEMENT   = 4;
        protected static final int CODE_SOURCE_ELEMENT         = 5;
        protected static final int IMPORT_SHARED_LIBRARY_ELEMENT = 6;
        protected static final int EXTERNAL_CLASSES_ELEMENT    = 7;
        protected static final int CLASS_ELEMENT               = 8;


    /**
     * Each per-element mask is the exact attribute set that must be present once defaults are
     * applied, because assertExpectedAttributes demands equality; <boot> therefore rejects any
     * attribute at all.
     */
    private static final int BOOT_ATTRIBUTES =
            EMPTY_MASK;
    private static final int DIRECTORY_PROPERTY_ATTRIBUTES =
            NAME_MASK |
            DEFAULTS_MASK;
    /**
     * name, parent and version have no default and so are required; system-private and root-dir
     * are filled in by setDefaultAttribute when absent.
     */
    private static final int SHARED_LIBRARY_ATTRIBUTES =
            NAME_MASK |
            PARENT_MASK |
            VERSION_MASK |
            SYSTEM_PRIVATE_MASK |
            ROOT_DIR_MASK;
    /**
     * name, parent and version are required; extension-property, default-extension-directory and
     * root-dir are defaulted in startElement.
     */
    private static final int SYSTEM_CLASS_LOADER_ATTRIBUTES =
            NAME_MASK | 
            PARENT_MASK | 
            VERSION_MASK |
            EXTENSION_PROPERTY_MASK |
            EXTENSION_DIRECTORY_MASK | 
            ROOT_DIR_MASK;
    /**
     * name, parent, version and main-class are required; the other four attributes receive
     * defaults before the check.
     */
    private static final int MAIN_CLASS_LOADER_ATTRIBUTES =
            NAME_MASK | 
            PARENT_MASK |
            VERSION_MASK |
            MAIN_CLASS_MASK |
            CODE_SOURCE_EQUALITY_MASK |
            EXTENSION_PROPERTY_MASK |
            EXTENSION_DIRECTORY_MASK |
            ROOT_DIR_MASK;
    /**
     * Only path is required; manifest-dependencies, external-classes, alias and if are always
     * defaulted before the check.
     */
    private static final int CODE_SOURCE_ATTRIBUTES = 
            PATH_MASK |
            MANIFEST_DEPENDENCIES_MASK |
            EXTERNAL_CLASSES_MASK |
            ALIAS_MASK |
            IF_MASK;
    /**
     * version is defaulted to null, so name is the only required attribute.
     */
    private static final int IMPORT_SHARED_LIBRARY_ATTRIBUTES =
            NAME_MASK | 
            VERSION_MASK;
    /**
     * A <class> element must carry exactly one name attribute.
     */
    private static final int CLASS_ATTRIBUTES =
            NAME_MASK;

    /**
     * Each position equals EQUAL_OP or NOT_EQUAL_OP, and "==" is searched first, so a condition
     * containing both operators is split at "==".
     */
    private static final String[] OPERATORS =
    {
            "==",
            "!=",
    };

    /**
     * The pattern operators are the literal ones plus 2, which is how a /regex/ operand is
     * selected; EXISTS_OP applies when no operator text is found.
     */
    private static final int EXISTS_OP           = -1;
    private static final int EQUAL_OP            =  0;
    private static final int NOT_EQUAL_OP        =  1;
    private static final int PATTERN_EQUAL_OP    =  2;
    private static final int PATTERN_NOT_EQUAL_OP = 3;

    //
    // Instance variables
    //

        /** bit mask representing attributes given for a particular 
         *  element */
        private int attributeFlags;
        /** element type attributes */
        private String attributes[]             = new String[ATTRIBUTES.length];

        // Initialization arguments
        private String                commandLineArgs[];
        /**
         * Reported by shouldReplaceSystemLoader; no other code shown here reads it.
         */
        private boolean               replaceSystemLoader;
        /**
         * Consumed by the single parse in configureLoaders and closed there whether or not parsing
         * succeeds.
         */
        private InputStream           configFile;
        private String                configFileOrigin;
        private File                  homeDirectory;

        /**
         * Added by name to the framework map in updateFrameworkTransferClasses; a null array adds
         * nothing.
         */
        private Class transferClasses[];
        /**
         * Prefixes checked by shouldTransferClass; null means every class is transferred.
         */
        private String excludedTransferPackages[];

        // Internal state
        private int                   enclosingElementType;
        /**
         * Reader built in the constructor with this object as its content handler and an entity
         * resolver that aborts on any external entity.
         */
        private XMLReader             parser;
        private String                mainClassName;
        /**
         * Set from the current loader at <main-class-loader>; its null state is what the </boot>
         * check detects.
         */
        private PolicyClassLoader     mainClassLoader;
        /**
         * Base directory for relative code-source paths; replaced by every loader element, either
         * root-dir/name/version or the home directory.
         */
        private File                  codeSourceRootDir;
        /**
         * Guards against a second <system-class-loader> or <main-class-loader> in one document.
         */
        private boolean               haveSystemLoader;
        private boolean               haveMainLoader;
        /**
         * Loader that code-source and import elements apply to; cleared when its loader element
         * ends.
         */
        private PolicyClassLoader     currentLoader;
        /**
         * Must be set before setCurrentLoader runs for the main loader, because getMainLoader
         * reads it to choose between the two main configuration policies.
         */
        private boolean               matchFullPathCodeSources;
        private String                extensionProperty;
        private String                defaultExtensionDirectory;
        /**
         * Start at the API defaults so the getters return values even when <system-class-loader>
         * is absent; that element overwrites them.
         */
        private String                apiExtensionProperty = DEFAULT_API_EXTENSION_PROPERTY;
        private String                defaultApiExtensionDirectory = DEFAULT_API_EXTENSION_DIRECTORY;
        /**
         * Supplied by the parser before parsing and used only to put line numbers in failure
         * messages.
         */
        private Locator               locator;
        private boolean               inCodeSourceElement;
        /**
         * Result of the current code source's if condition; <class> names are registered only
         * while it is true.
         */
        private boolean               includeCodeSource;
        /**
         * Set between <external-classes> and its end tag; <class> is only accepted while it is
         * true.
         */
        private boolean               inExternalsElement;
        /**
         * True when the current code source has external-classes="true", telling the end handler
         * to read its external.classes resource.
         */
        private boolean               containsExternals;
        /**
         * Loader entry returned for the current code source; it is null when the if condition
         * excluded the element.
         */
        private SharedCodeSource      currentCodeSource;
        /**
         * Handed back to getResourceBytes on each read so one byte buffer can serve many code
         * sources.
         */
        private RecoverableByteBuffer buffer; // Reusable

        /**  Collected for the current code source; cleared at the end of 
         *   each code-source element */
        private List externalClassNames = new ArrayList();
        /**
         * Package prefixes in slash form with a trailing slash, for example "com/acme/" from
         * "com.acme.*".
         */
        private List externalPackagePaths = new ArrayList();

        // Configuration origins for boot
        private ConfigurationOrigin systemCodeSource;
        /**
         * The nine origins are built once in the constructor and picked by loader kind plus, for
         * code sources, whether manifest dependencies are included.
         */
        private ConfigurationOrigin mainCodeSource;
        private ConfigurationOrigin sharedCodeSource;
        private ConfigurationOrigin systemCodeSourceNoManifest;
        private ConfigurationOrigin mainCodeSourceNoManifest;
        private ConfigurationOrigin sharedCodeSourceNoManifest;
        private ConfigurationOrigin systemImportShared;
        private ConfigurationOrigin mainImportShared;
        private ConfigurationOrigin sharedImportShared;

        // Last directory property set, used during property replacement
        private String                lastDirPropertyName;
        /**
         * Absolute path of the directory property set most recently; doReplacement uses it ahead
         * of a property lookup for that one name.
         */
        private String                lastDirPropertyValue;

       /**
        * Import records whose shared library did not exist yet at parse time; all are retried, and
        * failure is fatal, in doPostProcessing.
        */
       private List deferredImports = new ArrayList();

    //
    // InitialLoaderConfiguration implementation
    //
    public String[] getCommandLineArguments()
    {
        return this.commandLineArgs;
    }

    public boolean shouldTransferClass(String className)
    {
        // Prefix match on the raw class name: an entry "com.acme." excludes "com.acme.X", while an
        // entry without the trailing dot would also exclude "com.acmeplus.Y".
        if (this.excludedTransferPackages != null)
        {
            for (int j = 0; j < this.excludedTransferPackages.length; j++)
            {
                if (className.startsWith(this.excludedTransferPackages[j]))
                {
                    return false;
                }
            }
        }
        return true;
    }

    public void updateFrameworkTransferClasses(Map frameworkTransferClasses)
    {
        // Entries are keyed by class name, so a class already in the map under the same name is
        // replaced.
        if (this.transferClasses != null)
        {
            for (int i = 0; i < this.transferClasses.length; i++)
            {
                Class clz = this.transferClasses[i];
                frameworkTransferClasses.put(clz.getName(), clz);
            }
        }
    }

    public File getHomeDirectory()
    {
        return this.homeDirectory;
    }

    /**
     * The input stream is closed even when parsing fails. A document without <main-class-loader>
     * is rejected at </boot>, before post-processing, so doPostProcessing() can rely on
     * mainClassLoader.
     */
    public MainClass configureLoaders() throws Exception
    {
        try
        {
            // <boot> is only accepted when the scope is UNKNOWN_ELEMENT, so the scope is set
            // before parsing starts.
            this.enclosingElementType = UNKNOWN_ELEMENT;
            InputSource source = new InputSource(this.configFile);
            this.parser.parse(source);
        }
        finally
        {
            this.configFile.close();
        }
        
        // Runs only after a complete parse; a SAXException from any failure in the handlers
        // propagates before this point.
        doPostProcessing();

        return new MainClass(this.commandLineArgs, this.mainClassName, this.mainClassLoader);
    }

    public String getOrigin()
    {
        return this.configFileOrigin;
    }

    public boolean shouldReplaceSystemLoader()
    {
        return this.replaceSystemLoader;
    }

    public String getExtensionProperty()
    {
        return this.extensionProperty;
    }

    public String getApiExtensionProperty()
    {
        return this.apiExtensionProperty;
    }

    public String getDefaultExtensionDirectory()
    {
        return this.defaultExtensionDirectory;
    }

    public String getDefaultApiExtensionDirectory()
    {
        return this.defaultApiExtensionDirectory;
    }

    // XMLConfiguration implementation

    public XMLConfiguration(String[] commandLineArgs, InputStream stream,
                            File homeDirectory, String origin, boolean replaceSystemLoader,
                            Class[] transferClasses, String[] excludedTransferPackages)
        throws Exception
    {
        // Arrays and the stream are stored as given; the stream is read and closed later by
        // configureLoaders.
        this.commandLineArgs                = commandLineArgs;
        this.configFile                     = stream;
        this.homeDirectory                  = homeDirectory;
        this.configFileOrigin               = origin;
        this.replaceSystemLoader            = replaceSystemLoader;
        this.transferClasses                = transferClasses;
        this.excludedTransferPackages       = excludedTransferPackages;

        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        this.parser = sp.getXMLReader();
        this.parser.setContentHandler(this);
        // Any DOCTYPE or external entity reference makes the parser call this resolver, which
        // throws an Error and ends the parse, so boot documents must be self-contained.
        this.parser.setEntityResolver(new EntityResolver()
        {

            public InputSource resolveEntity (String publicId, String systemId) 
            {
                throw new Error("resolveEntity(" + publicId + ", " + systemId +
                                ") called unexpectedly in " + XMLConfiguration.this.configFileOrigin);
            }

        });

        // Built once here so each code source or import of a given kind shares the same origin
        // object; the origin text is the config file's description.
        this.sharedCodeSource =
            new ConfigurationOrigin(ConfigurationType.BOOT_SHARED_CODE_SOURCE_ELEMENT, this.configFileOrigin);
        this.systemCodeSource =
            new ConfigurationOrigin(ConfigurationType.API_CODE_SOURCE_ELEMENT, this.configFileOrigin);
        this.mainCodeSource   =
            new ConfigurationOrigin(ConfigurationType.MAIN_CODE_SOURCE_ELEMENT, this.configFileOrigin);
        this.sharedCodeSourceNoManifest =
            new ConfigurationOrigin(ConfigurationType.BOOT_SHARED_CODE_SOURCE_ELEMENT_NO_MANIFEST, this.configFileOrigin);
        this.systemCodeSourceNoManifest =
            new ConfigurationOrigin(ConfigurationType.API_CODE_SOURCE_ELEMENT_NO_MANIFEST, this.configFileOrigin);
        this.mainCodeSourceNoManifest   =
            new ConfigurationOrigin(ConfigurationType.MAIN_CODE_SOURCE_ELEMENT_NO_MANIFEST, this.configFileOrigin);
        this.sharedImportShared =
            new ConfigurationOrigin(ConfigurationType.BOOT_SHARED_IMPORT_SHARED_LIBRARY_ELEMENT,
                                    this.configFileOrigin);
        this.systemImportShared =
            new ConfigurationOrigin(ConfigurationType.API_IMPORT_SHARED_LIBRARY_ELEMENT,
                                    this.configFileOrigin);
        this.mainImportShared =
            new ConfigurationOrigin(ConfigurationType.MAIN_IMPORT_SHARED_LIBRARY_ELEMENT,
                                    this.configFileOrigin);
    }

    /**
     * fail always throws, so the trailing return only satisfies the compiler; any name outside
     * ELEMENTS ends the parse.
     */
    private int getElementIndex(String elementName) throws SAXException
    {
        for (int i = 0; i < ELEMENTS.length; i++)
        {
            if (elementName.equals(ELEMENTS[i]))
                return i;
        }
        fail("Unknown element '" + elementName +"'.");
        return UNKNOWN_ELEMENT;
    }

    /**
     * Unknown attribute names fail here, so initAttributes never indexes the array with -1.
     */
    private int getAttributeIndex(String attributeName) throws SAXException
    {
        for (int i = 0; i < ATTRIBUTES.length; i++)
        {
            if (attributeName.equals(ATTRIBUTES[i]))
                return i;
        }
        fail("Unknown attribute '" + attributeName + "'.");
        return -1;
    }

    /**
     * Clears every slot first so values from the previous element cannot leak into this one's
     * defaults or checks.
     */
    private void initAttributes(Attributes attrs) throws SAXException
    {
        for (int i = 0; i < this.attributes.length; i++)
        {
            this.attributes[i] = null;
        }

        int mask = EMPTY_MASK;
        if (attrs != null)
        {
            for (int i = 0; i < attrs.getLength(); i++)
            {
                // Without namespace processing the local name may be empty, so the qualified name
                // is used instead.
                String attributeName = attrs.getLocalName(i);
                if (attributeName.equals(""))
                {
                    attributeName = attrs.getQName(i);
                }
                int index = getAttributeIndex(attributeName);
                // Property references are expanded before storage, so every later check and use
                // sees the substituted text.
                String attributeValue = doReplacement(attrs.getValue(i));
                this.attributes[index] = attributeValue;
                // Bit value 1 << index; for example "version" at index 10 sets 1024.
                mask |= (1 << index);
            }
        }
        this.attributeFlags = mask;
    }

    /**
     * The bit is set even when the default is null, so an optional attribute counts as present for
     * the exact-mask check while its value stays null.
     */
    private void setDefaultAttribute(int attributeIndex, String defaultValue)
    {
        if ((this.attributeFlags & MASKS[attributeIndex]) == EMPTY_MASK)
        {
            this.attributeFlags |= MASKS[attributeIndex];
            this.attributes[attributeIndex] = defaultValue;
        }
    }

    //
    // DefaultHandler implementation
    //

    public void setDocumentLocator(Locator locator)
    {
        this.locator = locator;
    }

    public void startElement(String namespaceURI, String sName, String qName, Attributes attrs)
        throws SAXException
    {
        initAttributes(attrs);

        // Same local-name-or-qualified-name fallback as for attributes.
        String elementName = sName.equals("") ? qName : sName;
        int elementIndex = getElementIndex(elementName);

        try
        {
            // Each case checks scope first, then applies defaults, then checks the exact attribute
            // set, and only then acts; reordering would let defaults or side effects run for
            // misplaced elements.
            switch (elementIndex)
            {
                case BOOT_ELEMENT:
                    assertScope(elementName, this.enclosingElementType == UNKNOWN_ELEMENT);
                    assertExpectedAttributes(BOOT_ATTRIBUTES, elementName);
                    this.enclosingElementType = BOOT_ELEMENT;
                    break;

                case DIRECTORY_PROPERTY_ELEMENT:
                    assertScope(elementName, this.enclosingElementType == BOOT_ELEMENT);
                    assertExpectedAttributes(DIRECTORY_PROPERTY_ATTRIBUTES, elementName);
                    // Must appear before attributes that use ${name}, because initAttributes
                    // expands references when the element is read.
                    setDirectoryProperty(this.attributes[NAME_ATTRIBUTE], 
                                         this.attributes[DEFAULTS_ATTRIBUTE]);
                    break;

                case SHARED_LIBRARY_ELEMENT:
                    assertScope(elementName, this.enclosingElementType == BOOT_ELEMENT);
                    // Passed as a string because setCurrentLoader compares it with "true"; any
                    // other value selects the plain shared policy.
                    setDefaultAttribute(SYSTEM_PRIVATE_ATTRIBUTE, "false");
                    setDefaultAttribute(ROOT_DIR_ATTRIBUTE, null);
                    assertExpectedAttributes(SHARED_LIBRARY_ATTRIBUTES, elementName);
                    setCurrentLoader(elementIndex, 
                                     this.attributes[NAME_ATTRIBUTE],
                                     this.attributes[PARENT_ATTRIBUTE],
                                     this.attributes[VERSION_ATTRIBUTE],
                                     this.attributes[SYSTEM_PRIVATE_ATTRIBUTE],
                                     this.attributes[ROOT_DIR_ATTRIBUTE]);
                    this.enclosingElementType = SHARED_LIBRARY_ELEMENT;
                    break;

                case SYSTEM_CLASS_LOADER_ELEMENT:
                    assertScope(elementName, this.enclosingElementType == BOOT_ELEMENT);
            
                    setDefaultAttribute(EXTENSION_PROPERTY_ATTRIBUTE, DEFAULT_API_EXTENSION_PROPERTY);
                    setDefaultAttribute(EXTENSION_DIRECTORY_ATTRIBUTE, DEFAULT_API_EXTENSION_DIRECTORY);
                    setDefaultAttribute(ROOT_DIR_ATTRIBUTE, null);
                    assertExpectedAttributes(SYSTEM_CLASS_LOADER_ATTRIBUTES, elementName);
                    // Saved only after the attribute check passes, so a rejected element cannot
                    // change the API getters.
                    this.apiExtensionProperty = this.attributes[EXTENSION_PROPERTY_ATTRIBUTE];
                    this.defaultApiExtensionDirectory = this.attributes[EXTENSION_DIRECTORY_ATTRIBUTE];

                    setCurrentLoader(elementIndex,
                                     this.attributes[NAME_ATTRIBUTE],
                                     this.attributes[PARENT_ATTRIBUTE],
                                     this.attributes[VERSION_ATTRIBUTE],
                                     "false",
                                     this.attributes[ROOT_DIR_ATTRIBUTE]);

                    this.enclosingElementType = SYSTEM_CLASS_LOADER_ELEMENT;
                    break;

                case MAIN_CLASS_LOADER_ELEMENT:
                    assertScope(elementName, this.enclosingElementType == BOOT_ELEMENT);

                    setDefaultAttribute(CODE_SOURCE_EQUALITY_ATTRIBUTE, "full-path");
                    setDefaultAttribute(EXTENSION_PROPERTY_ATTRIBUTE, DEFAULT_EXTENSION_PROPERTY);
                    setDefaultAttribute(EXTENSION_DIRECTORY_ATTRIBUTE, DEFAULT_EXTENSION_DIRECTORY);
                    setDefaultAttribute(ROOT_DIR_ATTRIBUTE, null);
                    assertExpectedAttributes(MAIN_CLASS_LOADER_ATTRIBUTES, elementName);
                    // Only the exact text "filename" turns off full-path matching; any other
                    // value, including the default "full-path", keeps it on.
                    if (this.attributes[CODE_SOURCE_EQUALITY_ATTRIBUTE].equals("filename"))
                    {
                        this.matchFullPathCodeSources = false;
                    }
                    else
                    {
                        this.matchFullPathCodeSources = true;
                    }
                    // Overwrites the constructor-time null values read by getExtensionProperty and
                    // getDefaultExtensionDirectory.
                    this.extensionProperty = this.attributes[EXTENSION_PROPERTY_ATTRIBUTE];
                    this.defaultExtensionDirectory = this.attributes[EXTENSION_DIRECTORY_ATTRIBUTE];
                    setCurrentLoader(elementIndex,
                                     this.attributes[NAME_ATTRIBUTE],
                                     this.attributes[PARENT_ATTRIBUTE], 
                                     this.attributes[VERSION_ATTRIBUTE],
                                     "false",
                                     this.attributes[ROOT_DIR_ATTRIBUTE]);
                    // setCurrentLoader has just set currentLoader to the new or reconfigured main
                    // loader, which is kept here for MainClass.
                    this.mainClassLoader = this.currentLoader;
                    this.mainClassName = this.attributes[MAIN_CLASS_ATTRIBUTE];
                    this.enclosingElementType = MAIN_CLASS_LOADER_ELEMENT;
                    break;

                case CODE_SOURCE_ELEMENT:
                    assertScope(elementName, 
                                this.enclosingElementType == SHARED_LIBRARY_ELEMENT || 
                                this.enclosingElementType == SYSTEM_CLASS_LOADER_ELEMENT || 
                                this.enclosingElementType == MAIN_CLASS_LOADER_ELEMENT);
                    this.inCodeSourceElement = true;
                    // Tested before defaults are applied, because setDefaultAttribute would set
                    // this bit for every code source and the check would then fail for all of
                    // them.
                    if ((this.attributeFlags & EXTERNAL_CLASSES_MASK) != 0) 
                    {
                        assertAttributeScope(ATTRIBUTES[EXTERNAL_CLASSES_ATTRIBUTE],
                                             this.enclosingElementType != SYSTEM_CLASS_LOADER_ELEMENT);
                    }
                    setDefaultAttribute(MANIFEST_DEPENDENCIES_ATTRIBUTE, "exclude");
                    setDefaultAttribute(EXTERNAL_CLASSES_ATTRIBUTE, "false");
                    setDefaultAttribute(ALIAS_ATTRIBUTE, null);
                    setDefaultAttribute(IF_ATTRIBUTE, null);
                    assertExpectedAttributes(CODE_SOURCE_ATTRIBUTES, elementName);
                    addCodeSource(this.enclosingElementType,
                                  this.attributes[PATH_ATTRIBUTE],
                                  this.attributes[MANIFEST_DEPENDENCIES_ATTRIBUTE],
                                  this.attributes[EXTERNAL_CLASSES_ATTRIBUTE],
                                  this.attributes[ALIAS_ATTRIBUTE],
                                  this.attributes[IF_ATTRIBUTE]);
                    break;

                case IMPORT_SHARED_LIBRARY_ELEMENT:
                    assertScope(elementName,
                                this.enclosingElementType == SHARED_LIBRARY_ELEMENT || 
                                this.enclosingElementType == MAIN_CLASS_LOADER_ELEMENT);
                    setDefaultAttribute(VERSION_ATTRIBUTE, null);
                    assertExpectedAttributes(IMPORT_SHARED_LIBRARY_ATTRIBUTES, elementName);
                    addImport(this.enclosingElementType,
                              this.attributes[NAME_ATTRIBUTE],
                              this.attributes[VERSION_ATTRIBUTE]);
                    break;

                case EXTERNAL_CLASSES_ELEMENT:
                    // Two checks are needed: the loader kind must not be the system loader, and
                    // the element must sit inside a <code-source>.
                    assertScope(elementName, this.enclosingElementType != SYSTEM_CLASS_LOADER_ELEMENT);
                    assertScope(elementName, this.inCodeSourceElement);
                    this.inExternalsElement = true;
                    break;

                case CLASS_ELEMENT:
                    assertScope(elementName, this.inExternalsElement);
                    assertExpectedAttributes(CLASS_ATTRIBUTES, elementName);
                    // Class names under a code source whose if condition was false are silently
                    // dropped.
                    if (this.includeCodeSource)
                        registerExternal(this.attributes[NAME_ATTRIBUTE]);
                    break;

                default:
                    fail("Unknown element");
            }
        }
        catch (IOException io)
        {
            // startElement may only throw SAXException, so I/O failures from adding a code source
            // are wrapped.
            throw new SAXException(io);
        }
    }

    public void endElement(String uri, String localName, String qName)
        throws SAXException
    {
        String elementName = localName.equals("") ? qName : localName;
        int elementType = getElementIndex(elementName);

        switch (elementType)
        {
            case BOOT_ELEMENT:
                // Leaving scope at BOOT rather than UNKNOWN means a second <boot> later in the
                // stream fails its scope check.
                this.enclosingElementType = BOOT_ELEMENT;
                // Checked here, where the locator still gives the line of </boot>.
                if (this.mainClassLoader == null)
                    fail("Did not find required <main-class-loader> element.");
                break;

            case SHARED_LIBRARY_ELEMENT:
            case SYSTEM_CLASS_LOADER_ELEMENT:
            case MAIN_CLASS_LOADER_ELEMENT:
                this.enclosingElementType = BOOT_ELEMENT;
                this.currentLoader = null;
                // Restores the default so the next loader element starts from full-path matching.
                this.matchFullPathCodeSources = true;
                break;

            case CODE_SOURCE_ELEMENT:
                // Must run before the lists and flags are cleared, since it reads
                // containsExternals, both name lists and currentLoader.
                registerExternalsForPostProcessing(this.currentCodeSource);
                this.currentCodeSource = null;
                this.inCodeSourceElement = false;
                this.containsExternals = false;
                this.externalClassNames.clear();
                this.externalPackagePaths.clear();
                break;

            case DIRECTORY_PROPERTY_ELEMENT:
            case IMPORT_SHARED_LIBRARY_ELEMENT:
            case CLASS_ELEMENT:
                break;

            case EXTERNAL_CLASSES_ELEMENT:
                this.inExternalsElement = false;
                break;

            default:
                fail("Unknown element");
        }
    }

    private void registerExternal(String name)
    {
        // Names whose first character cannot start a Java identifier, such as blank or
        // leading-space lines, are ignored.
        if (name.length() > 0 && Character.isJavaIdentifierStart(name.charAt(0))) 
        {
            if (name.endsWith(".*"))
            {
                // Drops only the "*", keeping the dot, so "com.acme.*" becomes "com.acme." and
                // then "com/acme/", a prefix that cannot match "com/acmeplus".
                name = name.substring(0, name.length() - 1);
                this.externalPackagePaths.add(name.replace('.', '/'));
            }
            else if (name != null)
            {
                this.externalClassNames.add(name.trim());
            }
        }
    }

    /**
     * Turns one line of the external.classes bytes into a string with the platform default
     * charset; empty ranges are skipped.
     */
    private void registerExternal(byte[] data, int start, int end)
    {
        int length = end - start;
        if (length > 0)
            registerExternal(new String(data, start, length));
    }

    /**
     * Returns the first index at or after start that is not CR or LF, or length when only line
     * ends remain.
     */
    private int skipEOL(byte[] data, int start, int length)
    {
        for (; start < length; start++)
        {
            char c = (char) data[start];
            if (c != '\r' && c != '\n')
            {
                return start;
            }
        }
        return length;
    }

    /**
     * Returns the index of the next CR or LF at or after start, or length when the last line has
     * no terminator.
     */
    private int findEOL(byte[] data, int start, int length)
    {
        for (; start < length; start++)
        {
            char c = (char) data[start];
            if (c == '\r' || c == '\n')
            {
                return start;
            }
        }
        return length;
    }

    /**
     * Reads the external.classes resource of the code source and registers each line through
     * registerExternal; a missing resource or any read error ends the parse.
     */
    private void registerExternals(SharedCodeSource source) throws SAXException
    {
        try
        {
            RecoverableByteBuffer buf = 
                source.getResourceBytes(EXTERNAL_CLASSES_FILE_NAME, this.buffer);

            if (buf == null)
            {
                fail("Could not process 'external-classes' for " + source + ": not found.");
            }
            this.buffer = buf;

            int count = buf.getBytesUsed();
            byte[] data = buf.getArray();
            int start = 0;
            int end = 0;
            // Trace for "a.B\r\nc.*": skipEOL gives 0, findEOL gives 3, "a.B" is registered, start
            // becomes 4; skipEOL then passes the LF to 5, and findEOL reaches the end at 8,
            // registering "c.*".
            while (start < count)
            {
                start = skipEOL(data, start, count);
                if (start < count)
                {
                    // The search starts one past start because the byte at start is already known
                    // not to be a line end.
                    end = findEOL(data, start + 1, count);
                    registerExternal(data, start, end);
                    start = end + 1;
                }
            }
        }
        catch (Exception e)
        {
            fail("Could not process 'external-classes' for " + source + ": caught " + e + ".");
        }
    }

    /**
     * Expands each collected package prefix into class names by scanning the code source's file
     * paths; for prefix "com/acme/", "com/acme/util/X.class" yields "com.acme.util.X", so
     * subpackages are included too.
     */
    protected void registerExternalsFromPackageNames(SharedCodeSource source) throws SAXException
    {
        try 
        {
            int count = this.externalPackagePaths.size(); 
            if (count > 0)
            {
                String[] packages = new String[count];

                this.externalPackagePaths.toArray(packages);
                String[] resources = source.listFilePaths();
                for (int i = 0; i < resources.length; i++) 
                {
                    String resource = resources[i];
                    for (int j = 0; j < packages.length; j++) 
                    {
                        if (resource.startsWith(packages[j]) && resource.endsWith(".class")) 
                        {
                            // Removes the six characters of ".class" and turns slashes into dots.
                            String className =
                                resource.substring(0, resource.length() - 6).replace('/', '.');
                            this.externalClassNames.add(className);
                        }
                    }
                }
            }
        } 
        catch (Exception e) 
        {
            fail("Could not process 'external-classes' for " + source + ": caught " + e + ".");
        }
    }

    /**
     * Gathers the code source's external class names in three ways (the resource file, package
     * prefixes and explicit <class> names) and queues them with the current loader for bulk
     * loading after parsing.
     */
    private void registerExternalsForPostProcessing(SharedCodeSource source) throws SAXException
    {
        // source is null when the if condition excluded the code source, in which case no file or
        // package scanning happens.
        if (source != null) 
        {
            if (this.containsExternals) 
            {
                registerExternals(source);
            }
            registerExternalsFromPackageNames(source);
        }
        int count = this.externalClassNames.size();
        if (count > 0) 
        {
            String[] classNames = new String[count];
            this.externalClassNames.toArray(classNames);
            Externals.register(this.currentLoader, source, classNames);
        }
    }

    /**
     * Static singly linked list of pending bulk loads, shared by every instance; register pushes
     * at the head, so load walks the entries newest first.
     */
    private static class Externals
    {

        private PolicyClassLoader loader;
        private SharedCodeSource codeSource;
        private String[] classes;
        private Externals next;
        private static Externals first;

        private Externals(PolicyClassLoader loader, SharedCodeSource codeSource, String[] classes)
        {
            this.loader = loader;
            this.codeSource = codeSource;
            this.classes = classes;
        }

        public static void register(PolicyClassLoader loader,  SharedCodeSource codeSource, String[] classes)
        {
            Externals ex = new Externals(loader, codeSource, classes);
            if (first != null)
                ex.next = first;
            first = ex;
        }

        public static void load(Map map)
            throws Exception
        {
            // Each loader loads its own classes from its own code source into the shared map.
            for (Externals current = first; current != null; current = current.next)
            {
                current.loader.bulkLoadClasses(current.classes, current.codeSource, map);
            }
            // The list is emptied after a full pass; if a bulk load throws first, the remaining
            // entries stay queued.
            first = null;
        }

    }

    /**
     * Called by configureLoaders after the parse; the order matters, because imports must resolve
     * before classes are bulk-loaded, and every external class must be in the map before the API
     * search policy is built from it.
     */
    public void doPostProcessing() 
        throws Exception 
    {
        // An import may name a shared library declared later in the document, so the queued
        // imports are retried here once every loader exists.
        resolveDeferredImports();

        Map<String, Class> externalClasses = InitialLoadersFactory.getUserTransferClasses();
        Externals.load(externalClasses);

        String[] externalClassNames = ClassLoadEnvironment.getExternalClassNames();
        if (externalClassNames != null)
        {
            // Extra external names from the environment are always loaded through the main loader,
            // with a null code source.
            this.mainClassLoader.bulkLoadClasses(externalClassNames, null, externalClasses); 
        }
        for (int i = 0; i < ClassLoadEnvironment.FRAMEWORK_EXTERNAL_CLASSES.length; i++)
        {
            Class c = ClassLoadEnvironment.FRAMEWORK_EXTERNAL_CLASSES[i];
            externalClasses.put(c.getName(), c);
        }
        // With an empty map the API loader's search policy is left untouched.
        if (!externalClasses.isEmpty())
        {
            updateAPISearchPolicy(externalClasses);
            populateInternalClassPaths(externalClasses);
        }
    }

    /**
     * Adds a search step named "externals", answering from the given class map, to the latest API
     * loader's policy at the FIND_LOCAL position, and records the change with an API set-policy
     * origin.
     */
    private void updateAPISearchPolicy(Map<String, Class> externalClasses)
        throws SAXException
    {
        PolicyClassLoader apiLoader = 
            ClassLoaderQuery.findLatestLoader(ClassLoadEnvironment.getAPILoaderName());
        if (apiLoader == null)
        {
            fail("<system-class-loader> must be created before " + getOrigin() + " is processed.");
        }
        SearchPolicy externals = SearchPolicy.createExternalsSearchPolicy(externalClasses);
        SearchPolicy policy =
            apiLoader.getSearchPolicy().insert("externals", externals, SearchPolicy.FIND_LOCAL);
        ConfigurationOrigin origin =
            new ConfigurationOrigin(ConfigurationType.API_SET_POLICY_ELEMENT,
                                    this.configFileOrigin);
        apiLoader.setSearchPolicy(policy, origin);
    }

    private void populateInternalClassPaths(Map<String, Class> externalClasses)
    {
        // The contains check keeps a path that is shared by several classes from being added
        // twice.
        for (Class c : externalClasses.values())
        {
            String path = ClassLoaderQuery.getCodeSourcePathFor(c, null);
            if ((path != null) && !ClassLoaderQuery.getInternalClassPath().contains(path))
            {
                ClassLoaderQuery.getInternalClassPath().add(path);
            }
        }
    }

    /**
     * Resolves a directory for a property: an existing value is used as given, not home-relative;
     * otherwise each comma-separated default is tried relative to the home directory, and the
     * first existing one wins and is written back as a system property.
     */
    private void setDirectoryProperty(String propertyName, String defaults)
            throws SAXException
    {
        File dir = getDirectory(ClassLoadEnvironment.getProperty(propertyName), propertyName, false);
        if (dir == null)
        {
            StringTokenizer st = new StringTokenizer(defaults, ",");
            while (st.hasMoreTokens())
            {
                dir = getDirectory(st.nextToken().trim(), this.configFileOrigin, true);
                if (dir != null)
                {
                    System.setProperty(propertyName, dir.getPath());
                    break;
                }
            }
            // An unset property with no usable default is fatal.
            if (dir == null)
            {
                fail("Could not find valid directory for '" + propertyName + "'.");
            }
        }
        // Saved so that ${propertyName} in later attributes expands to this absolute path even
        // when the lookup would give another or relative value.
        this.lastDirPropertyName  = propertyName;
        this.lastDirPropertyValue = dir.getAbsolutePath();
    }

    /**
     * Expands the first ${name} and then recurses on the whole result, so every reference is
     * expanded, and a value that itself contains ${...} is expanded as well; text with "${" but no
     * closing brace is returned unchanged.
     */
    private String doReplacement(String value) 
        throws SAXException
    {
        int start = value.indexOf("${");
        if (start >= 0) 
        {
            int end = value.indexOf('}', start + 1);
            if (end > start)
            {
                StringBuffer buf = new StringBuffer();

                if (start > 0)
                    buf.append(value.substring(0, start));

                // For "${x.dir}/lib", start is 0 and end is 6, so the name is "x.dir" and the
                // result is its value followed by "/lib".
                String propertyName = value.substring(start + 2, end);
                String replacement;
                if (this.lastDirPropertyName != null && propertyName.equals(this.lastDirPropertyName))
                {
                    replacement = this.lastDirPropertyValue;
                }
                else
                {
                    replacement = ClassLoadEnvironment.getProperty(propertyName);
                }
                if (replacement == null)
                {
                    fail("Property '" + propertyName + "' not set.");
                }
                buf.append(replacement);
                buf.append(value.substring(end+1));
                return doReplacement(buf.toString());
            }
        }
        return value;
    }

    /**
     * Returns the canonical directory, or null when path is null, does not exist, is not a
     * directory, or cannot be made canonical; only the last two cases log a warning naming origin.
     */
    private File getDirectory(String path, String origin, boolean homeRelative)
    {
        File result = null;
        if (path != null)
        {
            try
            {
                File dir = new File(path);
                // Relative paths resolve against the home directory only when homeRelative is set;
                // otherwise they resolve against the working directory.
                if (!dir.isAbsolute() && homeRelative)
                    dir = new File(getHomeDirectory(), path);
                if (!dir.exists())
                    return null;
                if (!dir.isDirectory())
                {
                    ClassLoadLogger.log(Level.WARNING, "'" + path + "' exists but is not a directory. " +
                                        "Origin: " + origin);
                    return null;
                }
                result = dir.getCanonicalFile();
            }
            catch (IOException e)
            {
                ClassLoadLogger.log(Level.WARNING, "'" + path + "' could not be made canonical. " +
                                    "Caught" + e + ". Origin: " + origin);
                return null;
            }
        }
        return result;
    }

    /**
     * Shared between the three loader elements: looks up the parent by name, parses the version
     * (ZERO when absent), sets the code-source root, and then creates or reconfigures the loader
     * by element kind.
     */
    private void setCurrentLoader(int elementType, String loaderName, 
                                  String parentName, String version,
                                  String systemPrivate, String rootDir)
        throws SAXException
    {
        PolicyClassLoader parent = ClassLoaderQuery.findLatestLoader(parentName);
        if (parent == null)
        {
            fail("Unable to create class loader '" + loaderName + "'; " +
                 "its parent '" + parentName + "' does not exist.");
        }
        VersionNumber versionNum = VersionNumber.ZERO;
        if (version != null)
            versionNum = new VersionNumber(version);

        // Set before the loader exists, so every following <code-source> in this element resolves
        // relative paths against it.
        setCodeSourceRootDirectory(rootDir, loaderName, versionNum);
        switch (elementType)
        {
            case SHARED_LIBRARY_ELEMENT:
                // The lower and upper version bounds are both versionNum, so only an exact name
                // and version pair counts as a duplicate.
                PolicyClassLoader existing = 
                    ClassLoaderQuery.findLoader(loaderName, versionNum, versionNum);
                if (existing != null)
                {
                    fail("Class loader '" + existing.getDisplayName() + "' already exists.");
                }
                // system-private only changes the configuration policy; the origin and search
                // policy are those of "shared" in both cases.
                String configName = "shared";
                if (systemPrivate.equals("true"))
                    configName = "shared-private";
                this.currentLoader = 
                    new PolicyClassLoader(loaderName, versionNum, parent,
                            InitialLoadersFactory.createOriginFor("shared", this.configFileOrigin),
                            InitialLoadersFactory.getConfigurationPolicyFor(configName), 
                            InitialLoadersFactory.createSearchPolicyFor("shared"),
                            ProtectionPolicy.sharedLibraryPolicy(loaderName));
                break;

            case SYSTEM_CLASS_LOADER_ELEMENT:
                if (this.haveSystemLoader)
                {
                    fail("<system-class-loader> has already been defined.");
                }
                this.currentLoader = getSystemLoader(loaderName, versionNum);
                this.haveSystemLoader = true;
                break;

            case MAIN_CLASS_LOADER_ELEMENT:
                if (this.haveMainLoader)
                {
                    fail("<main-class-loader> has already been defined.");
                }
                this.currentLoader = getMainLoader(loaderName, versionNum, parent);
                this.haveMainLoader = true;
                break;

            default:
                fail("Unknown element");
        }
    }

    /**
     * With root-dir "/libs" and loader "foo", code sources resolve under /libs/foo/ followed by
     * the version's text; that directory must already exist.
     */
    private void setCodeSourceRootDirectory(String rootDirAttribute, String loaderName,
                                            VersionNumber version)  
        throws SAXException
    {
        if (rootDirAttribute != null)
        {
            File sharedLibRoot = new File(rootDirAttribute);
            String sharedLibDir = loaderName + File.separatorChar + version.toString();
            this.codeSourceRootDir = new File(sharedLibRoot, sharedLibDir);
            if (!this.codeSourceRootDir.exists())
            {
                fail("root-dir '" + this.codeSourceRootDir + "' does not exist.");
            }
        }
        else
        {
            this.codeSourceRootDir = getHomeDirectory();
        }
    }

    /**
     * Reuses the existing API loader rather than creating one; its name and version are reset to
     * those in the document when either differs, keeping its configuration policy; the parent
     * argument of setCurrentLoader is not used here.
     */
    private PolicyClassLoader getSystemLoader(String loaderName, VersionNumber version)
        throws SAXException
    {
        PolicyClassLoader result = ClassLoaderQuery.getAPILoader();
        if (result == null)
        {
            fail("<system-class-loader> must be created before " + getOrigin() + " is processed.");
        }
        if (!loaderName.equals(result.getName()) ||
            !version.equals(result.getVersionNumber()))
        {
            result.resetConfiguration(loaderName, version, result.getConfigurationPolicy());
        }
        return result;
    }

    private PolicyClassLoader getMainLoader(String loaderName, VersionNumber version,
                                            PolicyClassLoader parent)
        throws SAXException 
    {
        String mainLoaderName = ClassLoadEnvironment.getMainLoaderName();
        if (loaderName.equals(mainLoaderName))
            loaderName = mainLoaderName;

        // Which branch applies depends on the factory: either the existing main loader is
        // reconfigured in place, or a new loader is built; the origin, search and protection
        // policies are only used for the new one.
        PolicyClassLoader result = ClassLoaderQuery.getMainLoader();
        ConfigurationOrigin origin = 
            InitialLoadersFactory.createOriginFor("main", this.configFileOrigin);
        SearchPolicy searchPolicy = 
            InitialLoadersFactory.createSearchPolicyFor("main");
        ProtectionPolicy protectionPolicy =
            InitialLoadersFactory.createProtectionPolicyFor("main");
        ConfigurationPolicy configurationPolicy = null;
        // Set by the code-source-equality attribute, just before this call, in startElement.
        if (this.matchFullPathCodeSources)
            configurationPolicy = ConfigurationPolicy.MAIN;
        else
            configurationPolicy = ConfigurationPolicy.MAIN_MATCH_FILE_NAMES;

        if (InitialLoadersFactory.configureMainAsSystemLoader())
        {
            if (result==null) 
            {
                fail("The main loader does not already exist!");
            }
            result.resetConfiguration(loaderName, version, configurationPolicy);
        }
        else
        {
            // Any existing loader with this name, at any version, blocks creation.
            if (ClassLoaderQuery.findLatestLoader(loaderName) != null) 
            {
                fail("Class loader '" + loaderName + "' already exists.");
            }
            else
            {
                result = new PolicyClassLoader(loaderName, version, parent, origin,
                                               configurationPolicy, searchPolicy,
                                               protectionPolicy);
            }
        }
        try 
        {
            // Runs for both branches, so the returned loader always has the framework classes
            // transferred or the parse fails.
            InitialLoadersFactory.transferFrameworkClasses(result);
        } 
        catch (Exception e) 
        {
            throw new SAXException(e);
        } 
        return result;
    }

    /**
     * Evaluates an if condition against a property: a null condition is true; "key" alone tests
     * existence; "key==v" and "key!=v" compare text; an operand wrapped in slashes is a regular
     * expression matched against the whole value.
     */
    private boolean isPropertyConditionTrue(String condition)
        throws SAXException
    {
        if (condition != null)
        {
            String key = condition;
            String operand = null;
            int operator = EXISTS_OP;
            for (int i = 0; i < OPERATORS.length; i++)
            {
                int index = condition.indexOf(OPERATORS[i]);
                if (index < 0)
                    continue;
                operator = i;
                key = condition.substring(0, index).trim();
                operand = condition.substring(index+OPERATORS[i].length()).trim();
                if (operand.startsWith("/") && operand.endsWith("/"))
                {
                    operand = operand.substring(1, operand.length()-1);
                    operator += 2;
                }
                break;
            }
            String value = ClassLoadEnvironment.getProperty(key);
            // A missing property is compared as the text "null", so "key==null" is true when key
            // is unset.
            if (value == null)
            {
                value = NULL_STRING;
            }

            switch (operator)
            {
                case EXISTS_OP:
                    return (value != NULL_STRING);

                case EQUAL_OP:
                    return value.equals(operand);

                case NOT_EQUAL_OP:
                    return !(value.equals(operand));

                case PATTERN_EQUAL_OP:
                    return Pattern.matches(operand, value);

                case PATTERN_NOT_EQUAL_OP:
                    return !Pattern.matches(operand, value);

                default:
                    fail("Unknown operator");
            }
        }
        return true;
    }

    /**
     * An excluded code source only clears includeCodeSource and returns, leaving containsExternals
     * and currentCodeSource as the previous end tag set them.
     */
    private void addCodeSource(int elementType, String path, String manifestDependencies,
                               String externalClasses, String alias, String ifProperty)
        throws IOException, SAXException
    {
        if (!isPropertyConditionTrue(ifProperty))
        {
            this.includeCodeSource = false;
            return;
        }
        this.includeCodeSource = true;
        boolean manifest = false;
        this.containsExternals = false;
        // Only the exact text "include" adds manifest dependencies; the default "exclude" or any
        // other value leaves them out.
        if (manifestDependencies != null && 
            manifestDependencies.equals("include"))
        {
            manifest = true;
        }
        if (externalClasses != null && 
            externalClasses.equals("true"))
        {
            this.containsExternals = true;
        }
        this.currentCodeSource = addCodeSource(elementType, path, manifest, this.containsExternals);

        if (this.currentCodeSource != null && alias != null) 
        {
            // Aliases are split on commas and spaces, so "a.jar, b.jar" registers "a.jar" and
            // "b.jar" for this code source.
            StringTokenizer tok = new StringTokenizer(alias, ", ");
            while (tok.hasMoreTokens()) 
            {
                String fileNameAlias = tok.nextToken();
                SharedCodeSourceSet.addFileNameAliasFor(this.currentCodeSource, fileNameAlias);
            }
        }
    }

    /**
     * Relative paths resolve against the root chosen for the current loader element; the origin
     * passed to the loader encodes both the loader kind and whether manifest dependencies are
     * followed.
     */
    protected SharedCodeSource addCodeSource(int elementType, String path, 
                                             boolean includeManifest,
                                             boolean containsExternals)
        throws IOException, SAXException
    {
        File codeSource = new File(path);
        if (!codeSource.isAbsolute())
            codeSource = new File(this.codeSourceRootDir, path);

        SharedCodeSource result = null;
        switch (elementType)
        {
            case SHARED_LIBRARY_ELEMENT:
                result = 
                    this.currentLoader.addCodeSource(codeSource, 
                            includeManifest ? this.sharedCodeSource : this.sharedCodeSourceNoManifest);
                break;

            case SYSTEM_CLASS_LOADER_ELEMENT:
                result = 
                    this.currentLoader.addCodeSource(codeSource, 
                            includeManifest ? this.systemCodeSource : this.systemCodeSourceNoManifest);
                break;

            case MAIN_CLASS_LOADER_ELEMENT:
                result = 
                    this.currentLoader.addCodeSource(codeSource, 
                            includeManifest ? this.mainCodeSource : this.mainCodeSourceNoManifest);
                break;

            default:
                fail("Unknown element");
                break;
        }

        return result;
    }

    /**
     * Builds an import record for the current loader and tries it at once; unresolved records are
     * queued for doPostProcessing. A null version string leaves the version null for the lookup.
     */
    private void addImport(int elementType, String loaderName, String versionStr) 
        throws SAXException
    {
        VersionNumber version = null;
        if (versionStr != null)
            version = new VersionNumber(versionStr);

        ConfigurationOrigin origin = null;
        switch (elementType)
        {
            case SHARED_LIBRARY_ELEMENT:
                origin = this.sharedImportShared;
                break;

            case SYSTEM_CLASS_LOADER_ELEMENT:
                origin = this.systemImportShared;
                break;

            case MAIN_CLASS_LOADER_ELEMENT:
                origin = this.mainImportShared;
                break;

            default:
                fail("Unknown element");
                break;
        }

        // The line is captured now because by the time deferred imports are retried the parse has
        // ended and the locator no longer points here.
        int lineNumber = -1;
        if (this.locator != null)
            lineNumber = this.locator.getLineNumber();
        Import anImport = new Import(this.currentLoader, loaderName, version, origin, lineNumber);
        if (!anImport.resolve())
        {
            this.deferredImports.add(anImport);
        }
    }

    private void resolveDeferredImports()
        throws SAXException
    {
        // Stops at the first import that still cannot resolve, reporting it with the line recorded
        // when it was parsed.
        Iterator iterator = this.deferredImports.iterator();
        while (iterator.hasNext())
        {
            Import anImport = (Import) iterator.next();
            if (!anImport.resolve())
            {
                String importName = anImport.getImportName();
                int lineNumber = anImport.getLineNumber();
                fail("Shared loader '" + importName + "' cannot be found.", lineNumber);
            }
        }
    }

    // Stores a record of an <import-shared-library> element
    private static class Import
    {
        private PolicyClassLoader       importer;
        private String                  importName;
        private VersionNumber           importVersion;
        private ConfigurationOrigin     origin;
        private int                     lineNumber;

        public Import(PolicyClassLoader importer, String importName, VersionNumber importVersion, 
                      ConfigurationOrigin origin, int lineNumber)
        {
            this.importer         = importer;
            this.importName       = importName;
            this.importVersion    = importVersion;
            this.origin           = origin;
            this.lineNumber       = lineNumber;
        }

        /**
         * Looks up a shared loader with the stored version as both bounds and, when found, imports
         * it into the importer with the recorded origin; returns false without side effects
         * otherwise.
         */
        public boolean resolve()
        {
            PolicyClassLoader importLoader =
                ClassLoaderQuery.findSharedLoader(this.importName, this.importVersion, this.importVersion);
            if (importLoader == null)
                return false;
            this.importer.importLoader(importLoader, this.origin);
            return true;
        }

        public String getImportName()
        {
            return this.importName;
        }

        public int getLineNumber()
        {
            return this.lineNumber;
        }
    }

    //
    // Exception helpers
    //

    // raise configuration exception
    private void fail(String message) 
        throws SAXException
    {
        int lineNumber = -1;
        if (this.locator != null)
        {
            lineNumber = this.locator.getLineNumber();
        }
        fail(message, lineNumber);
    }

    private void fail(String message, int lineNumber)
        throws SAXException
    {
        StringBuffer buf = new StringBuffer();
        buf.append(this.configFileOrigin);
        if (lineNumber >= 0)
        {
            buf.append(", line ");
            buf.append(lineNumber);
        }
        buf.append(": ");
        buf.append(message);
        throw new SAXException(buf.toString());
    }

    // assertion helpers
    private void assertScope(String elementName, boolean expected)
        throws SAXException
    {
        if (!expected)
            fail("Element <" + elementName + "> is not in expected scope.");
    }

    private void assertAttributeScope(String attributeName, boolean expected)
        throws SAXException
    {
        if (!expected)
            fail("Attribute '" + attributeName + "' is not in expected scope.");
    }

    /**
     * Requires the element's attribute bits, after defaults, to equal the mask exactly; otherwise
     * it lists absent required names after "Missing" and extra names after "Expected", then fails.
     */
    private void assertExpectedAttributes(int expectedAttributesMask, String elementName)
        throws SAXException
    {
        // Trace for <code-source name="x">: flags are 1 plus defaults 4, 512, 2048 and 4096,
        // giving 6657, against the expected 6662, so 'path' is reported missing and 'name' is
        // listed as unexpected.
        if (this.attributeFlags != expectedAttributesMask)
        {
            StringBuffer missing    = null;
            StringBuffer unexpected = null;

            // Walks every attribute bit, so a single message reports all differences at once.
            for (int i = 0; i < this.attributes.length; i++) 
            {
                int bit = 1 << i;
                boolean expected = (expectedAttributesMask & bit) > EMPTY_MASK;
                boolean present = (this.attributeFlags & bit) > EMPTY_MASK;

                if (expected)
                {
                    if (!present)
                    {
                        if (missing == null)
                        {
                            missing = new StringBuffer("Missing "); 
                        }
                        else
                        {
                            missing.append(", ");
                        }
                        missing.append("'");
                        missing.append(ATTRIBUTES[i]);
                        missing.append("'");
                    }
                }
                else if (present)
                {
                    if (unexpected == null)
                    {
                        unexpected = new StringBuffer("Expected ");
                    }
                    else
                    {
                        unexpected.append(", ");
                    }
                    unexpected.append("'");
                    unexpected.append(ATTRIBUTES[i]);
                    unexpected.append("'");
                }
            }
            StringBuffer buf = new StringBuffer();
            buf.append("Invalid attributes for <");
            buf.append(elementName);
            buf.append(">: ");
            if (missing != null)
            {
                buf.append(missing);
                buf.append(". ");
            }
            if (unexpected != null)
            {
                buf.append(unexpected);
                buf.append(".");
            }
            fail(buf.toString());
        }
    }
}
