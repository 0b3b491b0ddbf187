package oracle.classloader.util;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * Class-not-found exception whose message is built by the missing-class annotation.
 */
public class AnnotatedClassNotFoundException
    extends ClassNotFoundException
    implements AnnotatedThrowable {

    private ThrowableAnnotation  annotation;

    public AnnotatedClassNotFoundException(MissingClass missingClass) {
        annotation = missingClass;
    }

    @Override
    public ThrowableAnnotation getAnnotation() {
        return annotation;
    }

    /** @return a detailed message about the error */
    public String getMessage() {
        final ThrowableAnnotation annotation = this.annotation;
        
        // With no security manager the description is built directly, avoiding the
        // privileged-action overhead.
        if (System.getSecurityManager() == null) {
            return annotation.getDescription();
        }
        
        // Runs under this class's own permissions, so callers with fewer permissions can still
        // read the message if building it touches protected resources.
        return (String)AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return annotation.getDescription();
            }});
    }

    /** @return a localized detailed message */
    public String getLocalizedMessage() {
        // Unlike getMessage this is not wrapped in doPrivileged, so it can fail under a security
        // manager where getMessage succeeds.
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
     * Writes a SerializableAnnotation in place of the default field data.
     */
    private void writeObject(ObjectOutputStream out)
                       throws IOException {
        SerializableAnnotation serializedForm =
            new SerializableAnnotation(this, annotation);
        out.writeObject(serializedForm);
    }
}
