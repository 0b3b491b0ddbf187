package oracle.classloader;

import java.net.URL;
import java.util.jar.Manifest;

/**
 * Receives the life-cycle events of code sources, registered with
 * {@link EventDispatcher#addListener(CodeSourceListener)}.
 */
public interface CodeSourceListener
{
  /**
   * A code source has been created for the configuration origin that first asked for it.
   */
  void codeSourceCreated(SharedCodeSource codeSource, ConfigurationOrigin origin);

  /**
   * A code source has changed state (see {@link SharedCodeSource#getStateName}).
   */
  void codeSourceStateChanged(SharedCodeSource codeSource, int newState);

  /**
   * An extension dependency of a code source is satisfied by the given declaration.
   *
   * @param importedLoader the loader imported to satisfy it, or null if none was imported.
   */
  void codeSourceExtensionDependencySatisfied(ExtensionDeclaration dependency,
                                              ExtensionDeclaration satisfiedBy,
                                              PolicyClassLoader importedLoader);

  /**
   * An extension dependency of a code source cannot be satisfied.
   *
   * @param reason the compatibility code (see ExtensionDependencyQuery).
   */
  void codeSourceExtensionDependencyNotSatisfied(ExtensionDeclaration dependency, int reason);

  /**
   * The manifest of a code source has been read and processed; manifest is null if it has none.
   */
  void codeSourceManifestProcessed(SharedCodeSource codeSource, Manifest manifest);

  /**
   * A code source has lost its last subscriber and been destroyed.
   */
  void codeSourceDestroyed(URL codeSourceLocation);
}
