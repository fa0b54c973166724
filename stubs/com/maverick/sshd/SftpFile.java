/*
 * Stand-in for the Maverick SSHD library (not served by any registry here): only what this
 * project calls, with the SSH protocol handed to Apache MINA SSHD. See the README.
 */
package com.maverick.sshd;

/**
 * An entry of a directory listing.
 */
public class SftpFile {
  final String filename;
  final SftpFileAttributes attributes;

  public SftpFile(String filename, SftpFileAttributes attributes) {
    this.filename = filename;
    this.attributes = attributes;
  }
}
