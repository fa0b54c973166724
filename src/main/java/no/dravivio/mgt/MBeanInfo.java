package no.dravivio.mgt;

/**
 * What a managed object is registered as: its JMX object name and the management interface it
 * exposes.
 */
public class MBeanInfo {
  private final String objectName;
  private final Class<?> mbeanInterface;

  public MBeanInfo(String objectName, Class<?> mbeanInterface) {
    this.objectName = objectName;
    this.mbeanInterface = mbeanInterface;
  }

  public String getObjectName() {
    return objectName;
  }

  public Class<?> getMBeanInterface() {
    return mbeanInterface;
  }
}
