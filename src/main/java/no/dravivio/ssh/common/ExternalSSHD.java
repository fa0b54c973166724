package no.dravivio.ssh.common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import no.dravivio.common.Env;
import no.dravivio.common.Logger;
import no.dravivio.common.ftsupport.FTFileList;

/**
 * An SSH server on another host, reached with JSch. Its software packages are listed over SFTP
 * and read with the host's own unzip; registrations hand out its credentials as
 * ExternalFileAccessSSHD does.
 */
public class ExternalSSHD extends ExternalFileAccessSSHD {
  public static Logger log = Logger.getLogger();
  private final Env config;
  private final String host;
  private final int port;
  private Session session;
  private ChannelSftp sftp;

  public ExternalSSHD(Env cfg) {
    super(cfg);
    config = cfg;
    String[] hostPort = cfg.getString(ENV_EXTERNAL_HOST).split(":");
    host = hostPort[0];
    port = (hostPort.length > 1) ? Integer.parseInt(hostPort[1]) : 22;
  }

  /** Connect to the server, checking its host key, and open the SFTP channel. */
  public synchronized void start() throws IOException {
    if (isRunning()) {
      return;
    }
    try {
      JSch jsch = new JSch();
      String key = config.getString(ENV_SSHD_USER_PRIVATE_KEY_PATH, "");
      if (!key.isEmpty() && new File(key).exists()) {
        jsch.addIdentity(key);
      }
      String hostKey = new String(read(new File(config.getString(ENV_SSHD_HOST_KEY_PATH)))).trim();
      jsch.setKnownHosts(new ByteArrayInputStream(((22 == port ? host : "[" + host + "]:" + port) + " " + hostKey).getBytes()));
      session = jsch.getSession(getUser(), host, port);
      session.setConfig("StrictHostKeyChecking", "yes");
      String password = config.getString(ENV_EXTERNAL_PASSWD, "");
      if (!password.isEmpty()) {
        session.setPassword(password);
      }
      session.connect(30000);
      sftp = (ChannelSftp) session.openChannel("sftp");
      sftp.connect(30000);
      started = true;
      log.info("Connected to external SSH daemon " + getServerIP());
    } catch (JSchException e) {
      terminate();
      throw new IOException("Unable to connect to external SSH daemon " + host + ":" + port + ": " + e.getMessage(), e);
    }
  }

  public synchronized void terminate() {
    if (null != session) {
      session.disconnect();
      session = null;
      sftp = null;
      log.info("Disconnected from external SSH daemon " + host + ":" + port);
    }
    started = false;
  }

  public synchronized boolean isRunning() {
    return null != session && session.isConnected();
  }

  /** @return a new exec channel on the connected session, null when there is none */
  public synchronized ChannelExec getExecChannel() {
    try {
      return isRunning() ? (ChannelExec) session.openChannel("exec") : null;
    } catch (JSchException e) {
      log.warn("Unable to open exec channel", e);
      return null;
    }
  }

  /** @return host and port of the external server */
  public String getServerIP() {
    return host + ":" + port;
  }

  public String getServerIP(String managementInterface) {
    return getServerIP();
  }

  /**
   * @param dir the folder below the software root, or null for the root itself
   * @return a RemoteSftpSwFile for each regular file in it on the server
   */
  public FTFileList getFileSummary(String dir) {
    FTFileList rc = new FTFileList(dir);
    String root = getSoftwareRoot();
    String path = (null == dir) ? root : (root.isEmpty() ? dir : root + "/" + dir);
    try {
      synchronized (sftp) {
        for (Object o : (Vector<?>) sftp.ls(path)) {
          ChannelSftp.LsEntry e = (ChannelSftp.LsEntry) o;
          if (e.getAttrs().isReg()) {
            rc.add(new RemoteSftpSwFile(this, sftp, path, e.getFilename(), e.getAttrs()));
          }
        }
      }
    } catch (SftpException e) {
      log.error("Unable to list files in " + path, e);
    }
    return rc;
  }
}
