package oracle.classloader;

/**
 * A management bean attached to an {@link MBeanTarget}, such as a code source.
 */
public interface MBean
{
  /**
   * Withdraws this bean from management; called when its target is destroyed.
   */
  void unregister(MBeanTarget target);
}
