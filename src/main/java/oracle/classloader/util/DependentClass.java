package oracle.classloader.util;

import java.io.PrintStream;
import java.io.PrintWriter;

import oracle.classloader.ClassLoaderQuery;
import oracle.classloader.PolicyClassLoader;
import oracle.classloader.SharedCodeSource;

/**
 * Describes a class that could not be defined: the error, the class with its loader, code
 * source and configuration, and the class that needed it (the first caller on the recorded
 * stack). The description is built only when it is asked for.
 */
public class DependentClass implements ThrowableAnnotation {

    private final String className;
    private final PolicyClassLoader loader;
    private final SharedCodeSource codeSource;
    private final LinkageError error;
    private final ExecutionStack stack;

    /**
     * @param className the class that could not be defined
     * @param loader the loader that tried to define it
     * @param codeSource the code source of the class, or null if not known
     * @param error the error of the definition
     * @param stack the stack recorded when the definition failed
     */
    public DependentClass(String className, PolicyClassLoader loader, SharedCodeSource codeSource,
                          LinkageError error, ExecutionStack stack) {
        this.className = className;
        this.loader = loader;
        this.codeSource = codeSource;
        this.error = error;
        this.stack = stack;
    }

    public String getDescription() {
        // The class that needed the failed one. Its loader, code source and configuration fill the
        // last four placeholders.
        Class dependent = stack.getCallerClass();
        // The order must match the placeholders {0} to {8} of the "invalid.class" text. Without a
        // code source, both of its entries read "unknown".
        Object[] args = { error.toString(),
                          className,
                          loader.getUniqueName(),
                          (codeSource == null) ? "unknown" : codeSource.toString(loader),
                          (codeSource == null) ? "unknown" : ClassLoaderQuery.getFirstOriginDescription(codeSource, loader),
                          dependent.getName(),
                          ClassLoaderQuery.getLoaderNameFor(dependent),
                          ClassLoaderQuery.getCodeSourceDescriptionFor(dependent),
                          ClassLoaderQuery.getFirstOriginDescriptionFor(dependent) };
        return ClassLoadLogger.getText().getText("invalid.class", args);
    }

    /** @return the frames of the error and of its causes, without the error line itself */
    public String getStackTrace(Throwable error) {
        // Only the frames are given; the caller writes the error line itself.
        return MissingClass.getFrames(error);
    }

    public void printStackTrace(Throwable error, PrintStream stream) {
        // Holding the stream's lock keeps the error line and its frames together when other
        // threads print to the same stream.
        synchronized (stream) {
            stream.println(error);
            stream.print(MissingClass.getFrames(error));
        }
    }

    public void printStackTrace(Throwable error, PrintWriter stream) {
        synchronized (stream) {
            stream.println(error);
            stream.print(MissingClass.getFrames(error));
        }
    }
}
