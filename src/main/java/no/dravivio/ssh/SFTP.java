package no.dravivio.ssh;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Properties;

import no.dravivio.common.Env;
import no.dravivio.common.Globals;
import no.dravivio.common.Logger;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.config.ConfigFileName;
import no.dravivio.common.config.ConfigValidation;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.util.NetworkUtil;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.common.val.AxxStringEnumConstraint;
import no.dravivio.mgt.DefaultDynamicMBean;
import no.dravivio.mgt.MBeanInfo;

/**
 * The SSH Daemon service controller.
 */
public class SFTP extends DefaultDynamicMBean implements SFTPMBean {
  /** UID */
  private static final long serialVersionUID = -2223939566526308392L;
  /** The SSH daemon service instance */
  public transient SSHDServer theSSHDServer;
  /** Logger instance for this class. */
  public static transient Logger log = Logger.getLogger("ssh.SFTP");
  /** Logger for panel */
  public final static Logger logToSSHDServerPanel = Logger.getLogger("common.ssh");
  /** The file name of the configuration file */
  private String configFilename = "FileTransfer.xml";
  private String swLibraryRoot = Globals.getProductStorageDir().getPath();
  private transient Env config = null;

  public static final String ENV_ENABLE_SSH = "sshdEnabled";
  public static final String ENV_ROOT = "root";
  
  /** Property to disconnect user configuration from server controlled configuration. */
  private static final String PROP_SFTP_SERVERCONTROLLEDCONFIGURATION = "SFTP.serverControlledConfiguration";
  
  /** Property to disconnect user configuration from server controlled configuration. */
  boolean isServerControlledConfiguration = false;

  /** Constructor for this object. *
   *  The SSH daemon service controller constructor.
   * @param mi The MBeanInfo for which this service is instantiated.
   * @throws EnvironmentException if this service could not be instantiated.
   */
 
  public SFTP(MBeanInfo mi) throws EnvironmentException {
    /* call superclass constructor */
    super(mi);    
    /* Disconnect user configuration separately from server controlled configuration */    
    Properties props=ApplicationRunner.getCurrentProfile().getProperties();
    // Only "true", ignoring case, enables server-controlled configuration; a missing or other
    // value disables it.
    isServerControlledConfiguration = Boolean.parseBoolean(props.getProperty(PROP_SFTP_SERVERCONTROLLEDCONFIGURATION, "false"));
    /* look for the proper configuration and create an instance to load the environment */
    String configFilePath = null;
    if (isServerControlledConfiguration){
    	// The path is relative to the working directory, e.g. profile "lab" gives
    	// "../res/config/lab.FileTransfer.xml".
    	configFilePath = "../res/config/"+ApplicationRunner.getCurrentProfile().getName()+"."+configFilename;
  	}else{
    configFilePath = ConfigFileName.getConfigReadPath(configFilename); 
  	}
    /* Special checking for LCT + use default file which validated correct */
    String prop_systemtype = ApplicationRunner.getCurrentProfile().getProperty("DesktopService.SystemType");
    try {
      String defaultCfg = ConfigFileName.getDefaultConfig(configFilename);
      // Validation runs only when the chosen file is not already the default and the system type
      // is exactly "LCT". The null check comes before equals.
      if ((!defaultCfg.equals(configFilePath)) && (prop_systemtype != null) && (prop_systemtype.equals("LCT"))) {
        log.info("Running env (" + prop_systemtype + ") is LCT, do the validation of File Transfer xml");
        // compare some tag member variables
        ConfigValidation cfgValidation = new ConfigValidation();
        if (!cfgValidation.validateFileTransfer(configFilePath)) {
          log.info("File Transfer xml validation failed: " + configFilePath);
          // An invalid file is replaced by the default for this load, and storeConfig then writes
          // that content to the write path.
          configFilePath = defaultCfg; 
        }
      } else {
        log.info("Skip validation for " + configFilePath);
      }
    } catch (Exception e) {
      // Any failure during validation keeps the path chosen so far.
      log.error("Get exception during validating the xml file: " + e.getMessage());
    }
    config = new Env(configFilePath, false);
    // The configured root overrides the product storage directory, which stays the value when
    // "root" is absent.
    swLibraryRoot = config.getString(ENV_ROOT, swLibraryRoot);
    /* create optional (!) single SSH daemon instance */
    boolean enableSshd = config.getBoolean(ENV_ENABLE_SSH, true);
    if (enableSshd) {
      try {
        // Building the server here checks that the daemon classes can be loaded. The instance is
        // dropped, so theSSHDServer stays null until startImplementation creates one.
        theSSHDServer = new SSHDServer(config);
        // Implementation is dynamically started within instance
        theSSHDServer = null;
      } catch (NoClassDefFoundError nce) { // daemon classes not available
        enableSshd = false;
      }
    }
    // store for later usage if not done already in constructor
    storeConfig();
  } // end constructor

  /**
   * Every setter calls this, so each change is persisted immediately to the same target chosen at
   * construction.
   */
  private void storeConfig()  {
    if (isServerControlledConfiguration){
    config.save("../res/config/"+ApplicationRunner.getCurrentProfile().getName()+"."+configFilename);    }
    else {    
    config.save(ConfigFileName.getConfigWritePath(configFilename));
    }    
  }
  
  /**
   * Register a downlod for a given IP, entry type and file name.
   *
   * @param ip
   * @param entryType The type of entry to register a download for
   * @param fileName
   * @return a Map containing the following entries:
   * <ul>
   * <li>sshuser - A user name used for downloading</li>
   * <li>sshpass - A password for downloading</li>
   * <li>sshport - A port number for downloading</li>
   * <li>sshuri - The URI to download from</li>
   * </ul>
   * (and an entry may be null!) 
   */
  public Map<String, ?> registerDownload(String ip, String entryType, String fileName) {
    Map<String, ?> rc = null;
    // theSSHDServer is null until startImplementation, so registering before a start throws. A
    // non-null server can still return null when its daemon fails.
    if (null != theSSHDServer) {
      rc = theSSHDServer.registerDownload(ip, entryType, fileName);

    } else {
      throw new UnsupportedOperationException("SSHD not enabled in configuration");
    }
    return rc;
  }
  
  /**
   * Un-register a downlod for a given IP.
   *
   * @param ip The IP to (possibly) unregister a download for
   */

  public void unRegisterDownload(String ip) {
    if (null != theSSHDServer) {
      theSSHDServer.unRegisterDownload(ip);
    } else {
      throw new UnsupportedOperationException("SSHD not enabled in configuration");
    }
  }

  /**
   * Register an upload for a given IP.
   *
   * @param ip
   * @param entryType
   * @return a Map containing the following entries:
   * <ul>
   * <li>sshuser - A user name used for downloading</li>
   * <li>sshpass - A password for downloading</li>
   * <li>sshport - A port number for downloading</li>
   * <li>sshuri - The URI to download from</li>
   * </ul>
   * (and an entry may be null!) 
   */
  public Map<String, ?> registerUpload(String ip, String entryType) {
    Map<String, ?> rc = null;
    if (null != theSSHDServer) {
      rc = theSSHDServer.registerUpload(ip, entryType);
    } else {
      throw new UnsupportedOperationException("SSHD not enabled in configuration");
    }
    return rc;
  }
  
  /**
   * Get the IP address of the server
   *
   * @return a String with the IP name to the server.
   */
  public String serverIP() {
    // Unlike the register methods, this returns null instead of throwing when no server exists.
    String rc = null;
    if (null != theSSHDServer) {
      rc = theSSHDServer.serverIP();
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
    if (null != theSSHDServer) {
      rc = theSSHDServer.accessibleServerIP(managementInterface);
    }
    return rc;
  }



  /**
   * retrieve all files to local directory from equipment
   *
   * @param entryType
   * @param partNumber
   * @param eqType
   * @return fileDir
   */
  public String retrieveFilesForEquipment(String entryType, String partNumber, String eqType) {
    // Returns null when no server has been started.
    if (theSSHDServer != null)  {
      return theSSHDServer.retrieveFilesForEquipment(entryType, partNumber, eqType);
    }

    return null;
  }

  /**
   * Un-register an upload for a given IP.
   *
   * @param ip The IP to (possibly) unregister an upload for
   */

  public void unRegisterUpload(String ip) {
    if (null != theSSHDServer) {
      theSSHDServer.unRegisterUpload(ip);
    } else {
      throw new UnsupportedOperationException("SSHD not enabled in configuration");
    }
  }

  /**
   * Control methods for the SSH daemon. TODO: Move controls to superclass
   */

  /**
   * Is this managed object lifecycle used.
   *
   * @return true if this managed object provides a lifecycle of this implementation, false otherwise.
   */
  public boolean isImplementationRunning() {
    return (null != theSSHDServer && theSSHDServer.isImplementationRunning());
  }

  /**
   * Control methods for the SSH daemon. TODO: make super class
   */
  public void startImplementation() throws IOException {
    // The port check is done only for the embedded daemon. On a taken port the method returns
    // without an exception, so the failure shows only in the panel log.
    if (!getExternal()) { // recheck valid listen port before start
      int listenInterfacePort = getListenInterfacePort().intValue();
      int freePort = NetworkUtil.getFreePort(getListenInterfaces().toString(), listenInterfacePort);
      if (freePort != listenInterfacePort) {
        logToSSHDServerPanel.error("Bind to port " + listenInterfacePort + " failed, SSH Server is not started.");
        logToSSHDServerPanel.error("Port " + listenInterfacePort + " already in use.");
        logToSSHDServerPanel.error("Please change to any not using port.");
        // -1 from getFreePort means no alternative port was found, so no candidate is suggested.
        if (freePort != -1) {
          logToSSHDServerPanel.info("A possible candidate port is " + freePort);
        }
        return;
      }
    }
    // An instance is created only if none exists, so a start after terminate picks up
    // configuration changes.
    if (null == theSSHDServer) {
      theSSHDServer = new SSHDServer(config);
    }
    theSSHDServer.startImplementation();
  }

  /**
   * Control methods for the SSH daemon TODO: make super class
   */
  public void terminateImplementation() {
    if (theSSHDServer != null) {
      theSSHDServer.terminateImplementation();
      // Dropping the instance makes the next start build a new daemon from the current config.
      theSSHDServer = null;
    }
  } // end terminateImplementation

  /**
   * Compile additional information about the implementation, this may include versions, build numbers and the like.
   * @return A string about the implementation.
   */
  public String getImplementationInfo() {
    return "Secure File Transfer Implementation: " + ((null != theSSHDServer) ? theSSHDServer.getImplementationInfo() + (theSSHDServer.isImplementationRunning() ? ": started" : ": stopped") : "N/A");
  }

  /******************************************************************************************
   * SSHD Configuration management
   ******************************************************************************************/

  /**
   * Get the path to the (embedded) daemon's source hostkey file The file must exist at this path.
   *
   * @return Path to the embedded ssh daemon's source hostkey file
   */
  public String getEmbeddedSourceHostkey() {
    return config.getString("sshdEmbeddedSourceHostKey");
  }

  /**
   * Is the external implementation of the daemon used.
   *
   * @return A Boolean telling if the daemon is external.
   */
  public Boolean getExternal() {
    return new Boolean(config.getBoolean("sshdExternal"));
  }

  /**
   * Get the remote host of the SSHD.
   *
   * @return String containing the DNS resource record of the (external) ssh daemon's host
   */
  public String getExternalHost() {
    String s = config.getString("sshdExternalHost");
    // The value is "host:port"; only the text before the first colon is returned, e.g. "srv:2222"
    // gives "srv". Without a colon the whole value is the host.
    if (-1 < s.indexOf(':')) {
      String[] hostPort = s.split(":");
      s = hostPort[0];
    }
    return s;
  }

  /**
   * Get the remote password of the SSHD.
   *
   * @return String containing the password of the (external) ssh daemon's user
   */
  public String getExternalPassword() {
    return config.getString("sshdExternalPassword");
  }

  /**
   * Get the remote port of the SSHD.
   *
   * @return Integer containing the port of the (external) ssh daemon, 22 if none is configured.
   */
  public Integer getExternalPort() {
    String s = config.getString("sshdExternalHost");
    if (-1 < s.indexOf(':')) {
      String[] hostPort = s.split(":");
      s = hostPort[1];
    } else {
      s = null;
    }
    // Integer.decode also accepts "0x"/"#" hex and a leading 0 as octal, so "022" yields 18.
    // Non-numeric text throws NumberFormatException to the caller. Without a colon the port is 22.
    return (null == s) ? new Integer(22) : Integer.decode(s);
  }

  /**
   * Get the software root of the (external) ssh daemon.
   *
   * @return String containing the software root path of the external SSH-Daemon.
   */
  public String getExternalSoftwareRoot() {
    return config.getString("sshdExternalSwRoot");
  }

  /**
   * Get the remote login name of the SSHD in external mode.
   *
   * @return String containing the SSH user's name for external daemon.
   */
  public String getExternalUser() {
    return config.getString("sshdExternalUser");
  }

  /**
   * Get the location of the SSH key file.
   *
   * @return String containing the location of the SSH key file location for authentication.
   */
  public String getKeyLocation() {
    return config.getString("sshdKeyLocation");
  }

  /**
   * The IP network interfaces the server is bound to. Dynamic detection of local Network interfaces!
   * @return The IP address the server is listening for TCP-connections on
   */
  public AxxStringEnum getListenInterfaces() {
    String def_addr = "0.0.0.0";
    boolean use_def = true;
    String current = config.getString("sshdListenInterfaces");
    int idx = current.indexOf(':');
    current = (idx != -1) ? current.substring(0, idx) : def_addr;
    // def_addr has precedence if property did not change
    if (!def_addr.equals(current)) {
      use_def = false;
    }
    // we should check for valid IP address here!
    String def_value = def_addr;
    AxxStringEnumConstraint ifs = new AxxStringEnumConstraint();
    ifs.addValue(def_addr, def_addr, "default - all interfaces");
    try {
      InetAddress[] lifs = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
      for (int i = 0; i < lifs.length; i++) {        
        ifs.addValue(lifs[i].getHostAddress(), lifs[i].getHostAddress(), "");
        // reset default to precomputed valid IP if property exist
        if (!use_def && (lifs[i].getHostAddress().equals(current))) {
          def_value = lifs[i].getHostAddress();
        }
      }
    } catch (UnknownHostException uhe) {
      // ignored
    } catch (SecurityException se) {
      // ignored
    }

    AxxStringEnum rc = new AxxStringEnum();
    rc.setDynamicConstraint(ifs);
    rc.setValue(def_value);
    // only change property if above code reassigned default value, if not the property file may have illegal address!
    if (!def_addr.equals(def_value)) {
      setListenInterfaces(rc);
    }
    return rc;
  }

  /**
   * The port number for the server to bind to.
   * @return Port Number as an Integer number
   */
  public Integer getListenInterfacePort() {
    Integer rc = new Integer(13179);
    String current = config.getString("sshdListenInterfaces");
    int idx = current.indexOf(':');
    if (idx != -1) {
      try {
        String tst = current.substring(idx + 1);
        Integer.parseInt(tst); // validate tst contains numeric
        rc = new Integer(tst);
      } catch (ArrayIndexOutOfBoundsException e) {
        // ignored. port remains 13179
      } catch (NumberFormatException e) {
        // ignored. port remains 13179
      }
    }
    return rc;
  }

  /**
   * Set the path to the (embedded) daemon's source hostkey file. The file must exist at the specified path.
   *
   * @param keyPath a String containing the path to an existing file of a host key for the embedded ssh server to create or use or move
   */
  public void setEmbeddedSourceHostkey(String keyPath) {
    config.set("sshdEmbeddedSourceHostKey", keyPath);
    storeConfig();
  }

  /**
   * Use embedded or external implementation of the daemon!
   *
   * @param isExternal A Boolean telling if the executable is external or embedded to this JVM.
   */
  public void setExternal(Boolean isExternal) {
    config.set("sshdExternal", isExternal);
    storeConfig();
  }

  /**
   * Set the dns-name of the (external) ssh daemon's host.
   *
   * @param hostname a String containing the DNS resource record of the (external) ssh daemon's host
   */
  public void setExternalHost(String hostname) {
    // The current port is read before the host is replaced, so it survives, e.g. host "srv" with
    // no stored port gives "srv:22".
    config.set("sshdExternalHost", hostname + ":" + getExternalPort());
    storeConfig();
  }

  /**
   * Set the password of the (external) ssh daemon's user.
   *
   * @param password a String containing the password of the (external) ssh daemon's user
   */
  public void setExternalPassword(String password) {
    config.set("sshdExternalPassword", password);
    storeConfig();
  }

  /**
   * Set the port number of the (external) ssh daemon's host.
   *
   * @param port an Integer containing the port number of the external SSH-Daemon.
   */
  public void setExternalPort(Integer port) {
    // getExternalHost strips any stored port, so the result always holds exactly one host and the
    // new port.
    config.set("sshdExternalHost", getExternalHost() + ":" + port);
    storeConfig();
  }

  /**
   * Set the software root for the (external) ssh daemon.
   *
   * @param remotePath a String containing the software root path of the external SSH-Daemon.
   */
  public void setExternalSoftwareRoot(String remotePath) {
    config.set("sshdExternalSwRoot", remotePath);
    storeConfig();
  }

  /**
   * Set the user name for the (external) ssh daemon's user.
   *
   * @param user a String containing the name of the (external) ssh daemon's user
   */
  public void setExternalUser(String user) {
    config.set("sshdExternalUser", user);
    storeConfig();
  }

  /**
   * Set the path for the host identification key of the server.
   *
   * @param location a String containing the filesystem path to the host key file.
   */
  public void setKeyLocation(String location) {
    config.set("sshdKeyLocation", location);
    storeConfig();
  }

  /**
   * Set the IP network interfaces the server is bound to.
   *
   * @param interfaceList an AxxStringEnum containing ip addresses
   */
  public void setListenInterfaces(AxxStringEnum interfaceList) {
    // The stored port is kept, and only the address part is replaced.
    Integer c_port = getListenInterfacePort();
    String c_addr = interfaceList.value();
    config.set("sshdListenInterfaces", c_addr + ":" + c_port);
    storeConfig();
  }

  /**
   * Set the port number for the server to bind.
   *
   * @param pn an Integer containing the port number for the server to bind to
   */
  public void setListenInterfacePort(Integer pn) {
    // getListenInterfaces gives 0.0.0.0 for a stored address that is not among this host's. The
    // new port is then saved with that address.
    String c_addr = getListenInterfaces().value();
    config.set("sshdListenInterfaces", c_addr + ":" + pn);
    storeConfig();
  }

  /**
   * Check if implementation is embedded or external
   *
   * @return Boolean.TRUE if implementation implements the embedded controller. TODO: inverse logic and fix method name
   */
  public Boolean getIsEmbeddedImplementation() {
    Boolean rc = Boolean.TRUE;
    if (null != theSSHDServer) {
      rc = theSSHDServer.getIsEmbeddedImplementation();
    } else {
      // Without a server, the stored flag decides; embedded means not external.
      rc = !config.getBoolean("sshdExternal"); // no server instance, read the configuration
    }
    return rc;
  }
}
