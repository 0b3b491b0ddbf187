/*
 * Checks the ClassLoadText resource bundles through LocalizedText. It covers English lookup with
 * MessageFormat arguments, and that each listed translation loads under its own locale and differs
 * from English. It also covers what a missing key and an argument-free lookup return, and that the
 * English and German texts of each key carry the same {n} placeholders. Every test loads its
 * bundles through bundle, which uses a no-fallback control.
 */
package oracle.classloader.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class ClassLoadTextTest {

    /**
     * The bundle base name is the fully qualified name of ClassLoadText.
     */
    private static final String NAME = ClassLoadText.class.getName();

    private static ResourceBundle bundle(Locale locale) {
        // No fallback to the default locale, so the English lookup does not depend on the machine.
        return ResourceBundle.getBundle(NAME, locale,
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
    }

    @Test
    void keyResolvesInEnglishAndEachTranslationWithArguments() {
        LocalizedText english = new LocalizedText(NAME, bundle(Locale.ENGLISH));
        // The three arguments appear in the text in the order given: package, sealing jar, then
        // the jar that was refused.
        assertEquals("Package p was sealed by a.jar, so classes of this package cannot be loaded from b.jar.",
            english.getText("sealed.previously", "p", "a.jar", "b.jar"));
        String englishText = english.getText("loader.replace", "my.Loader");

        Locale[] locales = { Locale.GERMAN, new Locale("es"), Locale.FRENCH, Locale.KOREAN,
                             new Locale("pt", "BR"), Locale.TAIWAN };
        for (Locale locale : locales) {
            ResourceBundle b = bundle(locale);
            // getLocale equals the requested locale only when a bundle for exactly that locale
            // exists. A translation that falls back to a parent or to the base bundle fails here.
            assertEquals(locale, b.getLocale());
            String text = new LocalizedText(NAME, b).getText("loader.replace", "my.Loader");
            // The class name must pass through each translation unchanged.
            assertTrue(text.contains("java.system.class.loader=my.Loader"), text);
            assertNotEquals(englishText, text);
        }
    }

    @Test
    void missingKeyGivesKeyAndTextWithoutArgumentsStaysRaw() {
        LocalizedText french = new LocalizedText(NAME, bundle(Locale.FRENCH));
        // An unknown key returns the key itself, and its argument is ignored.
        assertEquals("no.such.key", french.getText("no.such.key", "x"));
        // Without arguments MessageFormat is not applied, so a single quote survives.
        assertTrue(french.getText("extension.not.found").contains("n'a"));
    }

    @Test
    void englishKeysHaveTheTranslationsPlaceholders() {
        ResourceBundle english = bundle(Locale.ENGLISH);
        ResourceBundle german = bundle(Locale.GERMAN);
        for (String key : english.keySet()) {
            // The compatible key is left out of the comparison.
            if (!key.equals("compatible")) {
                assertEquals(placeholders(german.getString(key)), placeholders(english.getString(key)), key);
            }
        }
    }

    /**
     * Collects the distinct {n} markers of a text. For example, "{0} in {1}, {0}" gives [{0},
     * {1}], and the TreeSet makes the comparison ignore order and repeats. Forms such as
     * {0,number} do not match the pattern.
     */
    private static Set<String> placeholders(String text) {
        Set<String> result = new TreeSet<>();
        Matcher m = Pattern.compile("\\{\\d+\\}").matcher(text);
        while (m.find()) {
            result.add(m.group());
        }
        return result;
    }
}
