/*
 * Stand-in for the Maverick SSHD library (not served by any registry here): only what this
 * project calls, with the SSH protocol handed to Apache MINA SSHD. See the README.
 */
package com.maverick.crypto.io;

/**
 * An unsigned 32-bit integer of the SSH wire format.
 */
public class UnsignedInteger32 {
  private final long value;

  public UnsignedInteger32(long value) {
    this.value = value;
  }

  public long longValue() {
    return value;
  }
}
