package oracle.classloader.util;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Iterator;

import oracle.classloader.ClassLoaderQuery;
import oracle.classloader.PolicyClassLoader;
import oracle.classloader.SharedCodeSource;

/**
 * Describes a class that a loader could not find: the class that needed it (the first caller on
 * the recorded stack, with its loader, code source and configuration), how the load was started,
 * and the code sources, if any, that do hold the missing class. The description is built only
 * when it is asked for.
 */
public class MissingClass implements ThrowableAnnotation {

    private final String className;
    private final PolicyClassLoader loader;
    private final ExecutionStack stack;
    private final ClassLoader contextLoader;

    /**
     * @param className the class that was not found
     * @param loader the loader that searched for it
     * @param stack the stack recorded when the search failed
     */
    public MissingClass(String className, PolicyClassLoader loader, ExecutionStack stack) {
        this.className = className;
        this.loader = loader;
        this.stack = stack;
        // The context loader is taken now, when the search fails, because the description may be
        // built later on another thread.
        this.contextLoader = Thread.currentThread().getContextClassLoader();
    }

    public String getDescription() {
        LocalizedText text = ClassLoadLogger.getText();
        Class dependent = stack.getCallerClass();
        // If both are reported, Class.forName() wins. A null method means the class was referenced
        // directly, which selects the "missing.class" text.
        boolean forName = stack.didCallerInvokeClassForName();
        String method = forName ? "Class.forName()" : stack.didCallerInvokeLoadClass() ? "loadClass()" : null;
        // The order must match the placeholders {0} to {6}. The method fills {6} only in the
        // dynamic text.
        Object[] args = { className,
                          dependent.getName(),
                          loader.getUniqueName(),
                          ClassLoaderQuery.getCodeSourceDescriptionFor(dependent),
                          ClassLoaderQuery.getFirstOriginDescriptionFor(dependent),
                          getCallerLocation(dependent),
                          method };
        StringBuffer buffer = new StringBuffer(text.getText(method == null ? "missing.class" : "missing.class.dynamic", args));

        // For example, "a.b.C$D" becomes "a/b/C$D.class".
        String path = className.replace('.', '/').concat(".class");
        int count = 0;
        for (Iterator it = ClassLoaderQuery.getAllCodeSources().iterator(); it.hasNext();) {
            SharedCodeSource source = (SharedCodeSource) it.next();
            // Sources are searched in the order getAllCodeSources() gives them.
            try {
                if (!source.containsResource(path)) {
                    continue;
                }
            } catch (IOException e) {
                // A source that cannot be read is left out of the list.
                continue;
            }
            // The header goes in only before the first matching source.
            if (count == 0) {
                buffer.append(text.getText("missing.class.available"));
            }
            // Sources are numbered from 1.
            buffer.append(text.getText("numbered.code.source", Integer.valueOf(++count), source));
            appendUsers(buffer, text, source, forName);
        }
        if (count == 0) {
            buffer.append(text.getText("missing.class.not.available"));
        }
        return buffer.toString();
    }

    /**
     * Names the loaders using the source, each with a hint on how it could serve the class.
     */
    private void appendUsers(StringBuffer buffer, LocalizedText text, SharedCodeSource source, boolean forName) {
        // For the framework's own source, the boot text replaces the list of users.
        if (source == ClassLoaderQuery.getFrameworkCodeSource()) {
            buffer.append(text.getText("code.source.boot"));
            return;
        }
        boolean used = false;
        // Slots in this array may be null; they are skipped.
        PolicyClassLoader[] users = source.getSubscribers().getSubscribers();
        for (int i = 0; i < users.length; i++) {
            PolicyClassLoader user = users[i];
            if (user != null) {
                used = true;
                buffer.append(text.getText("code.source.used.by", user.getDisplayName(), getHint(text, user, forName)));
            }
        }
        if (!used) {
            buffer.append(text.getText("code.source.not.used"));
        }
    }

    private String getHint(LocalizedText text, PolicyClassLoader user, boolean forName) {
        // Only the first matching hint is given, so the order of these checks decides which one
        // appears.
        if (forName && user == contextLoader) {
            return text.getText("missing.class.for.name.thread.context");
        }
        if (user != loader && ClassLoaderQuery.isAncestor(loader, user)) {
            return text.getText("missing.class.child.loader", user.getDisplayName(), loader.getDisplayName());
        }
        if (user.isSharedLoader()) {
            String application = ClassLoaderQuery.getApplicationName(loader);
            // Without an application name, the main loader's name is used.
            return (application != null) ? text.getText("missing.app.class.shared.loader", application)
                                         : text.getText("missing.main.class.shared.loader", loader.getName());
        }
        // An empty hint is given when no case applies.
        return "";
    }

    /** @return the first frame of the class on the stack, or "unknown" */
    private String getCallerLocation(Class caller) {
        // Frames are matched by class name only. The first frame of the caller's class gives the
        // location.
        for (int i = 0, count = stack.getFrameCount(); i < count; i++) {
            if (stack.getClassName(i).equals(caller.getName())) {
                return caller.getName() + "." + stack.getMethodName(i) +
                       "(" + stack.getFileName(i) + ":" + stack.getLineNumber(i) + ")";
            }
        }
        return "unknown";
    }

    /** @return the frames of the error and of its causes, without the error line itself */
    public String getStackTrace(Throwable error) {
        return getFrames(error);
    }

    public void printStackTrace(Throwable error, PrintStream stream) {
        synchronized (stream) {
            stream.println(error);
            stream.print(getFrames(error));
        }
    }

    public void printStackTrace(Throwable error, PrintWriter stream) {
        synchronized (stream) {
            stream.println(error);
            stream.print(getFrames(error));
        }
    }

    /** The frames of an error and, after a "Caused by" line, those of its causes. */
    static String getFrames(Throwable error) {
        StringBuffer buffer = new StringBuffer();
        StackTraceElement[] trace = error.getStackTrace();
        // Every frame is listed, with no "... n more" shortening.
        for (int i = 0; i < trace.length; i++) {
            buffer.append("\tat ").append(trace[i]).append(ClassLoadLogger.EOL);
        }
        Throwable cause = error.getCause();
        // The check against error stops an error that names itself as its cause.
        if (cause != null && cause != error) {
            buffer.append("Caused by: ").append(cause).append(ClassLoadLogger.EOL).append(getFrames(cause));
        }
        return buffer.toString();
    }
}
