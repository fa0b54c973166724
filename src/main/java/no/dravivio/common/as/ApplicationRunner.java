package no.dravivio.common.as;

import java.lang.management.ManagementFactory;
import java.util.Properties;

import javax.management.JMException;
import javax.management.ObjectName;

import no.dravivio.common.Logger;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.ssh.SFTP;
import no.dravivio.ssh.SFTPMBean;

/**
 * Starts the file transfer service: java no.dravivio.common.as.ApplicationRunner [profile]
 */
public class ApplicationRunner {
  /** The JMX object name of the service. */
  public static final String SFTP_OBJECT_NAME = "no.dravivio:type=SFTP";
  private static final Logger log = Logger.getLogger("common.as.ApplicationRunner");
  private static Profile currentProfile = new Profile("default");

  /**
   * A named run profile; its properties are the JVM's system properties.
   */
  public static class Profile {
    private final String name;

    public Profile(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public Properties getProperties() {
      return System.getProperties();
    }

    public String getProperty(String key) {
      return getProperties().getProperty(key);
    }
  }

  public static Profile getCurrentProfile() {
    return currentProfile;
  }

  /**
   * Set the current profile, create the service, register it in the platform MBean server and
   * start it. A start that fails is logged and the service stays registered.
   *
   * @param profileName the name of the profile
   * @return the service
   * @throws JMException if the service cannot be registered
   */
  public static SFTP start(String profileName) throws JMException {
    currentProfile = new Profile(profileName);
    MBeanInfo mi = new MBeanInfo(SFTP_OBJECT_NAME, SFTPMBean.class);
    SFTP sftp = new SFTP(mi);
    ManagementFactory.getPlatformMBeanServer().registerMBean(sftp, new ObjectName(mi.getObjectName()));
    try {
      sftp.startImplementation();
    } catch (Exception | LinkageError e) {
      log.error("Failed to start the file transfer service", e);
    }
    return sftp;
  }

  public static void main(String[] args) throws Exception {
    SFTP sftp = start(args.length > 0 ? args[0] : "default");
    Runtime.getRuntime().addShutdownHook(new Thread(sftp::terminateImplementation));
    log.info("File transfer service is up (" + SFTP_OBJECT_NAME + ")");
    Thread.currentThread().join();
  }
}
