package example.app;

/** Part of the example application that lives in a directory code source. */
public class Words
{
    /**
     * Joins with single spaces; an empty array gives an empty string.
     */
    public static String join(String[] words)
    {
        return String.join(" ", words);
    }
}
