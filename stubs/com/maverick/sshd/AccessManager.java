/*
 * Stand-in for the Maverick SSHD library (not served by any registry here): only what this
 * project calls, with the SSH protocol handed to Apache MINA SSHD. See the README.
 */
package com.maverick.sshd;

import java.net.SocketAddress;

/**
 * Decides what a connection and its user may do.
 */
public interface AccessManager {
  boolean canConnect(String user);

  boolean canConnect(SocketAddress address);

  boolean canOpenChannel(byte[] sessionId, String user, Channel channel);

  boolean canStartShell(byte[] sessionId, String user);

  boolean canExecuteCommand(byte[] sessionId, String user, String command);

  boolean canStartSubsystem(byte[] sessionId, String user, String subsystem);

  boolean canForward(byte[] sessionId, String user, ForwardingChannel channel, boolean local);

  boolean canListen(byte[] sessionId, String user, String address, int port);
}
