package oracle.classloader;

import java.net.URL;

/**
 * Where a piece of loader configuration came from: a {@link ConfigurationType} and an origin
 * string, such as a property name, the path of a configuration file or of a jar whose manifest
 * Class-Path listed a code source. Its string form is the human-readable origin shown in messages
 * and traces, e.g. "&lt;main-class-loader&gt; &lt;code-source&gt; in /app/boot.xml".
 * Two origins are equal when their type and origin string are.
 */
public class ConfigurationOrigin
{
  private final ConfigurationType type;
  private final String origin;
  /**
   * Built by toString on first use and then cached; it takes no part in equals or hashCode.
   */
  private String description;

  /**
   * Creates an origin.
   *
   * @param type the kind of configuration.
   * @param origin the property name, file or location it came from.
   */
  public ConfigurationOrigin(ConfigurationType type, String origin)
  {
    this.type = type;
    this.origin = origin;
  }

  /**
   * Returns the kind of configuration.
   */
  public ConfigurationType getType()
  {
    return type;
  }

  /**
   * Returns the origin string given to the constructor, e.g. a property name.
   */
  public String getOrigin()
  {
    return origin;
  }

  /**
   * Returns the origin of the code sources listed in the manifest Class-Path of a code source
   * that was added through this origin: the manifest type of this origin's scope, with the
   * location of the code source holding the manifest.
   *
   * @param manifestLocation the location of the code source whose manifest is read.
   */
  public ConfigurationOrigin createManifestOrigin(URL manifestLocation)
  {
    // The type is the manifest type of this type's scope, so Class-Path entries keep the scope of
    // whatever added the jar; only the path of the URL is kept.
    return new ConfigurationOrigin(type.getManifestType(), manifestLocation.getPath());
  }

  /**
   * Returns the length of {@link #toString()}, used to size buffers.
   */
  public int getMaxToStringLength()
  {
    return toString().length();
  }

  /**
   * Returns the human-readable origin.
   */
  public String toString()
  {
    // Not synchronized: racing threads may each build the string, but they build equal ones.
    if (description == null)
      description = type.describe(origin);
    return description;
  }

  /**
   * Origins are equal when their types are the same and their origin strings are equal.
   */
  public boolean equals(Object other)
  {
    if (this == other)
      return true;
    if (!(other instanceof ConfigurationOrigin))
      return false;
    ConfigurationOrigin o = (ConfigurationOrigin) other;
    return type == o.type && (origin == null ? o.origin == null : origin.equals(o.origin));
  }

  /**
   * Consistent with equals.
   */
  public int hashCode()
  {
    // A null origin hashes as 0, matching the null handling in equals; the type hashes by
    // identity, as equals compares it.
    return type.hashCode() * 31 + (origin == null ? 0 : origin.hashCode());
  }
}
