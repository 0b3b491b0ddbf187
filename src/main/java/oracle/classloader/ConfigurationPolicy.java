package oracle.classloader;

import java.io.File;

/**
 * How a loader of one of the initial kinds is configured: the category of the loader, how a jar
 * that has the same file name as an existing code source is matched against it, and whether the
 * loader's code-source list is indexed by package.
 * <p>
 * {@link #getScope()} gives a loader's scope, and
 * {@link #getAutoCommitBootLoaders()} says whether the boot configuration has finished
 * (InitialLoadersFactory sets it once the initial loaders are populated).
 * <p>
 * File equality levels returned by {@link #getFileEqualityPolicyFor}, as
 * SharedCodeSourceSet and {@link SharedCodeSource#canSubstituteFor} use them:
 * <ul>
 * <li>0: the same file name is enough, no comparison;</li>
 * <li>1: only the same path is the same code source (never substituted);</li>
 * <li>2: same length, manifest and number of entries;</li>
 * <li>3: as 2, and the entries compare equal;</li>
 * <li>4: as 2, and the bytes are equal;</li>
 * <li>5: never substituted.</li>
 * </ul>
 */
public class ConfigurationPolicy
{
  /**
   * Only levels 0, 1, 3 and 5 are used by the policies below; levels 2 and 4 have no constant
   * here.
   */
  private static final int EQUAL_FILE_NAME = 0;
  static final int EQUAL_FULL_PATH = 1;
  private static final int EQUAL_ENTRIES = 3;
  static final int EQUAL_NEVER = 5;

  /**
   * The categories index CATEGORY_NAMES, so the two lists must keep the same order.
   */
  private static final int CATEGORY_JRE_BOOT = 0;
  private static final int CATEGORY_JRE_EXTENSION = 1;
  private static final int CATEGORY_API = 2;
  private static final int CATEGORY_SHARED = 3;
  private static final int CATEGORY_SHARED_PRIVATE = 4;
  private static final int CATEGORY_MAIN = 5;

  private static final String[] CATEGORY_NAMES =
  {
    "JRE bootstrap",
    "JRE extension",
    "API",
    "shared library",
    "system private shared library",
    "main"
  };

  /**
   * Volatile so that a value set on one thread is seen by loaders created on other threads.
   */
  private static volatile boolean autoCommitBootLoaders;

  /**
   * The loader of the JRE boot classes; its classes come from the JVM, so its list is not indexed.
   */
  public static final ConfigurationPolicy JRE_BOOT =
    new ConfigurationPolicy(CATEGORY_JRE_BOOT, EQUAL_NEVER, false);

  /**
   * The loader of the JRE extension directories.
   */
  public static final ConfigurationPolicy JRE_EXTENSION =
    new ConfigurationPolicy(CATEGORY_JRE_EXTENSION, EQUAL_NEVER, true);

  /**
   * The API (system) loader.
   */
  public static final ConfigurationPolicy API =
    new ConfigurationPolicy(CATEGORY_API, EQUAL_ENTRIES, true);

  /**
   * A shared library of the boot configuration that other loaders may import.
   */
  public static final ConfigurationPolicy SHARED_BOOT_PUBLIC =
    new ConfigurationPolicy(CATEGORY_SHARED, EQUAL_ENTRIES, true);

  /**
   * A shared library of the boot configuration marked system-private.
   */
  public static final ConfigurationPolicy SHARED_BOOT_PRIVATE =
    new ConfigurationPolicy(CATEGORY_SHARED_PRIVATE, EQUAL_ENTRIES, true);

  /**
   * The main loader; code sources are matched by their full path.
   */
  public static final ConfigurationPolicy MAIN =
    new ConfigurationPolicy(CATEGORY_MAIN, EQUAL_FULL_PATH, true);

  /**
   * The main loader; a jar with the file name of an existing code source is that code source.
   */
  public static final ConfigurationPolicy MAIN_MATCH_FILE_NAMES =
    new ConfigurationPolicy(CATEGORY_MAIN, EQUAL_FILE_NAME, true);

  /**
   * category picks the scope and the name, fileEquality is one of the levels in the class comment,
   * and indexed decides whether createIndex builds an index.
   */
  private final int category;
  private final int fileEquality;
  private final boolean indexed;

  private ConfigurationPolicy(int category, int fileEquality, boolean indexed)
  {
    this.category = category;
    this.fileEquality = fileEquality;
    this.indexed = indexed;
  }

  /**
   * Set to true by InitialLoadersFactory once the initial loaders are populated.
   */
  public static void setAutoCommitBootLoaders(boolean autoCommit)
  {
    autoCommitBootLoaders = autoCommit;
  }

  /**
   * Returns the value last given to {@link #setAutoCommitBootLoaders}.
   */
  public static boolean getAutoCommitBootLoaders()
  {
    return autoCommitBootLoaders;
  }

  /**
   * Returns the file equality level (see the class comment) by which a jar at newLocation, with
   * the same file name as the existing code source, is compared to it when subscriber adds it.
   */
  public int getFileEqualityPolicyFor(File newLocation, SharedCodeSource existing,
                                      PolicyClassLoader subscriber)
  {
    // Every jar and subscriber get the same level; the arguments do not change the answer.
    return fileEquality;
  }

  /**
   * Returns a new package index for a loader's code-source list, or null if the list is searched
   * in order.
   */
  public SharedCodeSourceList.Index createIndex()
  {
    // Each call returns a new index, so no two loaders share one. Only JRE_BOOT is not indexed.
    if (indexed)
      return new SharedCodeSourceList.RuntimeIndex2();
    return null;
  }

  /**
   * Returns the scope of the loaders configured by this policy.
   */
  public ClassLoaderScope getScope()
  {
    // API, shared and system-private shared loaders all fall to the global scope; only boot,
    // extension and main have scopes of their own.
    switch (category)
    {
      case CATEGORY_JRE_BOOT:
        return ClassLoaderScope.ROOT;
      case CATEGORY_JRE_EXTENSION:
        return ClassLoaderScope.EXTENSION;
      case CATEGORY_MAIN:
        return ClassLoaderScope.MAIN;
      default:
        return ClassLoaderScope.GLOBAL;
    }
  }

  /**
   * Returns the loader category: 0 JRE bootstrap, 1 JRE extension, 2 API, 3 shared library,
   * 4 system private shared library, 5 main.
   */
  public int getCategory()
  {
    return category;
  }

  /**
   * Returns the name of the loader category.
   */
  public String getCategoryName()
  {
    // category only ever holds 0 to 5, set by the private constructor from the constants, so the
    // lookup stays in bounds.
    return CATEGORY_NAMES[category];
  }

  /**
   * Returns the category name and file matching.
   */
  public String toString()
  {
    // Only MAIN_MATCH_FILE_NAMES gets the suffix; MAIN and the others show the category alone.
    return getCategoryName() + (fileEquality == EQUAL_FILE_NAME ? " (match file names)" : "");
  }
}
