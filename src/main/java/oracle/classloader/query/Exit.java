/*
 * Sets the query processor's exit flag and, once the system has started, shuts it down through the
 * class-load environment, forcing the exit only for an exact -force argument.
 */
package oracle.classloader.query;

import java.io.Serializable;

import oracle.classloader.util.ClassLoadEnvironment;

/**
 * Exits the process; if the system has started, calls {@link oracle.classloader.util.ClassLoadEnvironment#exit(boolean)}.
 */
public class Exit implements Query {
    public String getDescription() {
        return "Exits the process (does shutdown if system is running).\n\n" +
                "Args: [-force].\n\n" +
                "If the system is running, -force will cause a System.exit() instead of a normal shutdown.";
    }

    public Serializable execute(String[] args) throws Exception {
        QueryProcessor.setShouldExit(true);
        if (QueryProcessor.hasStarted()) {
            // The match is case-sensitive and needs a single argument, so -FORCE or extra
            // arguments give a normal shutdown.
            boolean force = args.length == 1 && args[0].equals("-force");
            ClassLoadEnvironment.exit(force);
        }
        return null;
    }
}
