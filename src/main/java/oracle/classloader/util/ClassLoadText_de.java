/*
 * Supplies the German text for class-loading diagnostics. This covers warnings about shared
 * libraries and loader setup, version-number errors, detailed reports on invalid or missing
 * classes and unmet extension dependencies, and the help text for the logging and query options.
 * All messages sit in one static key/value table. The ListResourceBundle machinery reads that
 * table through getContents and answers getString and getObject lookups from it. Most values are
 * patterns whose numbered {n} slots the caller fills in, so arguments must be passed in the order
 * each pattern expects.
 */
package oracle.classloader.util;

import java.util.ListResourceBundle;

/**
 * ResourceBundle.getBundle picks this bundle through its _de suffix when it resolves the
 * ClassLoadText family for a German locale. Keys not present here fall through to whatever parent
 * bundle getBundle chains in, if one exists. As a ListResourceBundle subclass, it only has to
 * supply getContents; the superclass builds its key lookup from that array.
 */
public class ClassLoadText_de extends ListResourceBundle
{
    /**
     * Each row is a two-element pair: a String key and a String value, neither of which may be
     * null. A row such as the one holding "." still has two elements, because Java accepts a
     * trailing comma in an array initializer. Argument counts differ per key: missing.class uses
     * slots {0} to {4}, missing.class.dynamic uses {0} to {6}, and invalid.class uses {0} to {8},
     * so nine arguments. A doubled single quote such as ''thread'' prints as 'thread' once the
     * pattern goes through MessageFormat. Non-ASCII letters like ü are written as Unicode escapes
     * so the source stays ASCII.
     */
    private static final Object [][] text =
    {
        { "init.library.deprecated", "<init-library> in {0} ist veraltet. " +
            "Verwenden Sie <import-shared-library> in " +
            "<startup-class> und/oder <shutdown-class>." },

        { "close.shared.with.subscribers",
            "Shared Library {0} wird geschlossen, wird jedoch von {1} " +
            "importiert." },

        { "close.shared.with.app.subscribers",
            "Shared Library {0} kann nicht geschlossen werden, sie wird von " +
            "aktiven Anwendungs-Loader importiert: {1}." },

        { "no.loaded.classes", "Auf geladene Klassen kann nicht zugegriffen " +
            "werden." },

        { "no.loaded.packages", "Auf geladene Packages kann nicht " +
            "zugegriffen werden." },

        { "sealed.previously", "Package {0} wurde von {1} versiegelt, sodass " +
            "Klassen aus diesem Package nicht aus {2} geladen werden " +
            "k\u00f6nnen." },

        { "not.sealed", "Package {0} war nicht von Original-Code-Source " +
            "versiegelt (wahrscheinlich {1}), ist jedoch als von {2} " +
            "versiegelt markiert." },

        { "code.source.filter",
            "Loader-Namen k\u00f6nnen nicht als Code-Source-Filter benutzt " +
            "werden -- \"{0}\" wird ignoriert." },

        { "version.too.long", "Versionsnummer  \"{0}\" ist ung\u00fcltig: sie " +
            "enth\u00e4lt Komponenten mit zu vielen Ziffern." },

        { "version.non.digit", "Versionsnummer \"{0}\" ist ung\u00fcltig: sie " +
            "enth\u00e4lt ein Zeichen, bei dem es sich um keine Ziffer " +
            "handelt, w\u00e4hrend Ziffern erforderlich sind." },

        { "version.both", "Versionsnummer \"{0}\" ist ung\u00fcltig: es kann " +
            "sich nicht gleichzeitig um eine Milestone- und eine Patch-Version " +
            "handeln." },

        { "loader.commit.order", "Der Haupt-Loader muss zuerst gespeichert " +
            "werden. \"{0}\" erhalten." },

        { "loader.replace",
            "\"System\" Class Loader kann nicht ersetzt werden. Falls " +
            "erforderlich starten Sie mit der Systemeigenschaft " +
            "\"java.system.class.loader={0}\" neu." },

        { "loader.name.invalid",
            "ClassLoader \"{0}\" (von {1}): Das Zeichen \":\" ist in " +
            "Loader-Namen reserviert." },

        { "loader.already.exists",
            "ClassLoader \"{0}\" (von {1}): Ein Loader mit diesem Namen und " +
            "dieser Version ist schon vorhanden, von {2}." },

        { "loader.closed",
            "ClassLoader \"{0}\" (von {1}): Dieser Loader wurde geschlossen " +
            "und sollte nicht benutzt werden." },

        { "loader.wrong.scope",
            "ClassLoader \"{0}\" (von {1}): Ein Loader mit diesem Namen ist " +
            "schon in einem anderen Geltungsbereich vorhanden (Original: " +
            "{2}, Neu: {3})." },

        { "loader.invalid.origin",
            "ClassLoader \"{0}\" (von {1}): Der Konfigurationsgeltungsbereich " +
            "stimmt nicht mit dem Originalgeltungsbereich \"{2}\" " +
            "\u00fcberein. Weitere Informationen erhalten Sie von Hans Muster." },

        { "loader.invalid.config",
            "ClassLoader \"{0}\" (von {1}): Nicht zur Annahme von \"{2}\" " +
            "konfiguriert. Weitere Informationen erhalten Sie von Hans " +
            "Muster." },

        { "loader.import.self", "ClassLoader \"{0}\" (von {1}): Ein Loader " +
            "kann sich nicht selbst importieren." },

        { "loader.import.self.via.parent",
            "ClassLoader \"{0}\" (von {1}): Ein Loader kann sich nicht selbst " +
            "indirekt als \u00fcbergeordneter Loader eines importierten Loaders " +
            "(\"{2}\") importieren." },

        { "loader.import.self.via.import",
            "ClassLoader \"{0}\" (von {1}): Ein Loader kann sich nicht selbst " +
            "indirekt als Import eines importierten Loaders (\"{2}\") " +
            "importieren." },

        { "loader.import.non.shared",
            "ClassLoader \"{0}\" (von {1}): Versuch, einen nicht gemeinsam " +
            "verwendeten Loader \"{2}\" zu importieren. Nur gemeinsam " +
            "verwendete Loader k\u00f6nnen importiert werden." },

        { "loader.import.private.shared",
            "ClassLoader \"{0}\" (von {1}): Versuch, einen privaten gemeinsam " +
            "verwendeten Loader \"{2}\" zu importieren. Nur \u00f6ffentliche " +
            "gemeinsam verwendete Loader k\u00f6nnen importiert werden." },

        { "loader.import.parent.not.committed",
            "ClassLoader \"{0}\" (von {1}): Nur gespeicherte Loader k\u00f6nnen " +
            "zur \u00dcbernahme von Importen benutzt werden. \"{2}\" \u00fcbergeben." },

        { "loader.committed", "ClassLoader \"{0}\" (von {1}): Versuch, nach " +
            "Klassen- oder Ressourcen-Lookup zu {2}." },

        { "loader.parent.null",
            "ClassLoader \"{0}\" (von {1}): Dieser Loader darf kein leeres " +
            "\u00fcbergeordnetes Objekt aufweisen." },

        { "loader.parent.lower.scope",
            "ClassLoader \"{0}\" (von {1}): Ein Loader kann kein \u00fcbergeordnetes " +
            "Objekt von einem untergeordneten Geltungsbereich aufweisen. " +
            "\"{2}\" \u00fcbergeben." },

        { "loader.parent.shared",
            "ClassLoader \"{0}\" (von {1}): Ein nicht gemeinsam verwendeter " +
            "Loader kann keinen gemeinsam verwendeten Loader als " +
            "\u00fcbergeordneten Loader aufweisen. \"{2}\" \u00fcbergeben." },

        { "loader.parent.non.shared",
            "ClassLoader \"{0}\" (von {1}): Ein gemeinsam verwendeter Loader " +
            "kann nur einen nicht gemeinsam verwendeten \u00fcbergeordneten " +
            "Loader aufweisen, bei dem es sich um den System Loader oder " +
            "h\u00f6her handelt. \"{2}\" \u00fcbergeben." },

        { "extension.name.missing", "Das Attribut {0}-Extension-Name fehlt in " +
            "Manifest von {1}." },

        { "external.classes",  "Der Inhalt von {0} wurde verarbeitet." },

        { "code.source.not.subscribed", "ClassLoader \"{0}\" ist nicht bei " +
            "{1} angemeldet." },

        { "invalid.class", "{0}\n\n\t  Ung\u00fcltige Klasse: {1}" +
            "\n\t         Loader: {2}\n\t    Code-Source: {3}\n\t" +
            "  Konfiguration: {4}\n\n\tAbh\u00e4ngige Klasse: {5}" +
            "\n\t         Loader: {6}\n\t    Code-Source: {7}\n\t" +
            "  Konfiguration: {8}\n" },

        { "found.newer.class.version", "\tDiese Klasse wurde f\u00fcr eine " +
            "neuere Version der JRE kompiliert. Version {0} erwartet, " +
            "{1} gefunden." },

        { "found.older.class.version", "\tDiese Klasse wurde f\u00fcr eine " +
            "\u00e4ltere Version der JRE kompiliert. Version {0} erwartet, " +
            "{1} gefunden." },

        { "original.class.same.loader", "\tDie Original-Klasseninstanz wurde " +
            "auch in {0} definiert." },

        { "original.class.imported", "\tDie Original-Klasseninstanz wurde in " +
            "der Shared Library {0} definiert, und {1} importiert diesen " +
            "Loader. Dies kann ein Problem bei der Suchreihenfolge sein." },

        { "original.class.not.imported", "\tDie Original-Klasseninstanz wurde " +
            "in der Shared Library {0} definiert und {1} importiert diesen " +
            "Loader nicht, obwohl dies m\u00f6glicherweise erforderlich ist." },

        { "original.class", "\tDie Original-Klasseninstanz wurde definiert von:" +
            "\n\n\t         Loader: {0}\n\t    Code-Source: {1}\n\t  " +
            "Konfiguration: {2}\n" },

        { "missing.class", "\n\n\t  Fehlende Klasse: {0}\n\n\tAbh\u00e4ngige " +
            "Klasse: {1}\n\t         Loader: {2}\n\t    Code-Source: {3}\n\t" +
            "  Konfiguration: {4}\n" },

        { "missing.class.dynamic", "\n\n\t  Fehlende Klasse: {0}\n\n\tAbh\u00e4ngige " +
            "Klasse: {1}\n\t         Loader: {2}\n\t    Code-Source: {3}" +
            "\n\t  Konfiguration: {4}\n\nDiese Load wurde um {5} mit der Methode {6} eingeleitet.\n" },

        { "missing.class.not.available", "Die fehlende Klasse ist in keiner " +
            "Code-Source oder keinem Loader in dem System verf\u00fcgbar." },

        { "missing.class.available", "Die fehlende Klasse ist in den folgenden " +
            "Speicherorten verf\u00fcgbar:\n" },

        { "numbered.code.source", "\n\t{0}. Code-Source: {1}\n" },

        { "code.source.not.used", "\t   Diese Code-Source wird von keinem " +
            "Loader benutzt.\n" },

        { "code.source.boot", "\t   Klassen aus dieser Code-Source sollten " +
            "f\u00fcr diesen Loader verf\u00fcgbar sein. Versuchen Sie einen " +
            "Start mit -Dscan.boot.transfer=true.\n" },

        { "code.source.used.by", " \t   Diese Code-Source ist im Loader {0} " +
            "verf\u00fcgbar. {1}\n" },

        { "missing.class.for.name.thread.context", "Dies ist der Context Loader " +
            "des aktuellen Threads. Scheinbar wurde Class.forName() benutzt, " +
            "um die abh\u00e4ngige Klasse zu laden. Wenn ein Loader nicht " +
            "explizit an Class.forName() \u00fcbergeben wurde, versuchen Sie, " +
            "das Ergebnis des Aufrufs von Thread.currentThread().getContextClassLoader() " +
            "zu \u00fcbergeben.\n" },

        { "missing.class.child.loader", "Dies ist ein untergeordnetes Objekt " +
            "des abh\u00e4ngigen Loaders {1}.\n" },

        { "missing.app.class.shared.loader", "Diese Shared Library kann von der " +
            "Anwendung \"{0}\" importiert werden.\n" },

        { "missing.main.class.shared.loader", "Diese Shared Library kann f\u00fcr " +
            "den \"{0}\" Loader sichtbar gemacht werden, indem der Boot-Deskriptor " +
            "ge\u00e4ndert wird.\n" },

        { "extension.not.satisfied", "Eine Erweiterungsabh\u00e4ngigkeit konnte " +
            "nicht erf\u00fcllt werden:\n\n" +
            "\t   Abh\u00e4ngigkeit: {0}\n\t       Loader: {1}\n\t" +
            "  Code-Source: {2}\n\t" + "Konfiguration: {3}\n\n" },

        { "extension.not.found", "Eine Erweiterung mit diesem Namen konnte " +
            "nicht gefunden werden." },

        { "extension.not.reachable", "Eine \u00fcbereinstimmende Erweiterung " +
            "wurde gefunden, der aktuelle Loader kann jedoch nicht auf sie " +
            "zugreifen." },

        { "extension.not.reachable.non.matching", "Eine nicht \u00fcbereinstimmende " +
            "Erweiterung wurde gefunden, der aktuelle Loader kann jedoch nicht " +
            "auf sie zugreifen." },

        { "extension.not.reachable.secure", ".", },

        { "extension.not.reachable.non.secure", ". Gefunden in:\n", },

        { "extension.not.reachable.loader.order", "Eine \u00fcbereinstimmende " +
            "Erweiterung wurde gefunden, der aktuelle Loader kann jedoch " +
            "wegen der Loader-Suchreihenfolge nicht auf sie zugreifen. Sie " +
            "wird maskiert von:\n" },

        { "extension.not.reachable.source.order", "Eine \u00fcbereinstimmende " +
            "Erweiterung wurde gefunden, auf sie kann jedoch innerhalb des " +
            "aktuellen Loaders wegen der Code-Source-Folge nicht zugegriffen " +
            "werden. Sie ist maskiert von:\n" },

        { "extension.not.reachable.existing.import", "Eine \u00fcbereinstimmende " +
            "Erweiterung wurde in Shared", },

        { "existing.import", "Library {0} gefunden, sie w\u00e4re jedoch nicht " +
            "sichtbar, wenn sie importiert w\u00fcrde, weil {1} schon " +
            "importiert ist." },

        { "extension.not.reachable.import", "Eine \u00fcbereinstimmende " +
            "Erweiterung wurde in Shared", },

        { "existing.code.source", "Library {0} gefunden, sie w\u00e4re jedoch " +
            "nicht sichtbar, wenn sie importiert w\u00fcrde. Sie ist maskiert " +
            "von:\n" },

        { "extension.spec-version.missing", "Spezifikations-Version fehlt in:\n" },

        { "extension.vendor-id.missing", "Implementierungs-Hersteller-ID " +
            "fehlt in:\n" },

        { "extension.impl-version.missing", "Implementierungs-Version " +
            "fehlt in:\n" },

        { "extension.invalid.spec-version", "Spezifikations-Version ung\u00fcltig in:\n" },

        { "extension.specification.upgrade", "Erfordert Spezifikations-Upgrade:\n" },

        { "extension.invalid.impl-version", "Implementierungs-Version " +
            "ung\u00fcltig in:\n" },

        { "extension.implementation.upgrade", "Erfordert Implementierungs-Upgrade " +
            "von:\n" },

        { "extension.vendor.switch", "Erfordert Herstellerwechsel:\n" },

        { "extension.description", "\n\t    Erweiterung: {0}" +
            "\n\t       Loader: {1}\n\t  Code-Source: {2}" +
            "\n\tKonfiguration: {3}\n" },

        { "loader.code.source.description", "\n\t       Loader: {0}" +
            "\n\t  Code-Source: {1}\n\tKonfiguration: {2}\n" },

        { "masked.extension", "\nDie kompatible Erweiterung ist:\n" },

        { "code.source.description", "\n\t  Code-Source: {0}" +
            "\n\tKonfiguration: {1}\n" },

        { "extension.url", "\nDie erforderliche Erweiterung sollte in {0} " +
            "verf\u00fcgbar sein." },

        { "unsupported.option", "Nicht unterst\u00fctzte Option f\u00fcr {0}: " +
            "\"{1}\"" },

        // Usage (for option help):

        { "log.usage", "Optionen erm\u00f6glichen die Ausgabe von Class Loading-" +
            "Ereignissen, die normalerweise nicht protokolliert werden.\n" },

        { "log.usage.0", "\nDer Eigenschaftswert \"{0}\" kann zur Anzeige " +
            "dieser Meldung\n(''?'' oder ''help'') oder f\u00fcr das Festlegen " +
            "von Protokollierungsoptionen mit der folgenden Syntax verwendet " +
            "werden:\n\n" +
            "    <option>[+<option>...]\n" },

        { "log.usage.1", "Jede Option gibt einen zu protokollierenden Ereignistyp " +
            "oder einen Modifier an, der zus\u00e4tzliche\n" +
            "Informationen zu jedem protokollierten Ereignis hinzuf\u00fcgt. " +
            "G\u00fcltige Modifier sind:\n\n" +
            "    ''thread''\n" +
            "    ''stack''\n" +
            "    ''xstack'' (erweiterter Stack)\n" +
            "    ''tcl''    (Thread Context Loader)\n" +
            "    ''xtcl''   (erweiterter TCL)\n\n" +
            "Ereignisse werden mit der folgenden Syntax angegeben:\n\n" +
            "    <event>[[:<string-filter>[,<string-filter>]] | [~<pattern-filter>]]\n\n" +
            "wobei <event> einem der folgenden Werte entspricht:\n\n" +
            "    ''all'' f\u00fcr alle Ereignisse. Legt auch die Logebene auf ALL fest.\n\n" +
            "    ''default'', um zus\u00e4tzliche Ereignisse zu deaktivieren und " +
            "die Logebene auf den Standardwert zur\u00fcckzusetzen.\n\n" +
            "    ''class'' f\u00fcr alle Klassensuchereignisse. F\u00fcr bestimmte Ereignisse:\n\n" +
            "       class-defined\n" +
            "       class-found\n" +
            "       class-not-found\n" +
            "       class-error\n\n" +
            "    ''resource'' f\u00fcr alle Ressourcensuchereignisse. F\u00fcr " +
            "bestimmte Ereignisse:\n\n" +
            "       resource-found\n" +
            "       resource-not-found\n\n" +
            "    ''code-source'' f\u00fcr alle code-source-Ereignisse. F\u00fcr " +
            "bestimmte Ereignisse:\n\n" +
            "       code-source-create\n" +
            "       code-source-manifest\n" +
            "       code-source-state\n" +
            "       code-source-dependency\n" +
            "       code-source-dependency-satisfied\n" +
            "       code-source-dependency-not-satisfied\n" +
            "       code-source-destroy\n\n" +
            "    ''loader'' f\u00fcr alle Loader-Ereignisse. F\u00fcr bestimmte Ereignisse:\n\n" +
            "       loader-create\n" +
            "       loader-commit\n" +
            "       loader-close\n" +
            "       loader-destroy\n" +
            "       loader-collect\n\n" +
            "Die folgenden Filtertypen werden unterst\u00fctzt:\n\n" +
            "    1. Genaue \u00dcbereinstimmung. Wird nur protokolliert, wenn Name " +
            "oder Pfad genau mit\n" +
            "       der angegebenen Zeichenfolge \u00fcbereinstimmt. Zum Beispiel:\n\n" +
            "           -D{0}=class:com.acme.Dynamite\n\n" +
            "       Protokolliert das Laden der \"com.acme.Dynamite\"-Klasse.\n\n" +
            "    2. Pr\u00e4fix-\u00dcbereinstimmung. Wie genaue \u00dcbereinstimmung, " +
            "ein nachgestelltes ''*'' kann jedoch\n" +
            "       verwendet werden, um die Zeichenfolge als Pr\u00e4fix zu behandeln:\n\n" +
            "           -D{0}=class-not-found:com.acme.*\n\n" +
            "       Protokolliert Suchereignisse f\u00fcr Klassen im Package \"com.acme\",\n" +
            "       die zu einem \"Nicht gefunden\"-Fehler f\u00fchren.\n\n" +
            "    3. Suffix-\u00dcbereinstimmung. Wie genaue \u00dcbereinstimmung, ein " +
            "vorgestelltes ''*'' kann jedoch\n" +
            "       verwendet werden, um die Zeichenfolge als Suffix zu behandeln:\n\n" +
            "           -D{0}=code-source-create:*foo.jar,*bar.jar\n\n" +
            "       Protokolliert code-source-create-Ereignisse f\u00fcr Pfade, " +
            "die mit \"foo.jar\"\n" +
            "       oder \"bar.jar\" enden.\n\n" +
            "    4. Loader-\u00dcbereinstimmung. Wenn die Filterzeichenfolge mit " +
            "\"loader.\" beginnt, wird\n" +
            "       die restliche Zeichenfolge als Loader-Name behandelt:\n\n" +
            "           -D{0}=class:loader.api\n\n" +
            "       Protokolliert das Laden von Klassen durch den \"api\"-Loader. " +
            "Beachten Sie,\n" +
            "       dass diese Option nicht als code-source-Filter verwendet " +
            "werden kann.\n\n" +
            "Die Verwendung des Trennzeichens \"~\" anstelle von \":\" " +
            "f\u00fchrt dazu, dass der Filter als\n" +
            "regul\u00e4rer Ausdruck interpretiert wird.\n\n" +
            "Die gesamte Ereignisausgabe wird in den Class Loading Logger auf " +
            "Level.INFO geschrieben. Eine zus\u00e4tzliche\n" +
            "Ausgabe kann auch aktiviert werden, indem die Ebene unter der " +
            "Standardebene (CONFIG) festgelegt wird." },

        { "log.usage.2", "\nDie Class Loading Logger-Ebene kann mit der " +
            "Eigenschaft \"{1}\" festgelegt werden:. \n\n" +
            "    ''off''         Zur Unterdr\u00fcckung aller Meldungen.\n" +
            "    ''severe''      Zur Anzeige von Meldungen nur auf Level.SEVERE.\n" +
            "    ''warning''     Zur Anzeige von Meldungen nur auf Level.WARNING " +
            "oder h\u00f6her.\n" +
            "    ''info''        Zur Anzeige von Meldungen nur auf Level.INFO " +
            "oder h\u00f6her.\n" +
            "    ''config''      Zur Anzeige von Meldungen nur auf Level.CONFIG " +
            "oder h\u00f6her (Standard).\n" +
            "    ''fine''        Zur Anzeige von Meldungen nur auf Level.FINE " +
            "oder h\u00f6her\n" +
            "    ''finer''       Zur Anzeige von Meldungen nur auf Level.FINER " +
            "oder h\u00f6her.\n" +
            "    ''finest''      Zur Anzeige von Meldungen nur auf Level.FINEST " +
            "oder h\u00f6her.\n" +
            "    ''all''         Zur Anzeige aller Meldungen.\n\n" +
            "Logausgabe wird normalerweise in System.out geschrieben, kann " +
            "jedoch in eine Datei umgeleitet werden, indem\n" +
            "ein Pfad mit der Eigenschaft  \"{2}\"  angegeben wird.\n\n" +
            "Die Eigenschaft  \"{4}\" kann zur Benennung von " +
            "oracle.classloader.query benutzt werden. Abfrage-\n" +
            "Unterklasse, die nach dem Hochfahren des Systems ausgef\u00fchrt " +
            "wird. Die Abfrageergebnisse\n" +
            "werden in Class Loading Logger geschrieben. Argumente k\u00f6nnen an " +
            "die Abfrage \u00fcbergeben werden, indem\n" +
            "(arg0,arg1,...) an den Klassennamen angeh\u00e4ngt wird. Die Abfrage " +
            "DuplicateCodeSources kann z.B. \n" +
            "mit einem Argument \"-digest\" aufgerufen werden:\n\n" +
            "    -D{4}=\"oracle.oc4j.query.DuplicateCodeSources(-digest)\"\n\n" +
            "Wenn Klammern benutzt werden, muss der Wert m\u00f6glicherweise in " +
            "Anf\u00fchrungszeichen gesetzt werden.\n\n" +
            "Der Einfachheit halber kann der Packagename f\u00fcr Klassen in " +
            "dem obigen Package weggelassen werden.\n" +
            "Mehrere Abfragen k\u00f6nnen durch das ''+''-Zeichen  getrennt werden:\n\n" +
            "    -D{4}=DuplicateCodeSources+UnusedCodeSources\n\n" +
            "Abfragen k\u00f6nnen auch ausgef\u00fchrt werden, bevor die Kontrolle " +
            "an system main() \u00fcbergeben wird,\n" +
            "wobei \"{3}\" anstelle von  \"{4}\" benutzt wird.\n\n" +
            "Um alle integrierten Abfragen anzuzeigen, verwenden Sie " +
            "\"?\" oder \"list\" als Eigenschaftswert.\n" },

        { "comparison.error", "{0} beim Vergleichen von {1} und {2} abgefangen." },

        { "visible.ignore", "{0} Eintrag wird ignoriert: Code-Source {1} " +
            "ist schon in dem Suchpfad von {2} sichtbar." },

        { "equal.visible", "Code-Source {0} (von {1}) wurde ignoriert. Sie " +
            "ist eine Kopie von {2}, die schon in dem Suchpfad von Loader " +
            "{3} sichtbar ist." },

        { "equal.not.visible", "Code-Source {0} (von {1}) wurde ersetzt. " +
            "Sie ist eine Kopie von {2}, die stattdessen in Loader {3} " +
            "benutzt wird." },

        { "not.equal.visible", "Code-Source {0} (von {1}) hat denselben " +
            "Dateinamen, ist jedoch nicht identisch mit {2}. Wenn sie " +
            "unterschiedliche Versionen derselben Klasse enth\u00e4lt, wird sie " +
            "maskiert, weil letztere schon in dem Suchpfad von Loader " +
            "{3} sichtbar ist." },

        { "not.equal.not.visible", "Code-Source {0} (von {1}) hat denselben " +
            "Dateinamen, ist jedoch nicht identisch mit {2}. Sie wurde zu " +
            "Loader {3} hinzugef\u00fcgt." },

        { "version.format", " Das unterst\u00fctzte Versionsformat ist:\n\n" +
            "   n0[.n1[.n2[.n3[.n4]]]][-milestone-name[milestone-number] | " +
            "_patch-number]\n\n" +
            "wobei alle Werte mit Ausnahme von \"milestone-name\" und " +
            "\"comment\" numerisch sind und aus einer oder mehreren\n" +
            "Ziffern (0-9) von 0 bis maximal 99999999 bestehen.  " +
            "Wenn vorhanden, gibt\n" +
            "ein Meilensteinname eine Pre-Release-Version an. " +
            "Patch-Nummer und Meilensteinname\n" +
            "k\u00f6nnen nicht gemeinsam verwendet werden. Zu Vergleichszwecken " +
            "sind Meilensteinnamen\n" +
            "folgenderma\u00dfen angeordnet:\n\n" +
            "   1. Beliebige Zeichenfolge mit Ausnahme einer der folgenden " +
            "Zeichenfolgen.\n" +
            "   2. ea\n" +
            "   3. alpha\n" +
            "   4. beta\n" +
            "   5. rc" }
    };

    /**
     * ListResourceBundle calls this when it needs its lookup table, rather than application code
     * calling it directly. The returned rows become the keys reported by getKeys and the values
     * returned by getString and getObject. Some values are only sentence fragments. For example,
     * extension.not.reachable.existing.import ends with "in Shared" and existing.import begins
     * with "Library {0}", so the sentence reads whole only when both texts are joined. In
     * missing.class.child.loader only slot {1} appears, so at least two arguments are needed for
     * MessageFormat to fill it rather than print the literal {1}.
     */
    @Override
    public Object [] [] getContents()
    {
	// Returns the static array itself, so every call and every instance of this bundle see the
	// same row objects. The table holds only strings, and its contents are fixed at class
	// initialization.
	return text;
    }
}
