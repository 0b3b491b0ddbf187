package oracle.classloader.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message text looked up by key in a resource bundle. Arguments are filled into the {n}
 * placeholders with MessageFormat; a text asked for without arguments is returned as it stands.
 * A key the bundle does not have gives the key itself.
 */
public class LocalizedText {

    private ResourceBundle bundle;

    /**
     * @param bundleName the name the bundle was loaded by; lookups need only the bundle
     * @param bundle the bundle that holds the texts
     */
    public LocalizedText(String bundleName, ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /** @return the text for the key */
    public String getText(String key) {
        // The cast selects the array overload, so the text comes back unformatted.
        return getText(key, (Object[]) null);
    }

    /** @return the text for the key, with {0} filled in */
    public String getText(String key, Object arg0) {
        return getText(key, new Object[] { arg0 });
    }

    /** @return the text for the key, with {0} and {1} filled in */
    public String getText(String key, Object arg0, Object arg1) {
        return getText(key, new Object[] { arg0, arg1 });
    }

    /** @return the text for the key, with {0} to {2} filled in */
    public String getText(String key, Object arg0, Object arg1, Object arg2) {
        return getText(key, new Object[] { arg0, arg1, arg2 });
    }

    /** @return the text for the key, with {0} to {3} filled in */
    public String getText(String key, Object arg0, Object arg1, Object arg2, Object arg3) {
        return getText(key, new Object[] { arg0, arg1, arg2, arg3 });
    }

    /**
     * @param key the key of the text in the bundle
     * @param args the values of the placeholders; null or empty for a text without any
     * @return the text for the key with the arguments filled in, or the key when the bundle
     * lacks it
     */
    public String getText(String key, Object[] args) {
        String text;
        try {
            text = bundle.getString(key);
        } catch (MissingResourceException e) {
            // The key shows up in the output instead of the lookup failing.
            return key;
        }
        // Skipping MessageFormat keeps quotes as written. Formatted, "don't" would lose its lone
        // apostrophe and give "dont".
        if (args == null || args.length == 0) {
            return text;
        }
        // Numbers are formatted for the bundle's locale, e.g. 1234 as "1,234" in English.
        MessageFormat format = new MessageFormat(text, bundle.getLocale());
        return format.format(args);
    }
}
