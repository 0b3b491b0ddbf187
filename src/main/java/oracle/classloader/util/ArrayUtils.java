package oracle.classloader.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

/**
 * Static helpers for arrays that are filled up to a separate count, with spare slots at the
 * end, and for turning collections into typed arrays.
 */
public class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * Stores an element at the given index, growing the array when it is full.
     *
     * @param componentType the component type of a new array
     * @param array the array, or null to start a new one
     * @param index the index to store at: the current count, which the caller then increments
     * @param element the element to store
     * @return the array holding the element: the given one, or a larger copy of it
     */
    public static Object[] append(Class componentType, Object[] array, int index, Object element) {
        if (array == null || index >= array.length) {
            int length = array == null ? 0 : array.length;
            // Example: a full array of length 4 with index 4 grows to 8; a null array with index 0
            // gets length 1.
            Object[] larger = (Object[]) Array.newInstance(componentType, Math.max(index + 1, length * 2));
            if (array != null) {
                // Only the first index slots are copied. With a non-null array, index must not
                // exceed its length, or arraycopy throws.
                System.arraycopy(array, 0, larger, 0, index);
            }
            array = larger;
        }
        array[index] = element;
        return array;
    }

    /**
     * @return true when one of the first count elements equals the element
     */
    public static boolean contains(Object[] array, int count, Object element) {
        for (int i = 0; i < count; i++) {
            // The element's own equals is used, and a null element matches only a null slot.
            if (element == null ? array[i] == null : element.equals(array[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return a new array of the same component type holding exactly the first count elements
     */
    public static Object[] copy(Object[] array, int count) {
        // copyOf keeps the runtime component type of the array, and a count beyond its length pads
        // the copy with nulls.
        return Arrays.copyOf(array, count);
    }

    /**
     * Removes the element at the index, moving the later elements down one slot.
     *
     * @return the new count
     */
    public static int remove(Object[] array, int count, int index) {
        // The index must be below count. Example: count 3, index 0 moves 2 elements down and
        // returns 2.
        System.arraycopy(array, index + 1, array, index, count - index - 1);
        // The vacated last slot is cleared so the array no longer holds the removed element.
        array[--count] = null;
        return count;
    }

    /**
     * @param componentType the component type of the result
     * @param collection the elements
     * @param sort true to order the elements by their string form
     * @return a new array of componentType holding the elements
     */
    public static Object[] toArray(Class componentType, Collection collection, boolean sort) {
        Object[] result = (Object[]) Array.newInstance(componentType, collection.size());
        // The result already has the exact size, so toArray fills it in place.
        collection.toArray(result);
        if (sort) {
            Arrays.sort(result, new Comparator() {
                public int compare(Object a, Object b) {
                    // String.valueOf lets null elements sort as "null" instead of throwing.
                    return String.valueOf(a).compareTo(String.valueOf(b));
                }
            });
        }
        return result;
    }

    /**
     * @return the number of non-null elements among the first count
     */
    public static int countNonNull(Object[] array, int count) {
        int result = 0;
        for (int i = 0; i < count; i++) {
            if (array[i] != null) {
                result++;
            }
        }
        return result;
    }

    /**
     * Reads the stream to its end and closes it.
     *
     * @return every byte read
     */
    public static byte[] read(InputStream in) throws IOException {
        try {
            return in.readAllBytes();
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
    }

    /**
     * @return the elements of an array as "[a, b]", or the string form of any other object
     */
    public static String toString(Object arrayOrObject) {
        if (arrayOrObject instanceof Object[]) {
            return Arrays.toString((Object[]) arrayOrObject);
        }
        return String.valueOf(arrayOrObject);
    }
}
