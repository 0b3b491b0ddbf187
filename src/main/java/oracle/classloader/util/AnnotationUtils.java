package oracle.classloader.util;

/**
 * Helpers for errors that carry a {@link ThrowableAnnotation}.
 */
public class AnnotationUtils
{
    private AnnotationUtils()
    {
    }

    /**
     * Chooses the error to show for a caught one: the first annotated error in its cause chain,
     * whose description explains the class-loading failure, else the error itself. A wrapper
     * such as InvocationTargetException or ExceptionInInitializerError thus shows the missing
     * class it was caused by.
     */
    public static Throwable mapError(Throwable error)
    {
        // If no annotated error is found, the original error is returned, not the deepest cause.
        Throwable current = error;
        // The depth bound guards against cause cycles.
        for (int depth = 0; current != null && depth < 32; depth++)
        {
            if (current instanceof AnnotatedThrowable)
            {
                // An annotated error more than 32 causes deep is not reached.
                return current;
            }
            current = current.getCause();
        }
        return error;
    }
}
