package oracle.classloader.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Detail attached to an error: the description that replaces its message and the stack trace
 * printed in place of the standard one.
 */
public interface ThrowableAnnotation {

    /** @return the text used as the message of the annotated error */
    String getDescription();

    /** @return the stack trace text of the given annotated error */
    String getStackTrace(Throwable error);

    /** Print the given annotated error and its stack trace to a print stream. */
    void printStackTrace(Throwable error, PrintStream stream);

    /** Print the given annotated error and its stack trace to a print writer. */
    void printStackTrace(Throwable error, PrintWriter stream);
}
