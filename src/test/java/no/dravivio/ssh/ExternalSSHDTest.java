package no.dravivio.ssh;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.management.ObjectName;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import no.dravivio.common.Env;
import no.dravivio.common.FileUtil;
import no.dravivio.common.Globals;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.config.ConfigFileName;
import no.dravivio.common.ftsupport.SWFile;
import no.dravivio.ssh.common.ExternalSSHD;
import no.dravivio.ssh.common.RemoteSftpSwFile;

/**
 * The external daemon's jobs, through SFTP as ApplicationRunner starts it, against an SSH server
 * on loopback whose exec runs commands through sh, with an unzip first in its PATH that lists
 * dates in the upstream MM-DD-YYYY form.
 */
public class ExternalSSHDTest {
  @TempDir
  Path tmp;
  SshServer host;
  Path hostKey;
  Path userKey;
  SFTP sftp;

  @BeforeEach
  void startHost() throws Exception {
    System.setProperty(Globals.PROP_USER_DATA_DIR, tmp.resolve("users").toString());
    Path bin = Files.createDirectories(tmp.resolve("bin"));
    Path unzip = Files.writeString(bin.resolve("unzip"), "#!/bin/sh\n/usr/bin/unzip \"$@\" | "
        + "sed -E 's/([0-9]{4})-([0-9]{2})-([0-9]{2}) /\\2-\\3-\\1 /'\n");
    unzip.toFile().setExecutable(true);
    SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(tmp.resolve("hostkey"));
    keys.setAlgorithm("RSA");
    hostKey = Files.writeString(tmp.resolve("hostkey.pub"), PublicKeyEntry.toString(keys.loadKeys(null).get(0).getPublic()) + " root@host\n");
    host = SshServer.setUpDefaultServer();
    host.setHost("127.0.0.1");
    host.setKeyPairProvider(keys);
    host.setPasswordAuthenticator((user, password, session) -> "ext".equals(user) && "secret".equals(password));
    host.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
    host.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "sh", "-c",
        "PATH=" + bin + ":$PATH; " + command).createShell(channel));
    host.start();
    userKey = tmp.resolve("id_rsa");
    ByteArrayOutputStream priv = new ByteArrayOutputStream();
    KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048).writePrivateKey(priv);
    Files.write(userKey, priv.toByteArray());
  }

  @AfterEach
  void stopHost() throws Exception {
    if (null != sftp) {
      sftp.terminateImplementation();
    }
    ObjectName on = new ObjectName(ApplicationRunner.SFTP_OBJECT_NAME);
    if (ManagementFactory.getPlatformMBeanServer().isRegistered(on)) {
      ManagementFactory.getPlatformMBeanServer().unregisterMBean(on);
    }
    host.stop(true);
  }

  SFTP start(String password, Path knownHostKey) throws Exception {
    SFTPTest.userConfig(ConfigFileName.getConfigWritePath(SFTPTest.CONFIG), "sshdExternal", true,
        "sshdExternalHost", "localhost:" + host.getPort(), "sshdExternalUser", "ext", "sshdExternalPassword", password,
        "sshdHostKeyPath", knownHostKey, "sshdUserPrivateKeyPath", userKey, "sshdExternalSwRoot", tmp.resolve("ext"));
    sftp = ApplicationRunner.start("default");
    return sftp;
  }

  @Test
  void connectsAndDisconnects() throws Exception {
    start("secret", hostKey);
    assertTrue(sftp.isImplementationRunning());
    assertFalse(sftp.getIsEmbeddedImplementation());
    sftp.terminateImplementation();
    assertFalse(sftp.isImplementationRunning());
  }

  @Test
  void aWrongPasswordOrHostKeyFailsTheStart() throws Exception {
    start("wrong", hostKey);
    assertFalse(sftp.isImplementationRunning());
    ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(ApplicationRunner.SFTP_OBJECT_NAME));
    ByteArrayOutputStream other = new ByteArrayOutputStream();
    KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048).writePublicKey(other, "other");
    Path otherKey = Files.write(tmp.resolve("other.pub"), other.toByteArray());
    start("secret", otherKey);
    assertFalse(sftp.isImplementationRunning());
  }

  @Test
  void handsOutTheServersCredentialsAndAddress() throws Exception {
    start("secret", hostKey);
    for (Map<String, ?> m : List.of(sftp.registerDownload("127.0.0.30", "SW", "pkg.zip"), sftp.registerUpload("127.0.0.30", "SW"))) {
      assertEquals("ext", m.get("user-name"));
      assertEquals(Files.readString(hostKey).replace(" root@host", ""), new String((byte[]) m.get("host-key")));
      assertArrayEquals(Files.readAllBytes(userKey), (byte[]) m.get("private-key"));
    }
    assertEquals("localhost:" + host.getPort(), sftp.serverIP());
  }

  @Test
  void retrievesTheNewestMatchingPackageFromTheServer() throws Exception {
    File sw = Files.createDirectories(tmp.resolve("ext/SW")).toFile();
    SFTPTest.writePackage(new File(sw, "old.zip"), "P1", "E1", 1000000000000L, "old");
    SFTPTest.writePackage(new File(sw, "new.zip"), "P1", "E1", 1500000000000L, "new");
    SFTPTest.writePackage(new File(sw, "other.zip"), "P2", "E1", 1700000000000L, "other");
    start("secret", hostKey);
    List<String> temporary = List.of(new File(System.getProperty("java.io.tmpdir")).list());
    String dir = sftp.retrieveFilesForEquipment("SW", "P1", "E1");
    try {
      assertEquals("new", Files.readString(Path.of(dir, "bin", "app.img")));
    } finally {
      FileUtil.deleteRecursive(new File(dir));
    }
    for (String name : new File(System.getProperty("java.io.tmpdir")).list()) {
      assertTrue(temporary.contains(name) || !name.endsWith(".ztmp"), name);
    }
    assertNull(sftp.retrieveFilesForEquipment("SW", "P9", "E1"));
  }

  @Test
  void unreadablePackageTimesAndAMissingExecChannelFail() throws Exception {
    File sw = Files.createDirectories(tmp.resolve("ext/SW")).toFile();
    SFTPTest.writePackage(new File(sw, "a package.xml.zip"), "P1", "E1", 1000000000000L, "x");
    start("secret", hostKey);
    ExternalSSHD ext = new ExternalSSHD(new Env(ConfigFileName.getConfigWritePath(SFTPTest.CONFIG), true));
    ext.start();
    try {
      SWFile f = ext.getFileSummary("SW").get(0);
      assertTrue(assertThrows(IOException.class, f::getPackageXmlTime).getMessage().startsWith("Date format error"));
    } finally {
      ext.terminate();
    }
    RemoteSftpSwFile stopped = new RemoteSftpSwFile(ext, null, sw.getPath(), "a package.xml.zip", null);
    assertEquals("Unable to establish exec channel.", assertThrows(IOException.class, stopped::getPackageXmlTime).getMessage());
  }
}
