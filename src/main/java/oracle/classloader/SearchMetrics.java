package oracle.classloader;

/**
 * Measurements a caller may collect over a search; {@link #NULL} collects none.
 */
public class SearchMetrics
{
  /**
   * Metrics that record nothing.
   */
  public static final SearchMetrics NULL = new SearchMetrics();

  /**
   * Package-private, so metrics are created only inside this package.
   */
  SearchMetrics()
  {
  }
}
