/*
 * Checks that TMNAccessManager and TMNAuthenticationProvider admit registered ids and "system" but
 * not other ids, and that a registered id logs on through the overload without a password but not
 * with one.
 */
package no.dravivio.ssh.common;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Access and log-on decisions of the embedded daemon.
 */
public class TMNAccessTest {
  final TMNAccessManager access = new TMNAccessManager();
  final TMNAuthenticationProvider auth = new TMNAuthenticationProvider();
  final InetSocketAddress remote = new InetSocketAddress("127.0.0.1", 40000);

  /**
   * Registration is static and outlives each instance, so this keeps an id registered by a test
   * whose assertion failed early from reaching other tests.
   */
  @AfterEach
  void deregister() {
    TMNAccessManager.deregister("127.0.0.20");
  }

  @Test
  void onlyRegisteredIdsAndSystemGetIn() throws Exception {
    TMNAccessManager.registerId("127.0.0.20");
    assertTrue(access.canConnect("127.0.0.20"));
    assertTrue(access.canConnect("system"));
    assertFalse(access.canConnect("127.0.0.21"));
    assertTrue(access.canStartSubsystem(null, "127.0.0.20", "sftp"));
    assertFalse(access.canExecuteCommand(null, "127.0.0.21", "unzip -p a.zip b"));
    // A registered id still may not forward or listen.
    assertFalse(access.canForward(null, "127.0.0.20", null, true));
    assertFalse(access.canListen(null, "127.0.0.20", "127.0.0.1", 2000));

    assertFalse(auth.logonUser(null, "127.0.0.20", "any password", remote));
    // The overload without a password is the accepted-key log-on.
    assertTrue(auth.logonUser(null, "127.0.0.20", remote));
    assertFalse(auth.logonUser(null, "127.0.0.21", "any password", remote));
    TMNAccessManager.deregister("127.0.0.20");
    assertFalse(auth.logonUser(null, "127.0.0.20", remote));
  }
}
