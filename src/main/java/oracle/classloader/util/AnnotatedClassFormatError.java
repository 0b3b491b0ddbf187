package oracle.classloader.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Class format error whose message and stack trace come from an attached dependent-class
 * annotation instead of a stored detail string.
 */
public class AnnotatedClassFormatError
    extends ClassFormatError
    implements AnnotatedThrowable {

    private ThrowableAnnotation  annotation;

    public AnnotatedClassFormatError(DependentClass dependentClass,
                                     LinkageError cause) {
        // The annotation is the only message source, so a null dependentClass makes getMessage and
        // printStackTrace throw.
        annotation = dependentClass;
        // Keeps the original linkage failure reachable through getCause; initCause may be called
        // only once per throwable.
        initCause(cause);
    }

    @Override
    public ThrowableAnnotation getAnnotation() {
        return annotation;
    }

    /** @return a detailed message about the error */
    public String getMessage() {
        return annotation.getDescription();
    }

    /** @return a localized detailed message */
    public String getLocalizedMessage() {
        return annotation.getDescription();
    }

    /** Print the stack trace to standard error */
    public void printStackTrace() {
        // Printing is delegated so the annotation can add its own context around this throwable's
        // trace.
        annotation.printStackTrace(this, System.err);
    }

    /** Print the stack trace to a print stream */
    public void printStackTrace(PrintStream s) {
        annotation.printStackTrace(this, s);
    }

    /** Print the stack trace to a print writer */
    public void printStackTrace(PrintWriter s) {
        annotation.printStackTrace(this, s);
    }

    /**
     * Serialization writes a SerializableAnnotation in place of this object's normal field data.
     */
    private void writeObject(ObjectOutputStream out)
                       throws IOException {
        SerializableAnnotation serializedForm =
            new SerializableAnnotation(this, annotation);
        out.writeObject(serializedForm);
    }
}
