package oracle.classloader;

import java.util.ArrayList;

/**
 * The kind of configuration that a {@link ConfigurationOrigin} comes from: a system property, an
 * element of the boot configuration file, a manifest Class-Path, an automatic import. A type
 * knows the loader scope it configures, whether it configures native libraries and whether the
 * manifests of the code sources it adds are read.
 * <p>
 * Besides the fixed types below, one manifest type is registered for each
 * {@link ClassLoaderScope} as the scope is built ({@link #createManifestTypeFor}); the origins of
 * manifest Class-Path entries use the manifest type of the scope of the origin that added the
 * manifest's code source.
 */
public class ConfigurationType
{
  // Scope selectors of the fixed types. The ClassLoaderScope constants cannot be read here: each
  // scope registers a manifest type while ClassLoaderScope is being initialized, which would see
  // them still null.
  private static final int ROOT_SCOPE = 0;
  private static final int EXTENSION_SCOPE = 1;
  private static final int GLOBAL_SCOPE = 2;
  private static final int APPLICATION_SCOPE = 3;
  private static final int MAIN_SCOPE = 4;
  /**
   * Marks manifest types, whose scope field is set at registration instead of being looked up.
   */
  private static final int OWN_SCOPE = -1;

  /**
   * The manifest types registered so far, one per scope.
   */
  private static final ArrayList manifestTypes = new ArrayList();

  /**
   * The arguments are: display name, description with {0} for the origin, scope selector, native
   * flag, and whether the manifests of added code sources are read.
   */
  public static final ConfigurationType JRE_BOOT_LOADER =
    new ConfigurationType("JRE_BOOT_LOADER", "JRE bootstrap loader at {0}", ROOT_SCOPE, false, false);
  public static final ConfigurationType JRE_BOOT_SUN_BOOT_CLASS_PATH_PROPERTY =
    new ConfigurationType("JRE_BOOT_SUN_BOOT_CLASS_PATH_PROPERTY", "{0} property", ROOT_SCOPE, false,
                          false);
  public static final ConfigurationType JRE_BOOT_JAVA_LIBRARY_PATH_PROPERTY =
    new ConfigurationType("JRE_BOOT_JAVA_LIBRARY_PATH_PROPERTY", "{0} property (native)", ROOT_SCOPE,
                          true, false);
  public static final ConfigurationType JRE_EXTENSION_LOADER =
    new ConfigurationType("JRE_EXTENSION_LOADER", "JRE extension loader at {0}", EXTENSION_SCOPE,
                          false, true);
  public static final ConfigurationType JRE_EXTENSION_JRE_EXT_DIRS_PROPERTY =
    new ConfigurationType("JRE_EXTENSION_JRE_EXT_DIRS_PROPERTY", "{0} property", EXTENSION_SCOPE,
                          false, true);
  public static final ConfigurationType JRE_EXTENSION_JRE_EXT_DIRS_NATIVE_PROPERTY =
    new ConfigurationType("JRE_EXTENSION_JRE_EXT_DIRS_NATIVE_PROPERTY", "{0} property (native)",
                          EXTENSION_SCOPE, true, false);
  public static final ConfigurationType BOOT_SYSTEM_CLASS_LOADER_ELEMENT =
    new ConfigurationType("BOOT_SYSTEM_CLASS_LOADER_ELEMENT", "<system-class-loader> in {0}",
                          GLOBAL_SCOPE, false, true);
  public static final ConfigurationType BOOT_SHARED_CLASS_LOADER_ELEMENT =
    new ConfigurationType("BOOT_SHARED_CLASS_LOADER_ELEMENT", "<shared-library> in {0}", GLOBAL_SCOPE,
                          false, true);
  public static final ConfigurationType BOOT_MAIN_CLASS_LOADER_ELEMENT =
    new ConfigurationType("BOOT_MAIN_CLASS_LOADER_ELEMENT", "<main-class-loader> in {0}", MAIN_SCOPE,
                          false, true);
  public static final ConfigurationType BOOT_SHARED_CODE_SOURCE_ELEMENT =
    new ConfigurationType("BOOT_SHARED_CODE_SOURCE_ELEMENT", "<shared-library> <code-source> in {0}",
                          GLOBAL_SCOPE, false, true);
  /**
   * The NO_MANIFEST variants differ from their element types only in not following the manifest
   * Class-Path.
   */
  public static final ConfigurationType BOOT_SHARED_CODE_SOURCE_ELEMENT_NO_MANIFEST =
    new ConfigurationType("BOOT_SHARED_CODE_SOURCE_ELEMENT_NO_MANIFEST",
                          "<shared-library> <code-source> (manifest ignored) in {0}", GLOBAL_SCOPE,
                          false, false);
  public static final ConfigurationType BOOT_SHARED_IMPORT_SHARED_LIBRARY_ELEMENT =
    new ConfigurationType("BOOT_SHARED_IMPORT_SHARED_LIBRARY_ELEMENT",
                          "<shared-library> <import-shared-library> in {0}", GLOBAL_SCOPE, false,
                          true);
  public static final ConfigurationType API_CODE_SOURCE_ELEMENT =
    new ConfigurationType("API_CODE_SOURCE_ELEMENT", "<system-class-loader> <code-source> in {0}",
                          GLOBAL_SCOPE, false, true);
  public static final ConfigurationType API_CODE_SOURCE_ELEMENT_NO_MANIFEST =
    new ConfigurationType("API_CODE_SOURCE_ELEMENT_NO_MANIFEST",
                          "<system-class-loader> <code-source> (manifest ignored) in {0}",
                          GLOBAL_SCOPE, false, false);
  public static final ConfigurationType API_IMPORT_SHARED_LIBRARY_ELEMENT =
    new ConfigurationType("API_IMPORT_SHARED_LIBRARY_ELEMENT",
                          "<system-class-loader> <import-shared-library> in {0}", GLOBAL_SCOPE,
                          false, true);
  public static final ConfigurationType API_EXTENSION_LIBRARY_ELEMENT =
    new ConfigurationType("API_EXTENSION_LIBRARY_ELEMENT", "API extension directory ({0})",
                          GLOBAL_SCOPE, false, true);
  public static final ConfigurationType API_SET_POLICY_ELEMENT =
    new ConfigurationType("API_SET_POLICY_ELEMENT", "<system-class-loader> <external-classes> in {0}",
                          GLOBAL_SCOPE, false, true);
  public static final ConfigurationType MAIN_CLASS_PATH_ELEMENT =
    new ConfigurationType("MAIN_CLASS_PATH_ELEMENT", "{0}", MAIN_SCOPE, false, true);
  public static final ConfigurationType MAIN_CODE_SOURCE_ELEMENT =
    new ConfigurationType("MAIN_CODE_SOURCE_ELEMENT", "<main-class-loader> <code-source> in {0}",
                          MAIN_SCOPE, false, true);
  public static final ConfigurationType MAIN_CODE_SOURCE_ELEMENT_NO_MANIFEST =
    new ConfigurationType("MAIN_CODE_SOURCE_ELEMENT_NO_MANIFEST",
                          "<main-class-loader> <code-source> (manifest ignored) in {0}", MAIN_SCOPE,
                          false, false);
  public static final ConfigurationType MAIN_IMPORT_SHARED_LIBRARY_ELEMENT =
    new ConfigurationType("MAIN_IMPORT_SHARED_LIBRARY_ELEMENT",
                          "<main-class-loader> <import-shared-library> in {0}", MAIN_SCOPE, false,
                          true);
  public static final ConfigurationType MAIN_EXTENSION_LIBRARY_ELEMENT =
    new ConfigurationType("MAIN_EXTENSION_LIBRARY_ELEMENT", "extension directory ({0})", MAIN_SCOPE,
                          false, true);
  /**
   * Auto-imports are the only fixed type in the application scope.
   */
  public static final ConfigurationType AUTO_IMPORTED_LOADER =
    new ConfigurationType("AUTO_IMPORTED_LOADER", "auto-import for extension {0}",
                          APPLICATION_SCOPE, false, true);

  private final String name;
  private final String description;
  private final int scopeSelector;
  /**
   * Not final: filled in by getScope on first use, or at registration for manifest types.
   */
  private ClassLoaderScope scope;
  private final boolean isNative;
  private final boolean checkManifest;

  private ConfigurationType(String name, String description, int scopeSelector,
                            boolean isNative, boolean checkManifest)
  {
    this.name = name;
    this.description = description;
    this.scopeSelector = scopeSelector;
    this.isNative = isNative;
    this.checkManifest = checkManifest;
  }

  /**
   * Registers the manifest Class-Path type of a scope. Called by each ClassLoaderScope as it is
   * constructed.
   *
   * @return the new type.
   */
  public static ConfigurationType createManifestTypeFor(ClassLoaderScope scope)
  {
    // Each call adds a new entry; registering twice for one scope leaves two, and getManifestType
    // returns the first.
    ConfigurationType type =
      new ConfigurationType("MANIFEST_CLASS_PATH (" + scope.getName() + ")",
                            "manifest Class-Path of {0}", OWN_SCOPE, false, true);
    // Set here so that getScope returns this scope; if it were left null, the OWN_SCOPE selector
    // would fall to the default branch and give MAIN.
    type.scope = scope;
    // The list is a plain ArrayList, so every read and write of it holds its lock.
    synchronized (manifestTypes)
    {
      manifestTypes.add(type);
    }
    return type;
  }

  /**
   * Returns the manifest Class-Path type registered for the scope of this type.
   */
  ConfigurationType getManifestType()
  {
    // Scopes are matched by identity; for a manifest type this finds the type registered for its
    // own scope.
    ClassLoaderScope s = getScope();
    synchronized (manifestTypes)
    {
      for (int i = 0; i < manifestTypes.size(); i++)
      {
        ConfigurationType type = (ConfigurationType) manifestTypes.get(i);
        if (type.scope == s)
          return type;
      }
    }
    // Not reached for the scopes built through ClassLoaderScope's constructor, which all register.
    return createManifestTypeFor(s);
  }

  /**
   * Returns the scope of the loaders that this type configures.
   */
  ClassLoaderScope getScope()
  {
    // Not synchronized: racing threads write the same constant, so every caller gets the same
    // scope.
    if (scope == null)
    {
      switch (scopeSelector)
      {
        case ROOT_SCOPE:
          scope = ClassLoaderScope.ROOT;
          break;
        case EXTENSION_SCOPE:
          scope = ClassLoaderScope.EXTENSION;
          break;
        case GLOBAL_SCOPE:
          scope = ClassLoaderScope.GLOBAL;
          break;
        case APPLICATION_SCOPE:
          scope = ClassLoaderScope.APPLICATION;
          break;
        // The default covers MAIN_SCOPE; OWN_SCOPE only reaches it if its scope was never set.
        default:
          scope = ClassLoaderScope.MAIN;
      }
    }
    return scope;
  }

  /**
   * Returns the description of an origin of this type; {0} in it stands for the origin string.
   */
  String describe(String origin)
  {
    // Expects one {0}, and every description above has one; only the first is replaced. Example:
    // "{0} property" with origin "java.class.path" gives "java.class.path property".
    int index = description.indexOf("{0}");
    return description.substring(0, index) + origin + description.substring(index + 3);
  }

  /**
   * Returns true if this type configures native libraries rather than classes and resources.
   */
  public boolean isNative()
  {
    return isNative;
  }

  /**
   * Returns true if the manifest Class-Path of the code sources added through this type is
   * followed.
   */
  public boolean shouldManifestBeChecked()
  {
    // False for the root-scope types, the native extension type and the three NO_MANIFEST types;
    // true for all other types, including every manifest type.
    return checkManifest;
  }

  /**
   * Returns the name of the type.
   */
  public String toString()
  {
    return name;
  }
}
