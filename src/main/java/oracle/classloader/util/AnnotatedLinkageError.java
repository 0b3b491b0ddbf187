package oracle.classloader.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Linkage error whose message and stack trace come from the attached dependent-class annotation.
 */
public class AnnotatedLinkageError
    extends LinkageError
    implements AnnotatedThrowable {

    private ThrowableAnnotation  annotation;

    public AnnotatedLinkageError(DependentClass dependentClass,
                                 LinkageError cause) {
        // A null dependentClass leaves every message and print method throwing
        // NullPointerException.
        annotation = dependentClass;
        // Keeps the underlying linkage failure as the cause; this may happen only once.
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
     * Serializes a SerializableAnnotation built from this error and its annotation, not the
     * default field form.
     */
    private void writeObject(ObjectOutputStream out)
                       throws IOException {
        SerializableAnnotation serializedForm =
            new SerializableAnnotation(this, annotation);
        out.writeObject(serializedForm);
    }
}
