/*
 * Checks how VersionNumber parses, prints, compares and orders text. Valid text comes back
 * unchanged from toString. Missing components read as zero, so "1.2" equals "1.2.0" and has the
 * same hash. Invalid text throws a message naming the text, the reason and the supported format.
 * The form with two false flags instead gives an invalid version that keeps its text.
 */
package oracle.classloader.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionNumberTest {

    @Test
    void parsesComponentsAndKeepsText() {
        VersionNumber v = new VersionNumber("10.1.3.4.5.6-beta2");
        assertTrue(v.isValid());
        assertEquals(10, v.getVersionAt(0));
        assertEquals(6, v.getVersionAt(5));
        // Index 6 is past the six parsed components, so it reads as 0.
        assertEquals(0, v.getVersionAt(6));
        assertEquals("10.1.3.4.5.6-beta2", v.toString());
        // The five-int form drops trailing zero components from its text.
        assertEquals("10.1.4", new VersionNumber(10, 1, 4, 0, 0).toString());
        assertEquals("0", VersionNumber.ZERO.toString());
        assertEquals(new VersionNumber("1.2"), new VersionNumber("1.2.0"));
        assertEquals(new VersionNumber("1.2").hashCode(), new VersionNumber("1.2.0").hashCode());
        assertEquals(new VersionNumber("10.1.4"), new VersionNumber(10, 1, 4, 0, 0));
    }

    @Test
    void ordersMilestoneReleasePatch() {
        // Milestones rank below the plain release, and underscore patches rank above it but below
        // the next dotted component. "1.10" above "1.2" and "1.0_10" above "1.0_01" show that
        // components compare as numbers, not as text.
        String[] ascending = { "1.0-preview", "1.0-ea", "1.0-alpha", "1.0-beta", "1.0-beta2", "1.0-rc1",
                               "1.0", "1.0_01", "1.0_10", "1.0.1", "1.2", "1.10", "2" };
        // Checks each neighbouring pair both ways and for inequality.
        for (int i = 1; i < ascending.length; i++) {
            VersionNumber lower = new VersionNumber(ascending[i - 1]);
            VersionNumber higher = new VersionNumber(ascending[i]);
            assertTrue(lower.compareTo(higher) < 0, ascending[i - 1] + " < " + ascending[i]);
            assertTrue(higher.compareTo(lower) > 0, ascending[i] + " > " + ascending[i - 1]);
            assertNotEquals(lower, higher);
        }
    }

    @Test
    void invalidTextThrowsWithItsReasonOrGivesInvalidVersion() {
        // Each case pairs invalid text with the phrase its message must contain. For example,
        // "1.123456789" has a nine-digit component.
        String[][] cases = {
            { "1.123456789", "has too many digits" },
            { "1.x", "not a digit" },
            { "", "not a digit" },
            { "1..2", "not a digit" },
            { "1.0_", "not a digit" },
            { "1.0-beta_2", "both a milestone and a patch" },
            { "1.0_2-beta", "both a milestone and a patch" },
        };
        for (String[] c : cases) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> new VersionNumber(c[0]), c[0]);
            assertTrue(e.getMessage().contains("\"" + c[0] + "\" is invalid"), e.getMessage());
            assertTrue(e.getMessage().contains(c[1]), e.getMessage());
            assertTrue(e.getMessage().contains("The supported version format is"), e.getMessage());

            VersionNumber quiet = new VersionNumber(c[0], false, false);
            assertFalse(quiet.isValid());
            assertEquals(c[0], quiet.toString());
            assertEquals(quiet, new VersionNumber(c[0], false, false));
            // An invalid version does not equal ZERO, even though nothing in it was parsed.
            assertNotEquals(VersionNumber.ZERO, quiet);
        }
    }
}
