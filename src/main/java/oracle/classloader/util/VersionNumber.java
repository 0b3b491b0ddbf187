package oracle.classloader.util;

import java.util.logging.Level;

/**
 * A dotted version number of the form
 * <pre>
 *   n0[.n1[.n2[.n3[.n4...]]]][-milestone-name[milestone-number] | _patch-number]
 * </pre>
 * where each number has 1 to 8 digits. A milestone marks a pre-release, so 1.0-beta2 comes
 * before 1.0, and a patch comes after it, so 1.0 comes before 1.0_01 and 1.0_01 before 1.0.1.
 * Milestone names rank: any other name, then ea, alpha, beta, rc. Missing components count as
 * zero, so 1.2 equals 1.2.0. Invalid text gives a version that is not valid and equals only a
 * version made from the same text.
 */
public class VersionNumber implements Comparable<VersionNumber> {

    /** The version 0. */
    public static final VersionNumber ZERO = new VersionNumber(0, 0, 0, 0, 0);

    /**
     * Eight digits stay below Integer.MAX_VALUE, so parseInt of any accepted number cannot
     * overflow.
     */
    private static final int MAX_DIGITS = 8;

    /** Known milestone names, lowest first; any other name ranks below all of them. */
    private static final String[] MILESTONES = { "ea", "alpha", "beta", "rc" };

    /** Order of the kinds of suffix: a milestone, none, a patch. */
    private static final int MILESTONE = 0;
    /**
     * compareTo orders the kinds by these values, so their order must stay MILESTONE < RELEASE <
     * PATCH.
     */
    private static final int RELEASE = 1;
    private static final int PATCH = 2;

    private String text;
    private int[] components;
    private int kind = RELEASE;
    private String milestoneName;
    private int milestoneRank;
    /** The milestone or patch number; -1 when the milestone has none. */
    private int number = -1;
    private boolean valid;

    /**
     * Parses the version.
     *
     * @throws IllegalArgumentException if the text is not a valid version
     */
    public VersionNumber(String version) {
        this(version, true, false);
    }

    /**
     * Parses the version. Invalid text gives a version whose isValid() is false, unless
     * throwIfInvalid is set.
     *
     * @param version the version text
     * @param throwIfInvalid true to throw an IllegalArgumentException for invalid text
     * @param logIfInvalid true to log a warning for invalid text
     */
    public VersionNumber(String version, boolean throwIfInvalid, boolean logIfInvalid) {
        this.text = version;
        String errorKey = parse(version);
        this.valid = errorKey == null;
        if (!valid) {
            // parse may have set some fields before it failed. They are reset, so every invalid
            // version sorts and compares like version 0.
            components = new int[0];
            kind = RELEASE;
            milestoneName = null;
            milestoneRank = 0;
            number = -1;
            if (throwIfInvalid || logIfInvalid) {
                LocalizedText localized = ClassLoadLogger.getText();
                String message = localized.getText(errorKey, version) + localized.getText("version.format");
                if (throwIfInvalid) {
                    throw new IllegalArgumentException(message);
                }
                // A warning is logged only when no exception is thrown.
                ClassLoadLogger.log(Level.WARNING, message);
            }
        }
    }

    /**
     * A release version made of five components; trailing zero components are left out of its
     * text, so (10, 1, 4, 0, 0) reads "10.1.4".
     */
    public VersionNumber(int v0, int v1, int v2, int v3, int v4) {
        components = new int[] { v0, v1, v2, v3, v4 };
        valid = true;
        // All zeros would give an empty text. Keeping at least one component makes ZERO read "0".
        int last = Math.max(lastNonZero(), 0);
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i <= last; i++) {
            if (i > 0) {
                buffer.append('.');
            }
            buffer.append(components[i]);
        }
        text = buffer.toString();
    }

    /**
     * Fills the fields from the text.
     *
     * @return null if the text is valid, else the key of the message saying why not
     */
    private String parse(String s) {
        int length = s.length();
        // Starts with room for five components and doubles when more are found.
        int[] parts = new int[5];
        int count = 0;
        int i = 0;
        while (true) {
            int end = endOfDigits(s, i);
            // An empty run, as in "1..2", ".1" or "1.", is reported as a non-digit.
            String error = numberError(i, end);
            if (error != null) {
                return error;
            }
            if (count == parts.length) {
                int[] larger = new int[count * 2];
                System.arraycopy(parts, 0, larger, 0, count);
                parts = larger;
            }
            parts[count++] = Integer.parseInt(s.substring(i, end));
            i = end;
            if (i < length && s.charAt(i) == '.') {
                i++;
            } else {
                break;
            }
        }
        components = new int[count];
        System.arraycopy(parts, 0, components, 0, count);
        if (i == length) {
            return null;
        }
        char separator = s.charAt(i++);
        if (separator == '-') {
            int start = i;
            // The milestone name is everything up to the first digit. It may be empty, as in
            // "1.0-2".
            while (i < length && !Character.isDigit(s.charAt(i))) {
                i++;
            }
            milestoneName = s.substring(start, i);
            if (milestoneName.indexOf('_') >= 0) {
                return "version.both";
            }
            kind = MILESTONE;
            // Known names rank 1 to 4. Any other name, including an empty one, keeps rank 0 and so
            // sorts below them.
            for (int m = 0; m < MILESTONES.length; m++) {
                if (MILESTONES[m].equals(milestoneName)) {
                    milestoneRank = m + 1;
                }
            }
            // A milestone without a number keeps number -1, so "1.0-beta" comes before
            // "1.0-beta0".
            if (i == length) {
                return null;
            }
        } else if (separator == '_') {
            kind = PATCH;
        } else {
            return "version.non.digit";
        }
        // A patch must have digits, so "1.0_" is invalid.
        int end = endOfDigits(s, i);
        String error = numberError(i, end);
        if (error != null) {
            return error;
        }
        // Leading zeros are dropped, so "1.0_01" equals "1.0_1".
        number = Integer.parseInt(s.substring(i, end));
        i = end;
        if (i < length) {
            char c = s.charAt(i);
            // A milestone followed by a patch, or a patch followed by a milestone, is reported as
            // both. Any other trailing text is reported as a non-digit.
            return (kind == PATCH && c == '-') || (kind == MILESTONE && c == '_')
                ? "version.both" : "version.non.digit";
        }
        return null;
    }

    /** @return the index after the run of digits that starts at start */
    private static int endOfDigits(String s, int start) {
        int end = start;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end;
    }

    /** @return null if start to end holds 1 to MAX_DIGITS digits, else the key of the message saying why not */
    private static String numberError(int start, int end) {
        if (start == end) {
            return "version.non.digit";
        }
        return end - start > MAX_DIGITS ? "version.too.long" : null;
    }

    /** @return the index of the last non-zero component, or -1 when all are zero */
    private int lastNonZero() {
        int last = components.length - 1;
        while (last >= 0 && components[last] == 0) {
            last--;
        }
        return last;
    }

    /** @return false if the text this version was made from is not a valid version */
    public boolean isValid() {
        return valid;
    }

    /** @return the numeric component at the index, 0 beyond the last one */
    public int getVersionAt(int index) {
        return index < components.length ? components[index] : 0;
    }

    /**
     * Orders by the numeric components, then milestone before release before patch, then by
     * milestone rank and name or patch, then by number. An invalid version comes before a valid
     * one with the same value; two invalid ones are ordered by their text.
     */
    public int compareTo(VersionNumber other) {
        // Missing components count as 0, so "1.2" equals "1.2.0".
        int count = Math.max(components.length, other.components.length);
        for (int i = 0; i < count; i++) {
            int result = Integer.compare(getVersionAt(i), other.getVersionAt(i));
            if (result != 0) {
                return result;
            }
        }
        int result = Integer.compare(kind, other.kind);
        if (result == 0 && kind == MILESTONE) {
            result = Integer.compare(milestoneRank, other.milestoneRank);
            if (result == 0) {
                // Both names are non-null here, because only valid milestone versions have kind
                // MILESTONE.
                result = milestoneName.compareTo(other.milestoneName);
            }
        }
        if (result == 0) {
            result = Integer.compare(number, other.number);
        }
        // An invalid version has value 0. It sorts just before "0" and before every valid version
        // above it.
        if (result == 0 && valid != other.valid) {
            result = valid ? 1 : -1;
        }
        if (result == 0 && !valid) {
            result = text.compareTo(other.text);
        }
        return result;
    }

    public boolean equals(Object other) {
        return other instanceof VersionNumber && compareTo((VersionNumber) other) == 0;
    }

    public int hashCode() {
        if (!valid) {
            return text.hashCode();
        }
        // Trailing zeros are skipped so that versions equal by compareTo, such as "1.2" and
        // "1.2.0", hash alike.
        int last = lastNonZero();
        int hash = kind;
        for (int i = 0; i <= last; i++) {
            hash = hash * 31 + components[i];
        }
        if (milestoneName != null) {
            hash = hash * 31 + milestoneName.hashCode();
        }
        return hash * 31 + number;
    }

    /** @return the text the version was made from */
    public String toString() {
        return text;
    }
}
