package oracle.classloader;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.logging.Level;

import oracle.classloader.util.ClassLoadLogger;
import oracle.classloader.util.VersionNumber;

/**
 * An extension that a code-source depends on, as listed in the <code>Extension-List</code>
 * attribute of its manifest: for each alias in the list, <code>&lt;alias&gt;-Extension-Name</code>
 * and the optional <code>&lt;alias&gt;-Specification-Version</code>,
 * <code>&lt;alias&gt;-Implementation-Vendor-Id</code>,
 * <code>&lt;alias&gt;-Implementation-Version</code> and
 * <code>&lt;alias&gt;-Implementation-URL</code>. The versions and vendor are the minimum
 * requirements that a declared extension must meet.
 */
public class ExtensionDependency
  extends ExtensionDeclaration
{
  /** Result of {@link #compareVersions} when a version cannot be parsed. */
  private static final int INVALID = Integer.MIN_VALUE;

  private final String implementationURL;

  /**
   * Private: dependencies are made only by getDependencies, which never registers them. So find
   * and getDeclarations return declarations only.
   */
  private ExtensionDependency(SharedCodeSource codeSource, String extensionName,
                              String specificationVersion, String implementationVendorId,
                              String implementationVersion, String implementationURL)
  {
    super(codeSource, extensionName, specificationVersion, implementationVendorId,
          implementationVersion);
    this.implementationURL = implementationURL;
  }

  /**
   * Returns the dependencies listed in the manifest main attributes, or <code>null</code> if none
   * are listed. An alias without an extension name is logged and skipped.
   *
   * @param codeSource the code-source whose manifest it is.
   * @param mainAttributes the main attributes of the manifest.
   */
  public static ExtensionDependency[] getDependencies(SharedCodeSource codeSource,
                                                      Attributes mainAttributes)
  {
    String extensionList = mainAttributes.getValue(Attributes.Name.EXTENSION_LIST);
    if (extensionList == null)
      return null;

    List result = new ArrayList();
    // The list is split on whitespace. A repeated alias yields the same dependency twice.
    StringTokenizer st = new StringTokenizer(extensionList);
    while (st.hasMoreTokens())
    {
      String alias = st.nextToken();
      // The alias is used as a prefix, e.g. alias "xml" reads "xml-Extension-Name". An alias that
      // forms an invalid attribute name makes Attributes.Name throw IllegalArgumentException.
      String name = mainAttributes.getValue(alias + "-Extension-Name");
      if (name == null)
      {
        ClassLoadLogger.log(Level.WARNING, "extension.name.missing", alias,
                            codeSource.getLocation().getPath());
        continue;
      }

      result.add(new ExtensionDependency(codeSource, name,
                                         mainAttributes.getValue(alias + "-Specification-Version"),
                                         mainAttributes.getValue(alias + "-Implementation-Vendor-Id"),
                                         mainAttributes.getValue(alias + "-Implementation-Version"),
                                         mainAttributes.getValue(alias + "-Implementation-URL")));
    }

    // A list whose aliases all lack a name gives null, the same as no Extension-List.
    if (result.isEmpty())
      return null;

    return (ExtensionDependency[]) result.toArray(new ExtensionDependency[result.size()]);
  }

  /**
   * Resolves each extension dependency of the code-source for the loader with an
   * {@link ExtensionDependencyQuery}, which may auto-import a shared library declaring the
   * extension.
   *
   * @throws ExtensionDependencyNotSatisfiedError if a dependency cannot be satisfied.
   */
  public static void resolveAll(SharedCodeSource codeSource, PolicyClassLoader loader)
  {
    ExtensionDependency[] dependencies = codeSource.getExtensionDependencies();
    if (dependencies == null)
      return;

    // Each query resolves as it is constructed and throws if the dependency is unsatisfied, so
    // later dependencies are then not tried. The query object is not kept.
    for (int i = 0; i < dependencies.length; i++)
      new ExtensionDependencyQuery(loader, dependencies[i], true);
  }

  /**
   * Returns the URL from which the extension can be obtained, or <code>null</code>.
   */
  public String getImplementationURL()
  {
    return implementationURL;
  }

  /**
   * Returns how the declared extension meets this dependency, as one of the
   * {@link ExtensionDependencyQuery} codes <code>COMPATIBLE</code> to
   * <code>IMPLEMENTATION_UPGRADE_REQUIRED</code>. A value this dependency requires must be
   * present in the candidate (else a <code>..._REQUIRED</code> code); then the candidate's
   * specification version must be valid and at least the one required, its vendor id must be the
   * one required, and its implementation version must be valid and at least the one required.
   *
   * @param candidate a declaration of an extension.
   */
  public int getCompatibilityWith(ExtensionDeclaration candidate)
  {
    // The checks run in a fixed order and the first failure decides the code. Every missing value
    // is reported before any version comparison.
    if (!extensionName.equals(candidate.extensionName))
      return ExtensionDependencyQuery.MATCHING_EXTENSION_NAME_NOT_FOUND;

    // A value the candidate declares but this dependency does not require is ignored.
    if (specificationVersion != null && candidate.specificationVersion == null)
      return ExtensionDependencyQuery.SPECIFICATION_VERSION_REQUIRED;

    if (implementationVendorId != null && candidate.implementationVendorId == null)
      return ExtensionDependencyQuery.IMPLEMENTATION_VENDOR_ID_REQUIRED;

    if (implementationVersion != null && candidate.implementationVersion == null)
      return ExtensionDependencyQuery.IMPLEMENTATION_VERSION_REQUIRED;

    if (specificationVersion != null)
    {
      // Negative means the candidate's version is lower than the one required; equal or higher is
      // accepted.
      int comparison = compareVersions(specificationVersion, candidate.specificationVersion);
      if (comparison == INVALID)
        return ExtensionDependencyQuery.INVALID_SPECIFICATION_VERSION;
      if (comparison < 0)
        return ExtensionDependencyQuery.SPECIFICATION_UPGRADE_REQUIRED;
    }

    // The vendor id must match exactly, case included.
    if (implementationVendorId != null &&
        !implementationVendorId.equals(candidate.implementationVendorId))
      return ExtensionDependencyQuery.VENDOR_SWITCH_REQUIRED;

    if (implementationVersion != null)
    {
      int comparison = compareVersions(implementationVersion, candidate.implementationVersion);
      if (comparison == INVALID)
        return ExtensionDependencyQuery.INVALID_IMPLEMENTATION_VERSION;
      if (comparison < 0)
        return ExtensionDependencyQuery.IMPLEMENTATION_UPGRADE_REQUIRED;
    }

    return ExtensionDependencyQuery.COMPATIBLE;
  }

  /**
   * Compares the offered version with the required one: negative if lower, zero if equal,
   * positive if higher, or {@link #INVALID} if either is not a valid version.
   */
  private static int compareVersions(String required, String offered)
  {
    VersionNumber requiredNumber = parseVersion(required);
    VersionNumber offeredNumber = parseVersion(offered);

    // A compareTo result of Integer.MIN_VALUE would be taken for INVALID.
    if (requiredNumber == null || offeredNumber == null)
      return INVALID;

    return offeredNumber.compareTo(requiredNumber);
  }

  /**
   * Returns the version, or <code>null</code> if the text is not a valid version.
   */
  private static VersionNumber parseVersion(String version)
  {
    // Surrounding whitespace is ignored. Callers pass only non-null versions.
    VersionNumber result = new VersionNumber(version.trim(), false, false);
    return result.isValid() ? result : null;
  }
}
