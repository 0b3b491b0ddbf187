/*
 * Copies a throwable annotation's description and its rendered stack trace into plain strings when
 * constructed, so the value can be serialized without keeping the original annotation. Printing
 * writes the error's string form and then the stored trace, holding the stream's lock so the two
 * lines stay together when other threads write to it.
 */
package oracle.classloader.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Serializable;

/**
 * SerializableAnnotation
 *
 * Serializable form of throwable annotation.
 *
 */
public class SerializableAnnotation implements ThrowableAnnotation, Serializable {

    private String description;
    private String stackTrace;

    /**
     * Both values are captured now; later changes to the source annotation are not reflected.
     */
    public SerializableAnnotation(Throwable error, ThrowableAnnotation annotation) {
        this.description = annotation.getDescription();
        this.stackTrace = annotation.getStackTrace(error);
    }

    public String getDescription() {
        return description;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void printStackTrace(Throwable error, PrintStream stream) {
        synchronized (stream) {
            stream.println(error);
            stream.println(stackTrace);
        }
    }

    public void printStackTrace(Throwable error, PrintWriter stream) {
        synchronized (stream) {
            stream.println(error);
            stream.println(stackTrace);
        }
    }

    /**
     * The error's string form, a line separator, then the stored trace.
     */
    public String getStackTrace(Throwable error) {
        return error + ClassLoadLogger.EOL + stackTrace;
    }
}
