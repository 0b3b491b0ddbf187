package oracle.classloader.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * No-class-def error whose message and stack trace are built by the missing-class annotation.
 */
public class AnnotatedNoClassDefFoundError
    extends NoClassDefFoundError
    implements AnnotatedThrowable {

    private ThrowableAnnotation  annotation;

    public AnnotatedNoClassDefFoundError(MissingClass missingClass) {
        // No cause is set here; all detail comes from the annotation.
        annotation = missingClass;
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
     * Writes a SerializableAnnotation in place of the default serialized fields.
     */
    private void writeObject(ObjectOutputStream out)
                       throws IOException {
        SerializableAnnotation serializedForm =
            new SerializableAnnotation(this, annotation);
        out.writeObject(serializedForm);
    }
}
