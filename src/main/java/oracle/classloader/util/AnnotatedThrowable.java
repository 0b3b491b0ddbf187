package oracle.classloader.util;

/**
 * An error that carries a {@link ThrowableAnnotation} for its message and stack trace.
 */
public interface AnnotatedThrowable {

    /** @return the annotation of this error */
    ThrowableAnnotation getAnnotation();
}
