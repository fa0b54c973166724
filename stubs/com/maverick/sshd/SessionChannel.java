/*
 * Stand-in for the Maverick SSHD library (not served by any registry here): only what this
 * project calls, with the SSH protocol handed to Apache MINA SSHD. See the README.
 */
package com.maverick.sshd;

import java.io.IOException;

import org.apache.sshd.server.channel.ChannelSession;

/**
 * The session channel that a subsystem or command runs on.
 */
public class SessionChannel {
  private final ChannelSession channel;
  private final byte[] sessionId;
  private final Runnable onClose;

  /**
   * @param channel the SSH channel
   * @param sessionId the id of the channel's session
   * @param onClose what closing does: for a command, end it with its exit code; null closes the channel
   */
  public SessionChannel(ChannelSession channel, byte[] sessionId, Runnable onClose) {
    this.channel = channel;
    this.sessionId = sessionId;
    this.onClose = onClose;
  }

  public byte[] getSessionId() {
    return sessionId;
  }

  public void close() {
    if (null != onClose) {
      onClose.run();
    } else {
      channel.close(false);
    }
  }

  public int getLocalWindow() {
    return (int) channel.getLocalWindow().getSize();
  }

  public int getLocalPacket() {
    return (int) channel.getLocalWindow().getPacketSize();
  }

  public int getRemoteWindow() {
    return (int) channel.getRemoteWindow().getSize();
  }

  public int getRemotePacket() {
    return (int) channel.getRemoteWindow().getPacketSize();
  }
}
