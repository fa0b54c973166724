/*
 * Stand-in for the Maverick SSHD library (not served by any registry here): only what this
 * project calls, with the SSH protocol handed to Apache MINA SSHD. See the README.
 */
package com.maverick.sshd;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.maverick.sshd.platform.NativeAuthenticationProvider;
import com.maverick.sshd.platform.NativeExecutableCommand;
import com.maverick.sshd.vfs.VirtualFileSystem;

/**
 * What an SshDaemon serves: where it listens, its host key, who may do what, the file system of
 * the sftp subsystem and the commands that exec runs.
 */
public class ConfigurationContext {
  final List<InetSocketAddress> listeningInterfaces = new ArrayList<InetSocketAddress>();
  final Map<String, Class<? extends NativeExecutableCommand>> commands = new HashMap<String, Class<? extends NativeExecutableCommand>>();
  File hostKeyFile;
  AccessManager accessManager;
  NativeAuthenticationProvider authenticationProvider;
  Class<? extends VirtualFileSystem> fileSystemProvider;

  public void addListeningInterface(String address, int port) {
    listeningInterfaces.add(new InetSocketAddress(address, port));
  }

  /** @param file the host key, made (RSA) when missing */
  public void setHostKeyFile(File file) {
    hostKeyFile = file;
  }

  public void setAccessManager(AccessManager accessManager) {
    this.accessManager = accessManager;
  }

  public NativeAuthenticationProvider getAuthenticationProvider() {
    return authenticationProvider;
  }

  public void setAuthenticationProvider(NativeAuthenticationProvider authenticationProvider) {
    this.authenticationProvider = authenticationProvider;
  }

  /** @param fileSystem the file system class that each sftp session gets an instance of */
  public void setFileSystemProvider(Class<? extends VirtualFileSystem> fileSystem) {
    fileSystemProvider = fileSystem;
  }

  /** @param name the first word of the exec commands that the class runs */
  public void addCommand(String name, Class<? extends NativeExecutableCommand> command) {
    commands.put(name, command);
  }
}
