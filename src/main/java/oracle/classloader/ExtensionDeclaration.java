package oracle.classloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;

/**
 * An extension that a code-source declares in the main section of its manifest
 * (<code>Extension-Name</code>, <code>Specification-Version</code>,
 * <code>Implementation-Vendor-Id</code> and <code>Implementation-Version</code>).
 * <p>
 * All live declarations are kept in a registry by extension name, in which
 * {@link ExtensionDependencyQuery} looks for the extensions a code-source
 * depends on. A declaration stays registered until its code-source
 * {@link #destroy destroys} it.
 */
public class ExtensionDeclaration
{
  /** The registered declarations: extension name to a List of declarations. */
  private static final Map declarations = new HashMap();

  private final SharedCodeSource codeSource;
  /**
   * Package-private so that ExtensionDependency can read a candidate's values directly.
   * extensionName is never null when created by getDeclaration or
   * ExtensionDependency.getDependencies.
   */
  final String extensionName;
  final String specificationVersion;
  final String implementationVendorId;
  final String implementationVersion;

  /**
   * Creates a declaration; the optional values may be <code>null</code>.
   */
  ExtensionDeclaration(SharedCodeSource codeSource, String extensionName,
                       String specificationVersion, String implementationVendorId,
                       String implementationVersion)
  {
    this.codeSource = codeSource;
    this.extensionName = extensionName;
    this.specificationVersion = specificationVersion;
    this.implementationVendorId = implementationVendorId;
    this.implementationVersion = implementationVersion;
  }

  /**
   * Returns the extension declared in the manifest main attributes and registers it, or returns
   * <code>null</code> if they name no extension.
   *
   * @param codeSource the code-source whose manifest it is.
   * @param mainAttributes the main attributes of the manifest.
   */
  public static ExtensionDeclaration getDeclaration(SharedCodeSource codeSource,
                                                    Attributes mainAttributes)
  {
    // Without Extension-Name, the version and vendor attributes are ignored and nothing is
    // registered.
    String name = mainAttributes.getValue(Attributes.Name.EXTENSION_NAME);
    if (name == null)
      return null;

    ExtensionDeclaration declaration =
      new ExtensionDeclaration(codeSource, name,
                               mainAttributes.getValue(Attributes.Name.SPECIFICATION_VERSION),
                               mainAttributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR_ID),
                               mainAttributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION));

    // Every access to the registry, here and in find, getDeclarations and destroy, locks the map
    // itself.
    synchronized (declarations)
    {
      List list = (List) declarations.get(name);
      // A name is in the map only with a non-empty list. The list is created and filled before the
      // lock is released, and destroy drops it once it is emptied.
      if (list == null)
      {
        list = new ArrayList();
        declarations.put(name, list);
      }
      // Each call adds a new declaration, even for a code source and name already registered. The
      // list keeps registration order.
      list.add(declaration);
    }

    return declaration;
  }

  /**
   * Returns the registered declarations of the extension, in registration order, or
   * <code>null</code> if there are none.
   */
  public static ExtensionDeclaration[] find(String extensionName)
  {
    synchronized (declarations)
    {
      List list = (List) declarations.get(extensionName);
      if (list == null)
        return null;

      // A fresh array, so the caller iterates without the lock and sees no later changes.
      return (ExtensionDeclaration[]) list.toArray(new ExtensionDeclaration[list.size()]);
    }
  }

  /**
   * Returns a copy of the registry: a map of extension name to an array of its declarations.
   */
  public static Map getDeclarations()
  {
    synchronized (declarations)
    {
      // Each list is copied into an array under the lock, so the result is a snapshot.
      Map result = new HashMap();
      for (Iterator it = declarations.entrySet().iterator(); it.hasNext(); )
      {
        Map.Entry entry = (Map.Entry) it.next();
        List list = (List) entry.getValue();
        result.put(entry.getKey(),
                   list.toArray(new ExtensionDeclaration[list.size()]));
      }
      return result;
    }
  }

  /**
   * Removes this declaration from the registry.
   */
  public void destroy()
  {
    synchronized (declarations)
    {
      List list = (List) declarations.get(extensionName);
      if (list != null)
      {
        // Removes one occurrence. A second destroy finds nothing to remove and changes nothing.
        list.remove(this);
        // Dropping the empty list keeps find returning null, not an empty array, for an extension
        // with no declarations left.
        if (list.isEmpty())
          declarations.remove(extensionName);
      }
    }
  }

  /**
   * Returns the code-source whose manifest holds this declaration.
   */
  public SharedCodeSource getCodeSource()
  {
    return codeSource;
  }

  /**
   * Returns the name of the extension.
   */
  public String getExtensionName()
  {
    return extensionName;
  }

  /**
   * Returns the extension name and the versions and vendor given, for example
   * <code>"xml (Specification-Version 1.2, Implementation-Vendor-Id org.acme)"</code>.
   *
   * @param includeCodeSource <code>true</code> to append <code>" in "</code> and the path of the
   *        code-source.
   */
  public String toString(boolean includeCodeSource)
  {
    StringBuffer sb = new StringBuffer(128);
    sb.append(extensionName);

    // parts counts the values appended, which decides the separator and whether to close the
    // parenthesis. Example: specification version 1.2, no vendor and implementation version 3 give
    // "xml (Specification-Version 1.2, Implementation-Version 3)"; with none of them the result is
    // just "xml".
    int parts = appendPart(sb, 0, "Specification-Version", specificationVersion);
    parts = appendPart(sb, parts, "Implementation-Vendor-Id", implementationVendorId);
    parts = appendPart(sb, parts, "Implementation-Version", implementationVersion);
    if (parts > 0)
      sb.append(')');

    if (includeCodeSource)
      sb.append(" in ").append(codeSource.getLocation().getPath());

    return sb.toString();
  }

  /**
   * Appends " (name value" for the first part given, ", name value" for the next ones; returns
   * the count of parts appended so far.
   */
  private static int appendPart(StringBuffer sb, int parts, String name, String value)
  {
    if (value == null)
      return parts;

    sb.append((parts == 0) ? " (" : ", ").append(name).append(' ').append(value);
    return parts + 1;
  }

  /**
   * Returns {@link #toString(boolean) toString(true)}.
   */
  public String toString()
  {
    return toString(true);
  }
}
