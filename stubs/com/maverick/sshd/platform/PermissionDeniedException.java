/*
 * Stand-in for the Maverick SSHD library (not served by any registry here): only what this
 * project calls, with the SSH protocol handed to Apache MINA SSHD. See the README.
 */
package com.maverick.sshd.platform;

import java.io.IOException;

/**
 * The file operation is not permitted; the SFTP client gets PERMISSION_DENIED.
 */
public class PermissionDeniedException extends IOException {
  private static final long serialVersionUID = 1L;

  public PermissionDeniedException(String msg) {
    super(msg);
  }
}
