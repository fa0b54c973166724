package no.dravivio.mgt;

import javax.management.StandardMBean;

/**
 * Base of managed objects: a dynamic MBean whose attributes and operations are those of the
 * management interface that its MBeanInfo names.
 */
public class DefaultDynamicMBean extends StandardMBean {
  /**
   * @param mi the managed object's MBeanInfo
   * @throws IllegalArgumentException if this object does not implement that interface as an MBean
   */
  protected DefaultDynamicMBean(MBeanInfo mi) {
    super(mi.getMBeanInterface(), false);
  }
}
