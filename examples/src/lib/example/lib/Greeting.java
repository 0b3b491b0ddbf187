package example.lib;

/** The example's shared library: one class, imported by the application's loader. */
public class Greeting
{
    /**
     * A null name is printed as the text null.
     */
    public static String greet(String name)
    {
        return "Hello, " + name + ", from the shared library.";
    }
}
