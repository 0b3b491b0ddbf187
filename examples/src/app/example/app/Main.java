package example.app;

import example.lib.Greeting;

/**
 * The example application: greets through the shared library, prints its arguments and the
 * loader of each class it uses.
 */
public class Main
{
    /**
     * Prints the greeting, the arguments and then the loader of each class, so the output shows
     * which loader supplied the application classes and which the library class.
     */
    public static void main(String[] args)
    {
        System.out.println(Greeting.greet("example"));
        System.out.println("arguments: " + Words.join(args));
        show(Main.class);
        show(Words.class);
        show(Greeting.class);
        System.out.println("context loader: " + Thread.currentThread().getContextClassLoader().getName());
        System.out.println("system loader: " + ClassLoader.getSystemClassLoader().getName());
    }

    private static void show(Class<?> c)
    {
        System.out.println(c.getName() + " loaded by " + c.getClassLoader().getName());
    }
}
