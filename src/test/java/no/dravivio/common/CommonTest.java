package no.dravivio.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import no.dravivio.common.ftsupport.LocalFTFile;
import no.dravivio.common.msg.EnvironmentException;
import no.dravivio.common.util.NetworkUtil;
import no.dravivio.ssh.common.SSHDFactory;
import no.dravivio.ssh.common.SSHDaemon;

/**
 * The rules the service's jobs rest on.
 */
public class CommonTest {
  @TempDir
  Path tmp;

  @Test
  void getFreePortSuggestsAnotherPortWhenTaken() throws Exception {
    try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      int port = taken.getLocalPort();
      int other = NetworkUtil.getFreePort("127.0.0.1", port);
      assertNotEquals(port, other);
      assertTrue(other > 0);
    }
  }

  @Test
  void envAbsentKeysAndFiles() {
    Env env = new Env(tmp.resolve("absent.xml").toString(), false);
    assertNull(env.getString("sshdExternalHost"));
    assertEquals("x", env.getString("sshdExternalHost", "x"));
    assertTrue(env.getBoolean("sshdEnabled", true));
    assertFalse(env.getBoolean("sshdExternal"));
    assertThrows(EnvironmentException.class, () -> new Env(tmp.resolve("absent.xml").toString(), true));
  }

  @Test
  void factoryReportsADaemonClassThatCannotBeLoaded() {
    Env env = new Env(tmp.resolve("absent.xml").toString(), false);
    env.set(SSHDaemon.ENV_SSHD_CLASS_NAME, "no.dravivio.ssh.common.NoSuchSSHD");
    assertThrows(NoClassDefFoundError.class, () -> SSHDFactory.createSSHDDaemon(env));
  }

  @Test
  void listingAMissingFolderFails() {
    assertThrows(FileNotFoundException.class, () -> LocalFTFile.list(tmp.toString(), "SW"));
  }
}
