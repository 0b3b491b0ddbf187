package oracle.classloader.util;

import java.io.File;
import java.util.Map;

/**
 * A configuration of the initial loaders, read by InitialLoadersFactory.create(): it names the
 * application's arguments and home directory, creates the shared, API and main loaders, and
 * chooses the framework classes that are transferred to the main loader.
 */
public interface InitialLoadersConfiguration
{
    /** @return the arguments for the application's main */
    String[] getCommandLineArguments();

    /** @return true when the JVM's system loader is to be replaced by the framework's */
    boolean shouldReplaceSystemLoader();

    /** @return the directory relative paths of the configuration resolve against */
    File getHomeDirectory();

    /** @return where the configuration comes from, e.g. the path of the boot document */
    String getOrigin();

    /**
     * Creates the configured loaders.
     *
     * @return the main class, to run in the main loader
     */
    MainClass configureLoaders() throws Exception;

    /** @return the system property naming the main loader's extension directories */
    String getExtensionProperty();

    /** @return the main loader's extension directory when that property is not set */
    String getDefaultExtensionDirectory();

    /** @return the system property naming the API loader's extension directories */
    String getApiExtensionProperty();

    /** @return the API loader's extension directory when that property is not set */
    String getDefaultApiExtensionDirectory();

    /** Adds the configuration's own transfer classes to the map (class name to class). */
    void updateFrameworkTransferClasses(Map frameworkTransferClasses);

    /** @return true when the framework class of that name may be transferred to the main loader */
    boolean shouldTransferClass(String className);
}
