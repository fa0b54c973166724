/*
 * Stand-in for the Maverick SSHD library (not served by any registry here): only what this
 * project calls, with the SSH protocol handed to Apache MINA SSHD. See the README.
 */
package com.maverick.sshd;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.forward.RejectAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.session.ServerSession;
import org.apache.sshd.server.subsystem.SubsystemFactory;

import com.maverick.sshd.platform.NativeExecutableCommand;
import com.maverick.sshd.platform.PasswordChangeException;

/**
 * An SSH server as a ConfigurationContext describes it. Log-on: a password goes to the
 * authentication provider; a public key must be listed in &lt;native home&gt;/.ssh/authorized_keys
 * and then the provider decides; both need the access manager's canConnect. The sftp subsystem
 * needs canStartSubsystem, exec canExecuteCommand; there is no shell and no forwarding.
 */
public class SshDaemon {
  private static final Map<ByteBuffer, ServerSession> SESSIONS = new ConcurrentHashMap<ByteBuffer, ServerSession>();
  private final ConfigurationContext ctx;
  private final List<SshServer> servers = new ArrayList<SshServer>();
  private SimpleGeneratorHostKeyProvider hostKeys;

  public SshDaemon(ConfigurationContext ctx) {
    this.ctx = ctx;
  }

  /** @return the session with that id, null when there is none */
  public static ServerSession getSession(byte[] sessionId) {
    return SESSIONS.get(ByteBuffer.wrap(sessionId));
  }

  /** Load the host key, made when missing, and listen on every interface. */
  public synchronized void start() throws IOException {
    hostKeys = new SimpleGeneratorHostKeyProvider(ctx.hostKeyFile.toPath());
    hostKeys.setAlgorithm("RSA");
    hostKeys.setKeySize(2048);
    getHostKey();
    try {
      for (InetSocketAddress address : ctx.listeningInterfaces) {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost(address.getHostString());
        server.setPort(address.getPort());
        server.setKeyPairProvider(hostKeys);
        server.setPasswordAuthenticator(this::logon);
        server.setPublickeyAuthenticator(this::logon);
        server.setKeyboardInteractiveAuthenticator(null);
        server.setForwardingFilter(RejectAllForwardingFilter.INSTANCE);
        server.setCommandFactory(this::command);
        server.setSubsystemFactories(List.of(new SubsystemFactory() {
          public String getName() {
            return "sftp";
          }

          public Command createSubsystem(ChannelSession channel) throws IOException {
            ServerSession s = channel.getSession();
            if (!ctx.accessManager.canStartSubsystem(id(s), s.getUsername(), "sftp")) {
              throw new IOException("sftp not permitted for " + s.getUsername());
            }
            return new SftpSubsystem(ctx);
          }
        }));
        server.addSessionListener(new SessionListener() {
          public void sessionClosed(Session session) {
            byte[] id = session.getSessionId();
            if (null != id && null != SESSIONS.remove(ByteBuffer.wrap(id)) && session.isAuthenticated()) {
              ctx.authenticationProvider.logoffUser(id, session.getUsername(), session.getRemoteAddress());
            }
          }
        });
        server.start();
        servers.add(server);
      }
    } catch (IOException | RuntimeException e) {
      stop();
      throw e;
    }
  }

  public synchronized void stop() {
    for (SshServer server : servers) {
      try {
        server.stop(true);
      } catch (IOException ignored) {
        // stopping anyway
      }
    }
    servers.clear();
  }

  public synchronized boolean isRunning() {
    return !servers.isEmpty();
  }

  /** @return the public host key as "type base64" */
  public synchronized String getHostKey() throws IOException {
    try {
      return PublicKeyEntry.toString(hostKeys.loadKeys(null).iterator().next().getPublic());
    } catch (RuntimeException e) {
      throw new IOException("Cannot load host key " + ctx.hostKeyFile, e);
    }
  }

  private static byte[] id(ServerSession session) {
    byte[] rc = session.getSessionId();
    SESSIONS.put(ByteBuffer.wrap(rc), session);
    return rc;
  }

  /**
   * Only canConnect(String) vets a log-on here. This stub never calls canConnect(SocketAddress),
   * canOpenChannel or canListen, which the Maverick daemon calls for connections, channels and
   * listeners, so refusals made by those methods take no effect.
   */
  private boolean logon(String user, String password, ServerSession session) {
    try {
      return ctx.accessManager.canConnect(user)
          && ctx.authenticationProvider.logonUser(id(session), user, password, session.getClientAddress());
    } catch (PasswordChangeException e) {
      // A password that must be changed just fails the log-on in this stub. It never asks the
      // client for a new one as the Maverick daemon can, so the provider's changePassword is not
      // reached from here.
      return false;
    }
  }

  private boolean logon(String user, PublicKey key, ServerSession session) {
    if (!ctx.accessManager.canConnect(user)) {
      return false;
    }
    byte[] id = id(session);
    Path keys = Paths.get(ctx.authenticationProvider.getHomeDirectory(id, user), ".ssh", "authorized_keys");
    return Files.exists(keys) && new AuthorizedKeysAuthenticator(keys).authenticate(user, key, session)
        && ctx.authenticationProvider.logonUser(id, user, session.getClientAddress());
  }

  private Command command(ChannelSession channel, String commandLine) throws IOException {
    ServerSession s = channel.getSession();
    Class<? extends NativeExecutableCommand> type = ctx.commands.get(commandLine.trim().split("\\s+")[0]);
    if (null == type || !ctx.accessManager.canExecuteCommand(id(s), s.getUsername(), commandLine)) {
      throw new IOException("Command not permitted: " + commandLine);
    }
    return NativeExecutableCommand.newInstance(type, commandLine);
  }
}
