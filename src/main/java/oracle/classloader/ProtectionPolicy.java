package oracle.classloader;

import java.net.URL;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permissions;
import java.security.Principal;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

/**
 * Gives the ProtectionDomain with which a loader defines the classes of a code source.
 * <p>
 * A loader calls {@link #getProtectionDomain(SharedCodeSource, PolicyClassLoader)}
 * (or the overloads taking a URL or a CodeSource with certificates) on the policy of the
 * code-source list entry. Each call returns a new domain, so a loader may keep the
 * one it got for each code source.
 * <ul>
 * <li>{@link #ALL_PERMISSIONS}: a static domain holding AllPermission; the installed
 * java.security.Policy is not consulted.</li>
 * <li>{@link #JRE_EXTENSION_PERMISSIONS}: a domain whose permissions come from the installed
 * Policy, as for classes of the JRE extension loader; no principal.</li>
 * <li>{@link #MAIN_PERMISSIONS}: permissions from the installed Policy, with a
 * {@link ClassLoaderPrincipal.MAIN} principal named after the defining loader.</li>
 * <li>{@link #sharedLibraryPolicy}: permissions from the installed Policy, with a
 * {@link ClassLoaderPrincipal.SharedLibrary} principal named after the shared library.</li>
 * </ul>
 */
public class ProtectionPolicy
{
  /**
   * The switches test only the first three kinds; any other value falls to the shared-library
   * default.
   */
  private static final int ALL = 0;
  private static final int JRE_EXTENSION = 1;
  private static final int MAIN = 2;
  private static final int SHARED_LIBRARY = 3;

  public static final ProtectionPolicy ALL_PERMISSIONS = new ProtectionPolicy(ALL, null);
  public static final ProtectionPolicy JRE_EXTENSION_PERMISSIONS =
    new ProtectionPolicy(JRE_EXTENSION, null);
  public static final ProtectionPolicy MAIN_PERMISSIONS = new ProtectionPolicy(MAIN, null);

  private final int kind;
  private final String sharedLibraryName;

  private ProtectionPolicy(int kind, String sharedLibraryName)
  {
    this.kind = kind;
    this.sharedLibraryName = sharedLibraryName;
  }

  /**
   * Returns the policy for the classes of a shared library.
   *
   * @param loaderName the name of the shared library's loader.
   */
  public static ProtectionPolicy sharedLibraryPolicy(String loaderName)
  {
    // Each call builds a new instance, so only the three constants can be matched by identity.
    return new ProtectionPolicy(SHARED_LIBRARY, loaderName);
  }

  /**
   * Returns the domain for classes that the loader defines from the code source.
   */
  public ProtectionDomain getProtectionDomain(SharedCodeSource codeSource,
                                              PolicyClassLoader loader)
  {
    return getProtectionDomain(codeSource.getLocation(), loader);
  }

  /**
   * Returns the domain for classes that the loader defines from the code source at a location.
   */
  public ProtectionDomain getProtectionDomain(URL codeSourceURL, PolicyClassLoader loader)
  {
    // No certificates are passed, so domains from a bare URL always have an unsigned code source.
    return getProtectionDomain(new CodeSource(codeSourceURL, (Certificate[]) null), loader);
  }

  /**
   * Returns the domain for classes that the loader defines from a code source (its location and
   * the certificates of the class bytes).
   */
  public ProtectionDomain getProtectionDomain(CodeSource codeSource, PolicyClassLoader loader)
  {
    // This set starts empty. For every kind but ALL it stays empty, and the domain's permissions
    // come from the installed Policy when they are checked.
    Permissions permissions = new Permissions();
    Principal principal;

    switch (kind)
    {
      case ALL:
        permissions.add(new AllPermission());
        // The two-argument constructor makes these permissions static, so the installed Policy is
        // never consulted and AllPermission alone decides.
        return new ProtectionDomain(codeSource, permissions);
      case JRE_EXTENSION:
        // The four-argument constructor leaves the domain open to the installed Policy. A null
        // principal array means the domain carries no principal.
        return new ProtectionDomain(codeSource, permissions, loader, null);
      case MAIN:
        principal = new ClassLoaderPrincipal.MAIN(loader.getName());
        // The principal takes the loader's name at this call. Each domain gets its own principal
        // instance.
        return new ProtectionDomain(codeSource, permissions, loader, new Principal[] { principal });
      default:
        // This principal uses the name given to sharedLibraryPolicy, not the defining loader's
        // name.
        principal = new ClassLoaderPrincipal.SharedLibrary(sharedLibraryName);
        return new ProtectionDomain(codeSource, permissions, loader, new Principal[] { principal });
    }
  }

  /**
   * Names the kind of policy.
   */
  public String toString()
  {
    switch (kind)
    {
      case ALL:
        return "all permissions";
      case JRE_EXTENSION:
        return "JRE extension permissions";
      case MAIN:
        return "main permissions";
      default:
        return "shared library permissions (" + sharedLibraryName + ")";
    }
  }
}
