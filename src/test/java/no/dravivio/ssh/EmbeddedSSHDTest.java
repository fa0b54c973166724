package no.dravivio.ssh;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import no.dravivio.common.Globals;
import no.dravivio.common.as.ApplicationRunner;
import no.dravivio.common.config.ConfigFileName;

/**
 * The embedded daemon's jobs, through SFTP as ApplicationRunner starts it, with JSch as the
 * network element.
 */
public class EmbeddedSSHDTest {
  @TempDir
  Path tmp;
  File sw;
  int port;
  SFTP sftp;
  final byte[] big = new byte[70000];
  final List<Session> sessions = new ArrayList<Session>();

  @BeforeEach
  void start() throws Exception {
    System.setProperty(Globals.PROP_USER_DATA_DIR, tmp.resolve("users").toString());
    sw = tmp.resolve("sw").toFile();
    new Random(7).nextBytes(big);
    zip(new File(sw, "NR/pkg.zip"), "a.txt", "alpha".getBytes(), "dir/", null, "dir/b.bin", big);
    port = SFTPTest.freePort();
    SFTPTest.userConfig(ConfigFileName.getConfigWritePath(SFTPTest.CONFIG), "sshdListenInterfaces", "127.0.0.1:" + port,
        "sshdEmbeddedSourceHostKey", tmp.resolve("hostkey"), "sshdEmbeddedSwRoot", sw);
    sftp = ApplicationRunner.start("default");
  }

  @AfterEach
  void stop() throws Exception {
    sessions.forEach(Session::disconnect);
    sftp.terminateImplementation();
    ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(ApplicationRunner.SFTP_OBJECT_NAME));
  }

  /** Writes a ZIP of names and contents; a null content makes a folder entry. */
  static void zip(File f, Object... namesAndContents) throws IOException {
    f.getParentFile().mkdirs();
    try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f))) {
      for (int i = 0; i < namesAndContents.length; i += 2) {
        zos.putNextEntry(new ZipEntry((String) namesAndContents[i]));
        if (null != namesAndContents[i + 1]) {
          zos.write((byte[]) namesAndContents[i + 1]);
        }
      }
    }
  }

  /** Logs in as the registration says, checking the server against its host key. */
  Session login(Map<String, ?> reg) throws JSchException {
    JSch jsch = new JSch();
    jsch.addIdentity("element", (byte[]) reg.get("private-key"), null, null);
    jsch.setKnownHosts(new ByteArrayInputStream(("[127.0.0.1]:" + port + " " + new String((byte[]) reg.get("host-key"))).getBytes()));
    Session s = jsch.getSession((String) reg.get("user-name"), "127.0.0.1", port);
    s.setConfig("StrictHostKeyChecking", "yes");
    s.setConfig("PreferredAuthentications", "publickey");
    sessions.add(s);
    s.connect(10000);
    return s;
  }

  ChannelSftp sftp(Session s) throws JSchException {
    ChannelSftp c = (ChannelSftp) s.openChannel("sftp");
    c.connect(10000);
    return c;
  }

  static List<String> names(ChannelSftp c, String dir) throws SftpException {
    List<String> rc = new ArrayList<String>();
    for (Object o : (Vector<?>) c.ls(dir)) {
      rc.add(((ChannelSftp.LsEntry) o).getFilename());
    }
    return rc;
  }

  static byte[] get(ChannelSftp c, String path) throws Exception {
    try (InputStream is = c.get(path)) {
      return is.readAllBytes();
    }
  }

  @Test
  void downloadsTheEntriesOfAZipAndAPlainFile() throws Exception {
    Files.createDirectories(sw.toPath().resolve("CFG"));
    Files.writeString(sw.toPath().resolve("CFG/conf.txt"), "conf");
    Map<String, ?> reg = sftp.registerDownload("127.0.0.5", "SW", "pkg.zip");
    ChannelSftp c = sftp(login(reg));
    assertTrue(names(c, "/home/127.0.0.5").containsAll(List.of("a.txt", "dir/", "dir/b.bin")));
    assertArrayEquals(big, get(c, "/home/127.0.0.5/dir/b.bin"));
    assertArrayEquals("alpha".getBytes(), get(c, "a.txt"));

    ChannelSftp plain = sftp(login(sftp.registerDownload("127.0.0.6", "CFG", "conf.txt")));
    assertEquals("conf", new String(get(plain, "conf.txt")));

    sftp.unRegisterDownload("127.0.0.5");
    assertThrows(JSchException.class, () -> login(reg));
    assertFalse(new File(tmp.toFile(), "users/127.0.0.5").exists());
  }

  @Test
  void unregisteredIdsAndPasswordsAreRefused() throws Exception {
    Map<String, ?> reg = sftp.registerDownload("127.0.0.7", "SW", "pkg.zip");
    for (String id : List.of("127.0.0.8", "127.0.0.7")) {
      Session s = new JSch().getSession(id, "127.0.0.1", port);
      s.setPassword("anything");
      s.setConfig("StrictHostKeyChecking", "no");
      sessions.add(s);
      assertThrows(JSchException.class, () -> s.connect(10000), id);
    }
    JSch jsch = new JSch();
    jsch.addIdentity("element", (byte[]) reg.get("private-key"), null, null);
    Session k = jsch.getSession("127.0.0.8", "127.0.0.1", port);
    k.setConfig("StrictHostKeyChecking", "no");
    sessions.add(k);
    assertThrows(JSchException.class, () -> k.connect(10000));
  }

  @Test
  void uploadsAreMovedByEntryTypeAndZipEntriesAreReadOnly() throws Exception {
    ChannelSftp up = sftp(login(sftp.registerUpload("127.0.0.9", "SW")));
    up.put(new ByteArrayInputStream(big), "/home/127.0.0.9/up.bin");
    assertArrayEquals(big, Files.readAllBytes(sw.toPath().resolve("NR/up.bin")));
    ChannelSftp other = sftp(login(sftp.registerUpload("127.0.0.10", "CFG")));
    other.put(new ByteArrayInputStream("cfg".getBytes()), "/home/127.0.0.10/up.cfg");
    assertEquals("cfg", Files.readString(sw.toPath().resolve("up.cfg")));

    ChannelSftp down = sftp(login(sftp.registerDownload("127.0.0.11", "SW", "pkg.zip")));
    assertEquals(ChannelSftp.SSH_FX_PERMISSION_DENIED, assertThrows(SftpException.class, () -> down.rm("/home/127.0.0.11/a.txt")).id);
    assertEquals(ChannelSftp.SSH_FX_PERMISSION_DENIED,
        assertThrows(SftpException.class, () -> down.rename("/home/127.0.0.11/a.txt", "/home/127.0.0.11/z.txt")).id);
    assertThrows(SftpException.class, () -> down.put(new ByteArrayInputStream("x".getBytes()), "/home/127.0.0.11/a.txt"));
    sftp.unRegisterDownload("127.0.0.11");
    assertEquals(ChannelSftp.SSH_FX_PERMISSION_DENIED,
        assertThrows(SftpException.class, () -> down.put(new ByteArrayInputStream("x".getBytes()), "/home/127.0.0.11/x.bin")).id);
  }

  /** Runs a command over exec; returns stdout, stderr and the exit status. */
  static Object[] exec(Session s, String command) throws Exception {
    ChannelExec c = (ChannelExec) s.openChannel("exec");
    c.setCommand(command);
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    c.setErrStream(err);
    InputStream in = c.getInputStream();
    c.connect(10000);
    byte[] out = in.readAllBytes();
    while (!c.isClosed()) {
      Thread.sleep(20);
    }
    return new Object[] {out, err.toString(), c.getExitStatus()};
  }

  /** @return where a link in /proc/self/fd points, or null */
  static File real(Path fd) {
    try {
      return Files.readSymbolicLink(fd).toFile();
    } catch (IOException e) {
      return null;
    }
  }

  @Test
  void unzipStreamsOneEntry() throws Exception {
    Session s = login(sftp.registerDownload("127.0.0.12", "SW", "pkg.zip"));
    Object[] ok = exec(s, "unzip -p NR/pkg.zip dir/b.bin");
    assertArrayEquals(big, (byte[]) ok[0]);
    assertEquals(0, ok[2]);
    try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
      assertFalse(fds.map(EmbeddedSSHDTest::real).anyMatch(new File(sw, "NR/pkg.zip")::equals), "the ZIP is still open");
    }
    String[][] failures = {{"unzip -p NR/pkg.zip none.txt", "No such entry in ZIP file!"},
        {"unzip -p NR/none.zip a.txt", "No such file: "}, {"unzip -p ../../pkg.zip a.txt", "File outside software root: "},
        {"unzip -p NR/pkg.zip", "No zip entry specified!"}};
    for (String[] f : failures) {
      Object[] r = exec(s, f[0]);
      assertTrue(((String) r[1]).startsWith(f[1]), f[0] + " gave " + r[1]);
      assertNotEquals(0, r[2], f[0]);
    }
  }

  @Test
  void addressesAndPackagesOfTheEmbeddedServer() throws Exception {
    assertTrue(sftp.getIsEmbeddedImplementation());
    assertTrue(sftp.serverIP().endsWith(":" + port));
    assertEquals("127.0.0.1:" + port, sftp.accessibleServerIP("127.0.0.1:8161"));
    Files.createDirectories(sw.toPath().resolve("SW"));
    SFTPTest.writePackage(new File(sw, "SW/p1.zip"), "P1", "E1", 1000000000000L, "one");
    SFTPTest.writePackage(new File(sw, "SW/p2.zip"), "P2", "E1", 1000000000000L, "two");
    String dir = sftp.retrieveFilesForEquipment("SW", "P2", "E1");
    assertEquals("two", Files.readString(Path.of(dir, "bin", "app.img")));
    no.dravivio.common.FileUtil.deleteRecursive(new File(dir));
  }

  @Test
  void aChangedZipRegisteredAgainShowsOnlyItsNewEntries() throws Exception {
    sftp.registerDownload("127.0.0.13", "SW", "pkg.zip");
    zip(new File(sw, "NR/pkg.zip"), "a.txt", "beta".getBytes(), "c.txt", "gamma".getBytes());
    ChannelSftp c = sftp(login(sftp.registerDownload("127.0.0.13", "SW", "pkg.zip")));
    List<String> names = names(c, "/home/127.0.0.13");
    assertTrue(names.containsAll(List.of("a.txt", "c.txt")), names.toString());
    assertFalse(names.contains("dir/b.bin"), names.toString());
    assertEquals("beta", new String(get(c, "a.txt")));
  }

  @Test
  void unregisteringDropsTheZipEntriesOfThatIdOnly() throws Exception {
    ChannelSftp kept = sftp(login(sftp.registerDownload("127.0.0.14", "SW", "pkg.zip")));
    sftp.registerDownload("127.0.0.1", "SW", "pkg.zip");
    sftp.unRegisterDownload("127.0.0.1");
    zip(new File(sw, "NR/other.zip"), "x.txt", "x".getBytes());
    ChannelSftp c = sftp(login(sftp.registerDownload("127.0.0.1", "SW", "other.zip")));
    List<String> names = names(c, "/home/127.0.0.1");
    assertTrue(names.contains("x.txt") && !names.contains("a.txt") && !names.contains("dir/b.bin"), names.toString());
    assertThrows(SftpException.class, () -> get(c, "a.txt"));
    assertEquals("alpha", new String(get(kept, "a.txt")));
  }
}
