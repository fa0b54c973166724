package no.dravivio.ssh.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.maverick.sshd.ConfigurationContext;
import com.maverick.sshd.SshDaemon;

import no.dravivio.common.Env;
import no.dravivio.common.Globals;
import no.dravivio.common.Logger;
import no.dravivio.common.ftsupport.FTFileList;
import no.dravivio.common.ftsupport.LocalFTFile;
import no.dravivio.common.msg.EnvironmentException;

/**
 * The SSH/SFTP server inside this JVM. Network elements log in as an ID registered for them, with
 * a key pair made for that registration; a ZIP offered for download shows its entries in their
 * home, uploads are moved into the software root, and "unzip" streams one ZIP entry.
 */
public class EmbeddedSSHD implements SSHDaemon {
  public static Logger log = Logger.getLogger("ssh.EmbeddedSSHD");
  private static String softwareRoot;
  private final Env config;
  private final String interfaces;
  private SshDaemon daemon;

  public EmbeddedSSHD(Env cfg) {
    config = cfg;
    interfaces = cfg.getString(ENV_LISTEN_INTERFACES, "0.0.0.0:13179");
    String root = cfg.getString(ENV_EMBEDDED_SWROOT, "");
    softwareRoot = root.isEmpty() ? Globals.getProductStorageDir().getAbsolutePath() : root;
  }

  /** @return the folder of the software packages that downloads and unzip read and uploads go to */
  public static String getSoftwareRoot() {
    return softwareRoot;
  }

  public synchronized boolean isRunning() {
    return null != daemon && daemon.isRunning();
  }

  public synchronized void start() throws IOException {
    if (isRunning()) {
      return;
    }
    ConfigurationContext ctx = new ConfigurationContext();
    for (String iface : interfaces.split(",")) {
      String[] split = iface.trim().split(":");
      ctx.addListeningInterface(split[0], Integer.parseInt(split[1]));
    }
    ctx.setHostKeyFile(new File(config.getString(ENV_SOURCE_HOSTKEY)));
    ctx.setAccessManager(new TMNAccessManager());
    ctx.setAuthenticationProvider(new TMNAuthenticationProvider());
    ctx.setFileSystemProvider(ZipOverlaidVfs.class);
    ctx.addCommand("unzip", UnzipCommand.class);
    SshDaemon d = new SshDaemon(ctx);
    d.start();
    daemon = d;
    log.info("Embedded SSH daemon listening on " + interfaces);
  }

  public synchronized void terminate() {
    if (null != daemon) {
      daemon.stop();
      daemon = null;
      TMNAccessManager.cleanUp();
      log.info("Embedded SSH daemon shut down.");
    }
  }

  /**
   * Let id log in and download content: a ZIP's entries appear in its home, any other file is
   * put there under its name.
   *
   * @param id the ID of the network element
   * @param content the path of the file below the software root
   * @return user-name, private-key and host-key
   */
  public Map<String, Object> registerDownload(String id, String content) {
    Map<String, Object> rc = register(id);
    File f = new File(getSoftwareRoot(), content);
    try {
      if (f.getName().toLowerCase().endsWith(".zip")) {
        ZipOverlaidVfs.addOverlaidZip(id, f.getPath());
      } else {
        Files.copy(f.toPath(), new File(TMNAuthenticationProvider.getHome(id), f.getName()).toPath(),
            StandardCopyOption.REPLACE_EXISTING);
      }
    } catch (IOException e) {
      throw new EnvironmentException("Cannot offer " + f + " to " + id, e);
    }
    log.info("Registered download of " + content + " for " + id);
    return rc;
  }

  public void unRegisterDownload(String id) {
    TMNAccessManager.deregister(id);
    ZipOverlaidVfs.cleanUpHome(id);
  }

  public Map<String, Object> registerUpload(String id, String entryType) {
    Map<String, Object> rc = register(id);
    ZipOverlaidVfs.setUploadType(id, entryType);
    log.info("Registered upload of entryType '" + entryType + "' from " + id);
    return rc;
  }

  public void unRegisterUpload(String id) {
    TMNAccessManager.deregister(id);
    ZipOverlaidVfs.cleanUpHome(id);
  }

  /** Register id with a new key pair whose public key its home authorizes. */
  private Map<String, Object> register(String id) {
    try {
      KeyPair keys = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
      ByteArrayOutputStream pub = new ByteArrayOutputStream();
      ByteArrayOutputStream priv = new ByteArrayOutputStream();
      keys.writePublicKey(pub, id);
      keys.writePrivateKey(priv);
      ZipOverlaidVfs.setupHome(id, pub.toByteArray());
      TMNAccessManager.registerId(id);
      Map<String, Object> rc = new HashMap<String, Object>();
      rc.put(USER_NAME, id);
      rc.put(PRIVATE_KEY, priv.toByteArray());
      rc.put(HOST_KEY, (daemon.getHostKey() + "\n").getBytes());
      return rc;
    } catch (JSchException | IOException e) {
      throw new EnvironmentException("Cannot register " + id, e);
    }
  }

  /** @return address and port of the primary listening interface */
  public String getServerIP() {
    return interfaces.split(",")[0].trim();
  }

  /**
   * @param managementInterface the address (and port) through which the server is reached
   * @return the primary interface, its address taken from managementInterface when it listens on 0.0.0.0
   */
  public String getServerIP(String managementInterface) {
    String rc = getServerIP();
    if (rc.startsWith("0.0.0.0")) {
      rc = managementInterface.split(":")[0] + rc.substring("0.0.0.0".length());
    }
    return rc;
  }

  public FTFileList getFileSummary(String dir) {
    try {
      return LocalFTFile.list(getSoftwareRoot(), dir);
    } catch (FileNotFoundException e) {
      log.error("Unable to list files: Not found.", e);
      return new FTFileList(dir);
    }
  }
}
