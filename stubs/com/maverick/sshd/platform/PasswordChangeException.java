/*
 * Stand-in for the Maverick SSHD library (not served by any registry here): only what this
 * project calls, with the SSH protocol handed to Apache MINA SSHD. See the README.
 */
package com.maverick.sshd.platform;

/**
 * The user must change the password before logging on.
 */
public class PasswordChangeException extends Exception {
  private static final long serialVersionUID = 1L;
}
