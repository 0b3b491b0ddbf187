package oracle.classloader;

/**
 * An object that a management bean can be attached to.
 */
public interface MBeanTarget
{
  /**
   * Attaches the management bean.
   */
  void setMBean(MBean mbean);

  /**
   * Returns the attached management bean, or null if none is attached.
   */
  MBean getMBean();
}
