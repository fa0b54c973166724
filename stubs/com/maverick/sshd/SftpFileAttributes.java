/*
 * Stand-in for the Maverick SSHD library (not served by any registry here): only what this
 * project calls, with the SSH protocol handed to Apache MINA SSHD. See the README.
 */
package com.maverick.sshd;

import com.maverick.crypto.io.UnsignedInteger32;
import com.maverick.crypto.io.UnsignedInteger64;

/**
 * The attributes of a file as SFTP carries them; each may be absent (null).
 */
public class SftpFileAttributes {
  UnsignedInteger64 size;
  UnsignedInteger32 permissions;
  UnsignedInteger32 accessedTime;
  UnsignedInteger32 modifiedTime;

  /** @return the size, 0 when the attributes carry none. */
  public UnsignedInteger64 getSize() {
    return (null == size) ? new UnsignedInteger64(0) : size;
  }

  public void setSize(UnsignedInteger64 size) {
    this.size = size;
  }

  /** @return the type and permission bits, or null. */
  public UnsignedInteger32 getPermissions() {
    return permissions;
  }

  public void setPermissions(UnsignedInteger32 permissions) {
    this.permissions = permissions;
  }

  /** @return the modification time in seconds, or null. */
  public UnsignedInteger32 getModifiedTime() {
    return modifiedTime;
  }

  public void setTimes(UnsignedInteger32 accessedTime, UnsignedInteger32 modifiedTime) {
    this.accessedTime = accessedTime;
    this.modifiedTime = modifiedTime;
  }
}
