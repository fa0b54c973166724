package no.dravivio.ssh;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.dravivio.common.Env;
import no.dravivio.common.FileUtil;
import no.dravivio.common.Globals;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.config.ConfigFileName;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.mgt.MBeanInfo;
import no.dravivio.ssh.common.ExternalFileAccessSSHD;

/**
 * The service's jobs, through SFTP as ApplicationRunner starts and registers it.
 */
public class SFTPTest {
  static final String CONFIG = "FileTransfer.xml";
  static final String FILE_ACCESS = "no.dravivio.ssh.common.ExternalFileAccessSSHD";

  @TempDir
  Path tmp;
  SFTP sftp;
  final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

  @BeforeEach
  void folders() {
    System.setProperty(Globals.PROP_USER_DATA_DIR, tmp.resolve("users").toString());
    System.setProperty(Globals.PROP_PRODUCT_STORAGE_DIR, tmp.resolve("storage").toString());
  }

  @AfterEach
  void stop() throws Exception {
    if (null != sftp) {
      sftp.terminateImplementation();
    }
    ObjectName on = new ObjectName(ApplicationRunner.SFTP_OBJECT_NAME);
    if (mbs.isRegistered(on)) {
      mbs.unregisterMBean(on);
    }
    System.clearProperty("SFTP.serverControlledConfiguration");
    System.clearProperty("DesktopService.SystemType");
  }

  /** Writes the user's configuration: the shipped default with the given keys and values. */
  static Env userConfig(String path, Object... keysAndValues) {
    Env env = new Env(ConfigFileName.getDefaultConfig(CONFIG), true);
    for (int i = 0; i < keysAndValues.length; i += 2) {
      env.set((String) keysAndValues[i], keysAndValues[i + 1]);
    }
    env.save(path);
    return env;
  }

  static int freePort() throws IOException {
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return s.getLocalPort();
    }
  }

  @Test
  void configurationIsStoredAtOnceAndReadBack() throws Exception {
    String userFile = ConfigFileName.getConfigWritePath(CONFIG);
    String notLocal = "192.0.2.1:" + freePort();
    userConfig(userFile, "sshdClassName", FILE_ACCESS, "sshdListenInterfaces", notLocal);
    sftp = ApplicationRunner.start("default");
    ObjectName on = new ObjectName(ApplicationRunner.SFTP_OBJECT_NAME);
    assertEquals("0.0.0.0", ((AxxStringEnum) mbs.getAttribute(on, "ListenInterfaces")).value());
    assertEquals(notLocal, new Env(userFile, true).getString("sshdListenInterfaces"));

    mbs.setAttribute(on, new Attribute("ExternalHost", "sshhost"));
    assertEquals("sshhost:22", new Env(userFile, true).getString("sshdExternalHost"));
    mbs.setAttribute(on, new Attribute("ExternalPort", 2222));
    mbs.setAttribute(on, new Attribute("ExternalHost", "otherhost"));
    mbs.setAttribute(on, new Attribute("ExternalUser", "someone"));
    mbs.setAttribute(on, new Attribute("ExternalPassword", "secret"));
    mbs.setAttribute(on, new Attribute("ExternalSoftwareRoot", "packages"));
    mbs.setAttribute(on, new Attribute("KeyLocation", "/keys"));
    mbs.setAttribute(on, new Attribute("EmbeddedSourceHostkey", "/keys/host"));
    mbs.setAttribute(on, new Attribute("External", Boolean.TRUE));
    mbs.setAttribute(on, new Attribute("ListenInterfacePort", 2022));
    String address = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName())[0].getHostAddress();
    AxxStringEnum ifs = new AxxStringEnum();
    ifs.setValue(address);
    mbs.setAttribute(on, new Attribute("ListenInterfaces", ifs));
    assertEquals(address + ":2022", new Env(userFile, true).getString("sshdListenInterfaces"));

    SFTP again = new SFTP(new MBeanInfo(ApplicationRunner.SFTP_OBJECT_NAME, SFTPMBean.class));
    assertEquals("otherhost", again.getExternalHost());
    assertEquals(2222, again.getExternalPort());
    assertEquals("someone", again.getExternalUser());
    assertEquals("secret", again.getExternalPassword());
    assertEquals("packages", again.getExternalSoftwareRoot());
    assertEquals("/keys", again.getKeyLocation());
    assertEquals("/keys/host", again.getEmbeddedSourceHostkey());
    assertTrue(again.getExternal());
    assertEquals(address, again.getListenInterfaces().value());
    assertEquals(2022, again.getListenInterfacePort());
  }

  @Test
  void serverControlledConfigurationUsesTheProfilesFile() throws Exception {
    System.setProperty("SFTP.serverControlledConfiguration", "true");
    String profileFile = "../res/config/lab." + CONFIG;
    userConfig(profileFile, "sshdClassName", FILE_ACCESS, "sshdListenInterfaces", "0.0.0.0:" + freePort());
    try {
      sftp = ApplicationRunner.start("lab");
      sftp.setExternalUser("labuser");
      assertEquals("labuser", new Env(profileFile, true).getString("sshdExternalUser"));
      assertFalse(new File(ConfigFileName.getConfigWritePath(CONFIG)).exists());
    } finally {
      new File(profileFile).delete();
    }
  }

  @Test
  void lctReplacesAnInvalidUserFileWithTheDefault() throws Exception {
    String userFile = ConfigFileName.getConfigWritePath(CONFIG);
    Env partial = new Env(userFile, false);
    partial.set("sshdExternalUser", "partial");
    partial.save(userFile);
    System.setProperty("DesktopService.SystemType", "LCT");

    SFTP lct = new SFTP(new MBeanInfo(ApplicationRunner.SFTP_OBJECT_NAME, SFTPMBean.class));
    assertEquals("sftp", lct.getExternalUser());
    assertEquals("localhost:22", new Env(userFile, true).getString("sshdExternalHost"));
  }

  @Test
  void lifecycleOfTheConfiguredDaemon() throws Exception {
    userConfig(ConfigFileName.getConfigWritePath(CONFIG), "sshdClassName", FILE_ACCESS,
        "sshdListenInterfaces", "0.0.0.0:" + freePort());
    sftp = ApplicationRunner.start("default");
    assertTrue(sftp.isImplementationRunning());
    assertTrue(sftp.getImplementationInfo().endsWith(": started"), sftp.getImplementationInfo());
    assertFalse(sftp.getIsEmbeddedImplementation());
    sftp.terminateImplementation();
    assertFalse(sftp.isImplementationRunning());
    assertTrue(sftp.getImplementationInfo().endsWith("N/A"));
    sftp.startImplementation();
    assertTrue(sftp.isImplementationRunning());
  }

  @Test
  void embeddedDaemonOnATakenPortIsNotStarted() throws Exception {
    List<String> panel = new ArrayList<String>();
    Handler h = new Handler() {
      public void publish(LogRecord r) { panel.add(r.getMessage()); }
      public void flush() { }
      public void close() { }
    };
    java.util.logging.Logger.getLogger("common.ssh").addHandler(h);
    try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("0.0.0.0"))) {
      userConfig(ConfigFileName.getConfigWritePath(CONFIG), "sshdListenInterfaces", "0.0.0.0:" + taken.getLocalPort());
      sftp = ApplicationRunner.start("default");
      assertFalse(sftp.isImplementationRunning());
      assertTrue(sftp.getIsEmbeddedImplementation());
      assertTrue(panel.contains("Port " + taken.getLocalPort() + " already in use."), panel.toString());
      assertTrue(panel.stream().anyMatch(m -> m.startsWith("A possible candidate port is ")), panel.toString());
      assertThrows(UnsupportedOperationException.class, () -> sftp.registerDownload("127.0.0.1", "SW", "pkg.zip"));
    } finally {
      java.util.logging.Logger.getLogger("common.ssh").removeHandler(h);
    }
  }

  @Test
  void fileAccessDaemonHandsOutItsCredentialsAndAddress() throws Exception {
    Path hostKey = Files.writeString(tmp.resolve("host.pub"), "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIHostKey root@host\n\n");
    Path userKey = Files.writeString(tmp.resolve("id"), "-----BEGIN OPENSSH PRIVATE KEY-----\nkey\n-----END OPENSSH PRIVATE KEY-----\n");
    int port = freePort();
    userConfig(ConfigFileName.getConfigWritePath(CONFIG), "sshdClassName", FILE_ACCESS, "sshdExternal", true,
        "sshdListenInterfaces", "0.0.0.0:" + port + ",127.0.0.1:" + freePort(),
        "sshdHostKeyPath", hostKey, "sshdUserPrivateKeyPath", userKey, "sshdExternalUser", "element");
    sftp = ApplicationRunner.start("default");

    for (Map<String, ?> m : List.of(sftp.registerDownload("127.0.0.1", "SW", "pkg.zip"), sftp.registerUpload("127.0.0.1", "SW"))) {
      assertEquals("element", m.get("user-name"));
      assertEquals("ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIHostKey\n", new String((byte[]) m.get("host-key")));
      assertArrayEquals(Files.readAllBytes(userKey), (byte[]) m.get("private-key"));
    }
    assertEquals("0.0.0.0:" + port, sftp.serverIP());
    assertEquals("127.0.0.1:" + port, sftp.accessibleServerIP("127.0.0.1:8161"));

    ExternalFileAccessSSHD keyFolder = new ExternalFileAccessSSHD(
        userConfig(ConfigFileName.getConfigWritePath(CONFIG), "sshdHostKeyPath", hostKey, "sshdUserPrivateKeyPath", tmp));
    keyFolder.start();
    assertThrows(EnvironmentException.class, () -> keyFolder.registerDownload("127.0.0.1", "NR/pkg.zip"));
  }

  /** Writes a package ZIP whose package.xml, dated time, names partNumber and eqType. */
  static void writePackage(File zip, String partNumber, String eqType, long time, String content) throws IOException {
    try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
      ZipEntry xml = new ZipEntry("package.xml");
      xml.setTime(time);
      zos.putNextEntry(xml);
      zos.write(("<package partNumber=\"" + partNumber + "\" eqType=\"" + eqType + "\"/>").getBytes());
      zos.putNextEntry(new ZipEntry("bin/app.img"));
      zos.write(content.getBytes());
      zos.closeEntry();
    }
  }

  @Test
  void retrievesTheNewestMatchingPackage() throws Exception {
    String user = "sftptest" + System.nanoTime();
    File home = new File("/home/" + user);
    File sw = new File(home, "sw/SW");
    try {
      assertTrue(sw.mkdirs());
      writePackage(new File(sw, "other.zip"), "P2", "E1", 3000000000000L, "other");
      writePackage(new File(sw, "old.zip"), "P1", "E1", 1000000000000L, "old");
      writePackage(new File(sw, "new.zip"), "P1", "E1", 2000000000000L, "new");
      Files.writeString(new File(sw, "notes.txt").toPath(), "not a package");
      userConfig(ConfigFileName.getConfigWritePath(CONFIG), "sshdClassName", FILE_ACCESS,
          "sshdListenInterfaces", "0.0.0.0:" + freePort(), "sshdExternalUser", user, "sshdExternalSwRoot", "sw");
      sftp = ApplicationRunner.start("default");

      String dir = sftp.retrieveFilesForEquipment("SW", "P1", "E1");
      assertNotNull(dir);
      try {
        assertEquals("new", Files.readString(Path.of(dir, "bin", "app.img")));
      } finally {
        FileUtil.deleteRecursive(new File(dir));
      }
      assertNull(sftp.retrieveFilesForEquipment("SW", "P3", "E1"));
    } finally {
      FileUtil.deleteRecursive(home);
    }
  }
}
