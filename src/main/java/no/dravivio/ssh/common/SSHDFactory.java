package no.dravivio.ssh.common;

import java.lang.reflect.InvocationTargetException;

import no.dravivio.common.Env;
import no.dravivio.common.msg.EnvironmentException;

/**
 * Builds the SSH daemon that a configuration chooses.
 */
public class SSHDFactory {
  /**
   * @param config the configuration
   * @return the daemon of the class named by sshdClassName; else ExternalSSHD when sshdExternal
   *         is set, else EmbeddedSSHD; built from config
   * @throws NoClassDefFoundError if the daemon class cannot be loaded
   */
  public static SSHDaemon createSSHDDaemon(Env config) {
    String className = config.getString(SSHDaemon.ENV_SSHD_CLASS_NAME);
    if (null == className || className.trim().isEmpty()) {
      className = SSHDFactory.class.getPackage().getName()
          + (config.getBoolean(SSHDaemon.ENV_EXTERNAL) ? ".ExternalSSHD" : ".EmbeddedSSHD");
    }
    try {
      return (SSHDaemon) Class.forName(className.trim()).getConstructor(Env.class).newInstance(config);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError(className).initCause(e);
    } catch (InvocationTargetException e) {
      if (e.getCause() instanceof RuntimeException) {
        throw (RuntimeException) e.getCause();
      }
      if (e.getCause() instanceof Error) {
        throw (Error) e.getCause();
      }
      throw new EnvironmentException("Cannot create SSH daemon " + className, e.getCause());
    } catch (ReflectiveOperationException e) {
      throw new EnvironmentException("Cannot create SSH daemon " + className, e);
    }
  }
}
