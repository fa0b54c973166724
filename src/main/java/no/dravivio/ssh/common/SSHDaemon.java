package no.dravivio.ssh.common;

import java.io.IOException;
import java.util.Map;

import no.dravivio.common.ftsupport.FTFileList;

/**
 * Defines common functionality for SSH daemons based on
 * the Maverick SSHD implementation.
 */
public interface SSHDaemon {

	/*
	 * Property keys for BASIC (single file) keys.
	 */
	public static final String PUBLIC_KEY = "public-key";
	public static final String PRIVATE_KEY = "private-key";
	public static final String HOST_KEY = "host-key";
	public static final String USER_NAME = "user-name";

	/*
	 * Diverse static constants
	 */
	public static final String ENV_KEY_LOCATION = "sshdKeyLocation";
	public static final String ENV_SO_REUSEADDR = "sshdSoReuseAddress";
	public static final String ENV_SO_KEEPALIVE = "sshdSoKeepAlive";
	public static final String ENV_SO_NO_DELAY = "sshdTcpNoDelay";
	public static final String ENV_LISTEN_INTERFACES = "sshdListenInterfaces";
  public static final String ENV_SSHD_ENABLED = "sshdEnabled";
  public static final String ENV_SSHD_CLASS_NAME = "sshdClassName";
  public static final String ENV_SSHD_HOST_KEY_PATH = "sshdHostKeyPath";
  public static final String ENV_SSHD_USER_PRIVATE_KEY_PATH = "sshdUserPrivateKeyPath";
  public static final String ENV_SSHD_SCP_WORK_DIR = "sshdScpWorkDir";
  public static final String ENV_EXTERNAL = "sshdExternal";
  public static final String ENV_SOURCE_HOSTKEY = "sshdEmbeddedSourceHostKey";
  public static final String ENV_DELAYED_START = "sshdDelayedStart";
  public static final String ENV_KEEP_TEMPDIRS = "sshdKeepTempdirs";
  public static final String ENV_EXTERNAL_HOST = "sshdExternalHost";
  public static final String ENV_EXTERNAL_USER = "sshdExternalUser";
  public static final String ENV_EXTERNAL_PASSWD = "sshdExternalPassword";
  public static final String ENV_EXTERNAL_SWROOT = "sshdExternalSwRoot";
  public static final String ENV_EMBEDDED_SWROOT = "sshdEmbeddedSwRoot";

  /**
   * Check whether server is running.
   * @return True if server is running, false otherwise.
   */
  public boolean isRunning();

  /**
   * Start daemon.
   * @throws IOException If startup fails.
   */
  public void start() throws IOException;

  /**
   * Terminate daemon.
   */
  public void terminate ();

  /**
   * Register an ID and content related to this ID for download via
   * SCP or SFTP.
   * @param id Unique session ID.
   * @param content Contents of session.
   * @return Map of all keys and passwords required to access this data
   * over SSH as <code>Map</code> containing key/value pairs.
   */
  public Map<String, Object> registerDownload (String id, String content);

  /**
   * Unregister an ID set when session goes down.
   * @param id Unique session ID.
   */
  public void unRegisterDownload (String id);

  /**
   * Register an ID and content related to this ID for upload via
   * SCP or SFTP.
   * @param id Unique session ID.
   * @param targetDir Target upload directory.
   * @return Map of all keys and passwords required to access this data
   * over SSH as <code>Map</code> containing key/value pairs.
   */
  public Map<String, Object> registerUpload(String id, String targetDir);

  /**
   * Unregister an ID set when session goes down.
   * @param id Unique session ID.
   */
  public void unRegisterUpload (String id);

  /**
   * Get default server IP or host name for provided SSH/SCP/SFTP server.
   * @return Default server host name or IP address.
   */
  public String getServerIP();

  /**
   * Get server IP or host name for provided SSH/SCP/SFTP server
   * on a particular network interface.
   * @param netIF Interface to resolve IP for, e.g. &quot;eth0&quot;.
   * @return Server host name or IP address on a particular interface, or null
   * if undetermined.
   */
  public String getServerIP (String netIF);

	/**
	 * Get remote file summary through SSH.
	 * @param dir Remote dir.
	 * @return Remote file summary.
	 */
	public FTFileList getFileSummary (java.lang.String dir);

}
