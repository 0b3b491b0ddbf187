package oracle.classloader;

/**
 * Thrown when an extension dependency of a code-source cannot be satisfied for a loader; the
 * message tells which dependency, where, and why no declared extension meets it.
 *
 * @see ExtensionDependencyQuery#getNotSatisfiedMessage()
 */
public class ExtensionDependencyNotSatisfiedError
  extends Error
{
  /**
   * Creates the error from a query that found the dependency not satisfied.
   */
  public ExtensionDependencyNotSatisfiedError(ExtensionDependencyQuery query)
  {
    // The message is fixed from the query's state when the error is created.
    super(query.getNotSatisfiedMessage());
  }
}
