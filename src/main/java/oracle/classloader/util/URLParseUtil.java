package oracle.classloader.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Escaping of URL paths as "%XX" sequences of UTF-8 bytes. Unlike URLDecoder, '+' is left as it
 * stands, since it means a plus sign in a path.
 */
public class URLParseUtil {

    private static final String HEX = "0123456789ABCDEF";

    /** Characters that stand for themselves in a path, besides letters and digits. */
    private static final String PATH_CHARS = "/-._~!$&'()*+,;=:@";

    private URLParseUtil() {
    }

    /**
     * Replaces each "%XX" sequence by the byte it stands for and reads the bytes as UTF-8. A '%'
     * not followed by two hex digits is kept.
     */
    public static String decode(String s) {
        // Without a '%' there is nothing to decode, so the same string is returned.
        if (s.indexOf('%') < 0) {
            return s;
        }
        StringBuilder result = new StringBuilder(s.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int length = s.length();
        for (int i = 0; i < length; i++) {
            char c = s.charAt(i);
            // The bound keeps both hex reads inside the string, so a '%' among the last two
            // characters is kept as it stands.
            int high = i + 2 < length ? Character.digit(s.charAt(i + 1), 16) : -1;
            int low = i + 2 < length ? Character.digit(s.charAt(i + 2), 16) : -1;
            if (c == '%' && high >= 0 && low >= 0) {
                // Escaped bytes are collected so that a character of several bytes decodes whole.
                bytes.write(high * 16 + low);
                i += 2;
            } else {
                // A run of escaped bytes is decoded before the next plain character; "%C3%A9"
                // gives one 'é', not two characters.
                if (bytes.size() > 0) {
                    result.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                    bytes.reset();
                }
                result.append(c);
            }
        }
        // Flushes a run of escaped bytes that ends the string.
        if (bytes.size() > 0) {
            result.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
        return result.toString();
    }

    /**
     * Escapes every character of the path that may not stand in a URL path, such as a space,
     * '%', '#', '?' or any non-ASCII character.
     */
    public static String encodePath(String path) {
        StringBuilder result = new StringBuilder(path.length() + 16);
        byte[] bytes = path.getBytes(StandardCharsets.UTF_8);
        for (byte b : bytes) {
            // Masking makes the byte 0 to 255, so a non-ASCII byte such as 0xC3 is written as
            // "%C3", not as a negative value.
            int c = b & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || (c < 0x80 && PATH_CHARS.indexOf(c) >= 0)) {
                result.append((char) c);
            } else {
                // High nibble then low nibble; a space, 0x20, becomes "%20".
                result.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 0xF));
            }
        }
        return result.toString();
    }
}
