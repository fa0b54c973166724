/*
 * Stand-in for the Maverick SSHD library (not served by any registry here): only what this
 * project calls, with the SSH protocol handed to Apache MINA SSHD. See the README.
 */
package com.maverick.sshd.platform;

import java.io.IOException;
import java.net.SocketAddress;

import org.apache.sshd.server.session.ServerSession;

import com.maverick.sshd.SshDaemon;

/**
 * Looks up the sessions of the running daemons by their ids.
 */
public final class AuthenticationProvider {
  private AuthenticationProvider() {
  }

  /** @return the name of the session's user. */
  public static String getUsername(byte[] sessionId) throws IOException {
    return session(sessionId).getUsername();
  }

  /** @return the address the session's client connected from. */
  public static SocketAddress getRemoteAddress(byte[] sessionId) throws IOException {
    return session(sessionId).getClientAddress();
  }

  private static ServerSession session(byte[] sessionId) throws IOException {
    ServerSession rc = SshDaemon.getSession(sessionId);
    if (null == rc) {
      throw new IOException("No such session");
    }
    return rc;
  }
}
