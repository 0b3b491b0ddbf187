/*
 * Supplies the English text of the class loader's messages as one static table of key and message
 * pairs, which ListResourceBundle serves by key through getContents. Callers fill the numbered
 * placeholders such as {0} and {1} with their own arguments, so the meaning of each number depends
 * on the order in which a caller passes them. Several entries end in a colon and a line break, or
 * hold only punctuation, so they read as whole messages only when other text is appended to them.
 * Changing a key here means every lookup that uses the old key stops finding its message.
 */
package oracle.classloader.util;

import java.util.ListResourceBundle;

/**
 * English messages for the class loader: the base bundle that ResourceBundle.getBundle falls
 * back to when no bundle exists for the requested locale, and the parent of every translated
 * bundle (ClassLoadText_de and so on). A message formatted with arguments goes through
 * MessageFormat, so a single quote in it is written twice.
 */
public class ClassLoadText extends ListResourceBundle
{
    /**
     * Each row is a pair: a String key, then its message.
     */
    private static final Object [][] text =
    {
        { "no.loaded.classes", "The loaded classes cannot be accessed." },

        { "no.loaded.packages", "The loaded packages cannot be accessed." },

        { "sealed.previously", "Package {0} was sealed by {1}, so classes of " +
            "this package cannot be loaded from {2}." },

        { "not.sealed", "Package {0} was not sealed by the code source it first " +
            "came from (probably {1}), but is marked as sealed by {2}." },

        { "code.source.filter", "A loader name cannot be used as a code-source " +
            "filter; \"{0}\" is ignored." },

        { "loader.replace", "The ''system'' class loader cannot be replaced. " +
            "If you need to, restart with the system property " +
            "\"java.system.class.loader={0}\"." },

        { "version.too.long", "Version number \"{0}\" is invalid: a component " +
            "has too many digits." },

        { "version.non.digit", "Version number \"{0}\" is invalid: it holds a " +
            "character that is not a digit where a digit is required." },

        { "version.both", "Version number \"{0}\" is invalid: it cannot be both " +
            "a milestone and a patch version." },

        { "version.format", " The supported version format is:\n\n" +
            "   n0[.n1[.n2[.n3[.n4]]]][-milestone-name[milestone-number] | " +
            "_patch-number]\n\n" +
            "where every part except \"milestone-name\" is a number of one or more\n" +
            "digits (0-9), from 0 up to 99999999. A milestone-name marks a pre-release\n" +
            "version. A version cannot have both a patch-number and a milestone-name.\n" +
            "When versions are compared, milestone names rank as follows:\n\n" +
            "   1. Any string other than those below.\n" +
            "   2. ea\n" +
            "   3. alpha\n" +
            "   4. beta\n" +
            "   5. rc" },

        { "comparison.error", "Caught {0} while comparing {1} and {2}." },

        { "visible.ignore", "Ignoring {0} entry: code source {1} is already " +
            "visible in the search path of {2}." },

        { "equal.visible", "Code source {0} (from {1}) was ignored. It is a " +
            "copy of {2}, which is already visible in the search path of " +
            "loader {3}." },

        { "equal.not.visible", "Code source {0} (from {1}) was replaced. It is " +
            "a copy of {2}, which loader {3} will use instead." },

        { "not.equal.visible", "Code source {0} (from {1}) has the same file " +
            "name as {2} but is not identical to it. As {2} is already visible " +
            "in the search path of loader {3}, any classes they both hold in " +
            "different versions will be hidden." },

        { "not.equal.not.visible", "Code source {0} (from {1}) has the same " +
            "file name as {2} but is not identical to it. It was added to " +
            "loader {3}." },

        // Extension dependencies:

        { "extension.not.satisfied", "An extension dependency could not be " +
            "satisfied:\n\n" +
            "\t   Dependency: {0}\n" +
            "\t       Loader: {1}\n" +
            "\t  Code source: {2}\n" +
            "\tConfiguration: {3}\n\n" },

        { "compatible", "A compatible extension was found." },

        { "extension.not.found", "No extension with this name was found." },

        { "extension.spec-version.missing", "The specification version is " +
            "missing in:\n" },

        { "extension.vendor-id.missing", "The implementation vendor id is " +
            "missing in:\n" },

        { "extension.impl-version.missing", "The implementation version is " +
            "missing in:\n" },

        { "extension.invalid.spec-version", "The specification version is " +
            "invalid in:\n" },

        { "extension.specification.upgrade", "A specification upgrade is " +
            "needed from:\n" },

        { "extension.vendor.switch", "A change of vendor is needed from:\n" },

        { "extension.invalid.impl-version", "The implementation version is " +
            "invalid in:\n" },

        { "extension.implementation.upgrade", "An implementation upgrade is " +
            "needed from:\n" },

        { "extension.not.reachable", "A matching extension was found but " +
            "cannot be reached from the current loader" },

        { "extension.not.reachable.non.matching", "A non-matching extension " +
            "was found but cannot be reached from the current loader" },

        { "extension.not.reachable.secure", "." },

        { "extension.not.reachable.non.secure", ". Found in:\n" },

        { "extension.not.reachable.loader.order", "A matching extension was " +
            "found but cannot be reached from the current loader because of " +
            "the order in which it searches loaders. It is hidden by:\n" },

        { "extension.not.reachable.source.order", "A matching extension was " +
            "found but cannot be reached from the current loader because of " +
            "the order of its code sources. It is hidden by:\n" },

        { "extension.not.reachable.existing.import", "A matching extension " +
            "was found in shared library " },

        { "extension.not.reachable.import", "A matching extension was found " +
            "in shared library " },

        { "existing.import", "{0}, but it would not be visible if imported, " +
            "because {1} is already imported." },

        { "existing.code.source", "{0}, but it would not be visible if " +
            "imported. It is hidden by:\n" },

        { "extension.description", "\n" +
            "\t    Extension: {0}\n" +
            "\t       Loader: {1}\n" +
            "\t  Code source: {2}\n" +
            "\tConfiguration: {3}\n" },

        { "loader.code.source.description", "\n" +
            "\t       Loader: {0}\n" +
            "\t  Code source: {1}\n" +
            "\tConfiguration: {2}\n" },

        { "code.source.description", "\n" +
            "\t  Code source: {0}\n" +
            "\tConfiguration: {1}\n" },

        { "masked.extension", "\nCompatible extension:\n" },

        { "extension.url", "\nThe required extension should be available " +
            "from {0}." },

        { "extension.name.missing", "The {0}-Extension-Name attribute is " +
            "missing from the manifest of {1}." },

        // Loaders, missing and invalid classes:

        { "loader.closed", "ClassLoader \"{0}\" (from {1}): this loader has " +
            "been closed and must not be used any more." },

        { "invalid.class", "{0}\n\n" +
            "\t  Invalid class: {1}\n" +
            "\t         Loader: {2}\n" +
            "\t    Code source: {3}\n" +
            "\t  Configuration: {4}\n\n" +
            "\tDependent class: {5}\n" +
            "\t         Loader: {6}\n" +
            "\t    Code source: {7}\n" +
            "\t  Configuration: {8}\n" },

        { "missing.class", "\n\n" +
            "\t  Missing class: {0}\n\n" +
            "\tDependent class: {1}\n" +
            "\t         Loader: {2}\n" +
            "\t    Code source: {3}\n" +
            "\t  Configuration: {4}\n" },

        { "missing.class.dynamic", "\n\n" +
            "\t  Missing class: {0}\n\n" +
            "\tDependent class: {1}\n" +
            "\t         Loader: {2}\n" +
            "\t    Code source: {3}\n" +
            "\t  Configuration: {4}\n\n" +
            "The load was started at {5} by a call to {6}.\n" },

        { "missing.class.not.available", "The missing class is not held by " +
            "any code source or loader in the system." },

        { "missing.class.available", "The missing class is held by these " +
            "code sources:\n" },

        { "numbered.code.source", "\n\t{0}. Code source: {1}\n" },

        { "code.source.not.used", "\t   No loader uses this code source.\n" },

        { "code.source.boot", "\t   Classes from this code source should be " +
            "available to this loader. Try starting with " +
            "-Dclass.load.transfer.mode=1.\n" },

        { "code.source.used.by", "\t   This code source is used by loader " +
            "{0}. {1}\n" },

        { "missing.class.for.name.thread.context", "This is the context loader " +
            "of the current thread, and Class.forName() seems to have been " +
            "called to load the class. If no loader was passed to " +
            "Class.forName(), try passing " +
            "Thread.currentThread().getContextClassLoader().\n" },

        { "missing.class.child.loader", "This loader is a child of the " +
            "dependent loader {1}.\n" },

        { "missing.app.class.shared.loader", "Application \"{0}\" can import " +
            "this shared library.\n" },

        { "missing.main.class.shared.loader", "This shared library can be made " +
            "visible to loader \"{0}\" by changing the boot configuration.\n" },

        // Tracing options and their help:

        { "unsupported.option", "Unsupported option for {0}: \"{1}\"" },

        { "log.usage.0", "\nThe value of property \"{0}\" can show this message\n" +
            "(''?'' or ''help'') or set logging options, with this syntax:\n\n" +
            "    <option>[+<option>...]\n" },

        { "log.usage.1", "Each option names a kind of event to log, or a modifier " +
            "that adds more detail\n" +
            "to every logged event. The modifiers are:\n\n" +
            "    ''thread''\n" +
            "    ''stack''\n" +
            "    ''xstack'' (extended stack)\n" +
            "    ''tcl''    (thread context loader)\n" +
            "    ''xtcl''   (extended thread context loader)\n\n" +
            "Events are given with this syntax:\n\n" +
            "    <event>[[:<string-filter>[,<string-filter>]] | [~<pattern-filter>]]\n\n" +
            "where <event> is one of:\n\n" +
            "    ''all'' for every event. Also sets the log level to ALL.\n\n" +
            "    ''default'' to turn the extra events off and restore the default log level.\n\n" +
            "    ''class'' for every class search event, or one of:\n\n" +
            "       class-defined\n" +
            "       class-found\n" +
            "       class-not-found\n" +
            "       class-error\n\n" +
            "    ''resource'' for every resource search event, or one of:\n\n" +
            "       resource-found\n" +
            "       resource-not-found\n\n" +
            "    ''code-source'' for every code-source event, or one of:\n\n" +
            "       code-source-create\n" +
            "       code-source-manifest\n" +
            "       code-source-state\n" +
            "       code-source-dependency\n" +
            "       code-source-dependency-satisfied\n" +
            "       code-source-dependency-not-satisfied\n" +
            "       code-source-destroy\n\n" +
            "    ''loader'' for every loader event, or one of:\n\n" +
            "       loader-create\n" +
            "       loader-commit\n" +
            "       loader-close\n" +
            "       loader-destroy\n" +
            "       loader-collect\n\n" +
            "These filters are supported:\n\n" +
            "    1. Exact match. Logs only when the name or path equals the given\n" +
            "       string. For example:\n\n" +
            "           -D{0}=class:com.acme.Dynamite\n\n" +
            "       logs the loading of class \"com.acme.Dynamite\".\n\n" +
            "    2. Prefix match. As above, but a trailing ''*'' makes the string\n" +
            "       a prefix:\n\n" +
            "           -D{0}=class-not-found:com.acme.*\n\n" +
            "       logs the searches for classes in package \"com.acme\" that\n" +
            "       end in a not-found error.\n\n" +
            "    3. Suffix match. As above, but a leading ''*'' makes the string\n" +
            "       a suffix:\n\n" +
            "           -D{0}=code-source-create:*foo.jar,*bar.jar\n\n" +
            "       logs code-source-create events for paths that end in \"foo.jar\"\n" +
            "       or \"bar.jar\".\n\n" +
            "    4. Loader match. When the filter string starts with \"loader.\", the\n" +
            "       rest of it is taken as a loader name:\n\n" +
            "           -D{0}=class:loader.api\n\n" +
            "       logs the classes loaded by the \"api\" loader. This filter cannot\n" +
            "       be used for code-source events.\n\n" +
            "With the \"~\" separator in place of \":\" the filter is read as a\n" +
            "regular expression.\n\n" +
            "All event output goes to the class loading logger at Level.INFO, unless\n" +
            "the trace level property names another level. More output can be\n" +
            "turned on by setting the logger''s level below its default (CONFIG)." },

        { "log.usage.2", "\nThe level of the class loading logger can be set with " +
            "property \"{1}\":\n\n" +
            "    ''off''         No messages.\n" +
            "    ''severe''      Only Level.SEVERE messages.\n" +
            "    ''warning''     Level.WARNING messages and above.\n" +
            "    ''info''        Level.INFO messages and above.\n" +
            "    ''config''      Level.CONFIG messages and above (the default).\n" +
            "    ''fine''        Level.FINE messages and above.\n" +
            "    ''finer''       Level.FINER messages and above.\n" +
            "    ''finest''      Level.FINEST messages and above.\n" +
            "    ''all''         Every message.\n\n" +
            "Log output goes to System.out unless property \"{2}\" gives the path\n" +
            "of a file to write it to.\n\n" +
            "Property \"{4}\" can name a class implementing oracle.classloader.query.Query\n" +
            "to run once the system has started; its results go to the class loading\n" +
            "logger. Arguments are passed to the query by adding (arg0,arg1,...) to\n" +
            "the class name. For example, the DuplicateClasses query can be run\n" +
            "with a \"-systemCodeSources\" argument:\n\n" +
            "    -D{4}=\"oracle.classloader.query.DuplicateClasses(-systemCodeSources)\"\n\n" +
            "With parentheses the value may need quotes.\n\n" +
            "For classes in that package the package name can be left out.\n" +
            "Several queries are separated by ''+'':\n\n" +
            "    -D{4}=DuplicateClasses+ListClasses(main)\n\n" +
            "To run queries before control passes to the system main(), use\n" +
            "\"{3}\" in place of \"{4}\".\n" }
    };

    /**
     * Called by ListResourceBundle to get every key/value pair of this bundle.
     */
    @Override
    public Object [] [] getContents()
    {
        // Returns the same static array on every call, not a copy. ListResourceBundle reads these
        // rows into its own key map, where a null key or value fails with NullPointerException and
        // a repeated key keeps the later row.
        return text;
    }
}
