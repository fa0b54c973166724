/*
 * Stand-in for the Maverick SSHD library (not served by any registry here): only what this
 * project calls, with the SSH protocol handed to Apache MINA SSHD. See the README.
 */
package com.maverick.sshd.platform;

import java.io.IOException;

/**
 * A file handle that the file system did not issue.
 */
public class InvalidHandleException extends IOException {
  private static final long serialVersionUID = 1L;

  public InvalidHandleException(String msg) {
    super(msg);
  }
}
