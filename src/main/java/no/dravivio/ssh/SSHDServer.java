package no.dravivio.ssh;

import java.io.IOException;
import java.util.Map;

import no.dravivio.common.Env;
import no.dravivio.mgt.packagehelper.TFTPHelper;
import no.dravivio.ssh.common.SSHDFactory;
import no.dravivio.ssh.common.SSHDaemon;

/**
 * The class which handles the actual management of the SSH server. It does not belong to the MBean world!
 */
public class SSHDServer {
  /** The SSH daemon. */
  private SSHDaemon theSSHDaemon = null;

  /**
   * Create a new instance to handle the SSH daemon.
   * @param config The configuration from which to build the SSH server.
   */
  public SSHDServer(Env config) {
    theSSHDaemon = SSHDFactory.createSSHDDaemon(config);
  }

  /**
   * Get the IP address of the server
   *
   * @return a String with the IP name to the server.
   */
  public String serverIP() {
    String rc = null;
    if (null != theSSHDaemon) {
      rc = theSSHDaemon.getServerIP();
    }
    return rc;
  }

  /**
   * Get an IP address of the server that gives access from the specified management interface
   * @param managementInterface
   * @return
   */
  public String accessibleServerIP(String managementInterface) {
    String rc = null;
    if (null != theSSHDaemon) {
      rc = theSSHDaemon.getServerIP(managementInterface);
    }
    return rc;
  }

  /**
   * Register a download for a given IP, entry type and file name.
   *
   * @param ip
   * @param entryType The type of entry to register a download for
   * @param fn
   * @return a Map containing the following entries:
   * <ul>
   * <li>sshuser-A user name used for downloading</li>
   * <li>sshpass-A password for downloading</li>
   * <li>sshport-A port number for downloading</li>
   * <li>sshuri-The URI to download from</li>
   * </ul>
   * (and an entry may be null!)
   */
  public Map<String, ?> registerDownload(String ip, String entryType, String fn) {
    Map<String, ?> rc = null;
    if (null != theSSHDaemon) {
      try {
        // Registration starts the daemon on first use. A start or registration IOException is
        // logged and null is returned.
        if (!theSSHDaemon.isRunning()) { // lazy startup of server
          theSSHDaemon.start();
        }
        String realName = "";
        // Path prefix by entry type: SW and FW go under "NR/", CDB, SRT and LIC have no prefix,
        // and any other type uses its own name as a directory.
        if ("SW".equals(entryType) || "FW".equals(entryType)) {
          realName = "NR/";
        } else if ("CDB".equals(entryType) || "SRT".equals(entryType)) {
          realName = "";
        } else if ("LIC".equals(entryType)) {
          realName = "";
        } else {
          realName = entryType + "/";
        }
        // A slash is added only when the prefix is non-empty and lacks one, e.g. entryType "CFG"
        // and fn "a.bin" give "CFG/a.bin", and "LIC" gives "a.bin".
        rc = theSSHDaemon.registerDownload(ip, realName + (!realName.endsWith("/") && (0 != realName.length()) ? "/" : "") + fn);
      } catch (IOException e) {
        // The caller gets null rather than the exception, so it must handle a null map.
        SFTP.log.warn("Failed to register download for ip=" + ip + ", entryType=" + entryType + ",fn=" + fn, e);
      }
    }
    return rc;
  }

  /**
   * Register an upload for a given IP.
   *
   * @param ip
   * @param entryType
   * @return a Map containing the following entries:
   * <ul>
   * <li>sshuser-A user name used for downloading</li>
   * <li>sshpass-A password for downloading</li>
   * <li>sshport-A port number for downloading</li>
   * <li>sshuri-The URI to download from</li>
   * </ul>
   * (and an entry may be null!)
   */
  public Map<String, ?> registerUpload(String ip, String entryType) {
    Map<String, ?> rc = null;
    if (null != theSSHDaemon) {
      try {
        if (!theSSHDaemon.isRunning()) { // lazy startup of server
          theSSHDaemon.start();
        }
        rc = theSSHDaemon.registerUpload(ip, entryType);
      } catch (IOException e) {
        SFTP.log.warn("Failed to register upload for ip=" + ip + ",entryType=" + entryType, e);
      }
    }
    return rc;
  }
 /**
   * Retrieve all the files to local directory.
   *
   * @param entryType
   * @param partNumber
   * @param eqType
   * @return A String containing the directory holding all files for a given product.
   */
  public String retrieveFilesForEquipment(String entryType, String partNumber, String eqType) {
    String rc = null; // file system direcory containing all files
    if (null != theSSHDaemon) {
      try {
        if (!theSSHDaemon.isRunning()) { // lazy startup of server
          theSSHDaemon.start();
        }
        // The file summary for the entry type is handed to the helper, which returns the local
        // directory; null if the daemon could not be started.
        rc = TFTPHelper.retrieveFilesForEquipment(SFTP.log, theSSHDaemon.getFileSummary(entryType),
           partNumber, eqType);
      } catch (IOException e) {
        SFTP.log.warn("Failed to start SSHDaemon in order to retrieve files for equipment.", e);
      }
    }

    return rc;
  }
  /**
   * Un-register a download for a given IP.
   *
   * @param ip The IP to (possibly) unregister a download for
   */
  public void unRegisterDownload(String ip) {
    if (null != theSSHDaemon) {
      // Unregistering on a stopped daemon is silently skipped.
      if (theSSHDaemon.isRunning()) { // only a running server has registrations
        theSSHDaemon.unRegisterDownload(ip);
      }
    }
  }

  /**
   * Un-register an upload for a given IP.
   *
   * @param ip The IP to (possibly) unregister an upload for
   */
  public void unRegisterUpload(String ip) {
    if (null != theSSHDaemon) {
      if (theSSHDaemon.isRunning()) { // only a running server has registrations
        theSSHDaemon.unRegisterUpload(ip);
      }
    }
  }

  /**
   * Is this managed object lifecycle used.
   *
   * @return true if this managed object provides a lifecycle of this implementation, false otherwise.
   */
  public boolean isImplementationRunning() {
    // false when no daemon was created.
    return (null != theSSHDaemon) ? theSSHDaemon.isRunning() : false;
  }

  /**
   * Control methods for the SSH daemon. TODO: make super class
   */
  public void startImplementation() throws IOException {
    theSSHDaemon.start();
  }

  /**
   * Control methods for the SSH daemon TODO: make super class
   */
  public void terminateImplementation() {
    theSSHDaemon.terminate();
  }

  /**
   * Compile additional information about the implementation, this may include versions, build numbers and the like.
   * @return A string about the implementation.
   */
  public String getImplementationInfo() {
    return theSSHDaemon.toString();
  }

  /**
   * Check if implementation is embedded or external
   *
   * @return Boolean.TRUE if implementation implements the embedded controller. TODO: inverse logic and fix method name
   */
  public Boolean getIsEmbeddedImplementation() {
    if (theSSHDaemon == null) {
      throw new RuntimeException("daemon not assigned!");
    }
    // The exact class name is compared, so a subclass of the embedded daemon counts as not
    // embedded.
    return new Boolean("no.dravivio.ssh.common.EmbeddedSSHD".equals(theSSHDaemon.getClass().getName()));
  }
}
