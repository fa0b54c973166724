/*
 * Stand-in for the Maverick SSHD library (not served by any registry here): only what this
 * project calls, with the SSH protocol handed to Apache MINA SSHD. See the README.
 */
package com.maverick.sshd.platform;

import java.io.IOException;
import java.net.SocketAddress;

/**
 * Logs users on and tells where their homes are in the native file system.
 */
public interface NativeAuthenticationProvider {
  /** Log on with a password. */
  boolean logonUser(byte[] sessionId, String user, String password, SocketAddress remote) throws PasswordChangeException;

  /** Log on a user whose public key was accepted. */
  boolean logonUser(byte[] sessionId, String user, SocketAddress remote);

  void logoffUser(byte[] sessionId, String user, SocketAddress remote);

  /** @return the native folder of the user's home. */
  String getHomeDirectory(byte[] sessionId, String user);

  boolean changePassword(byte[] sessionId, String user, String oldPassword, String newPassword);

  String getUserGroup(byte[] sessionId, String user) throws IOException;
}
