/*
 * Exercises the ArrayUtils helpers that treat an array plus a separate count as a growable list:
 * append, contains, copy, remove and countNonNull. The first test starts from a null array,
 * appends with a running count that the caller advances, then removes elements. The second test
 * checks that toArray returns an array of the requested component type, sorted when its flag is
 * true, and how toString prints it.
 */
package oracle.classloader.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ArrayUtilsTest {

    /** As SubscriberSet keeps its entries and origins: an array filled up to a count. */
    @Test
    void appendContainsCopyRemoveUpToCount() {
        String[] array = null;
        int count = 0;
        for (String s : new String[] { "a", "b", "c" }) {
            // append accepts a null array and returns the array to keep using, while count++ moves
            // the count forward outside the call.
            array = (String[]) ArrayUtils.append(String.class, array, count++, s);
        }
        String[] full = array;
        // Writing at index 2, inside the current length, returns the same array object.
        assertSame(full, ArrayUtils.append(String.class, full, 2, "c"), "a free slot is reused");
        array = (String[]) ArrayUtils.append(String.class, array, count++, "d");
        // Only the first count slots are compared, since the array may be longer than count.
        assertArrayEquals(new String[] { "a", "b", "c", "d" }, Arrays.copyOf(array, count));

        assertTrue(ArrayUtils.contains(array, count, "d"));
        assertFalse(ArrayUtils.contains(array, 3, "d"), "only the first count elements count");

        String[] copy = (String[]) ArrayUtils.copy(array, count);
        assertArrayEquals(new String[] { "a", "b", "c", "d" }, copy);

        // remove shifts the later elements down by one, nulls the freed slot and returns the new
        // count, here 4 becoming 3.
        count = ArrayUtils.remove(array, count, 1);
        assertEquals(3, count);
        assertArrayEquals(new String[] { "a", "c", "d" }, Arrays.copyOf(array, count));
        assertNull(array[3]);
        count = ArrayUtils.remove(array, count, 0);
        assertArrayEquals(new String[] { "c", "d" }, Arrays.copyOf(array, count));
        // countNonNull over the whole length finds 2, so every slot past the count is null.
        assertEquals(2, ArrayUtils.countNonNull(array, array.length));
    }

    @Test
    void toArrayIsTypedAndSortedByString() {
        Object[] result = ArrayUtils.toArray(File.class,
            Arrays.asList(new File("b.jar"), new File("a.jar")), true);
        assertEquals(File[].class, result.getClass());
        // The true flag sorts the files, so b.jar and a.jar come back as a.jar, b.jar.
        assertArrayEquals(new File[] { new File("a.jar"), new File("b.jar") }, result);
        assertEquals("[a.jar, b.jar]", ArrayUtils.toString(result));
    }
}
