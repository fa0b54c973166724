package no.dravivio.ssh.common;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;

/**
 * A file on the external SSH server, reached over its SFTP channel.
 */
public abstract class AbstractSftpFile {
  private final ExternalSSHD sshd;
  private final ChannelSftp channel;
  private final String path;
  private final String name;

  /**
   * @param sshd Owning external SSH daemon.
   * @param channel Underlying SFTP channel.
   * @param path Path of the folder holding the file.
   * @param name Name of actual file.
   * @param fa SFTP file attributes, if any (not kept).
   */
  protected AbstractSftpFile(ExternalSSHD sshd, ChannelSftp channel, String path, String name, SftpATTRS fa) {
    this.sshd = sshd;
    this.channel = channel;
    this.path = path;
    this.name = name;
  }

  /** @return the remote path of the file */
  public String getFileName() {
    return path + "/" + name;
  }

  public ChannelSftp getSftpChannel() {
    return channel;
  }

  public ExternalSSHD getSshd() {
    return sshd;
  }

  public String toString() {
    return getFileName();
  }
}
