/*
 * Stand-in for the Maverick SSHD library (not served by any registry here): only what this
 * project calls, with the SSH protocol handed to Apache MINA SSHD. See the README.
 */
package com.maverick.sshd.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;

import com.maverick.sshd.SessionChannel;

/**
 * A command that exec runs. The daemon sets the session and the streams, calls createProcess
 * with the command line, and onStart when that returned true; closing the session ends the
 * command with getExitCode() as its exit status. A process that could not be created ends with a
 * status that is not success.
 */
public abstract class NativeExecutableCommand implements Command {
  protected SessionChannel session;
  protected OutputStream stderr;
  private OutputStream stdout;
  private ExitCallback exitCallback;
  private String commandLine;
  private boolean creating;
  private boolean ended;

  /** @return true if the process was created and may start */
  public abstract boolean createProcess(String command, Map env);

  public abstract void onStart();

  public abstract void kill();

  public abstract int getExitCode();

  public abstract void processStdinData(byte[] data) throws IOException;

  public OutputStream getOutputStream() {
    return stdout;
  }

  public OutputStream getStderrOutputStream() {
    return stderr;
  }

  /** @return a new instance of the class, to run the command line */
  public static NativeExecutableCommand newInstance(Class<? extends NativeExecutableCommand> type, String commandLine)
      throws IOException {
    try {
      NativeExecutableCommand rc = type.getDeclaredConstructor().newInstance();
      rc.commandLine = commandLine;
      return rc;
    } catch (ReflectiveOperationException e) {
      throw new IOException("Cannot create command " + type.getName(), e);
    }
  }

  public void setInputStream(InputStream in) {
    // the commands read no input
  }

  public void setOutputStream(OutputStream out) {
    stdout = out;
  }

  public void setErrorStream(OutputStream err) {
    stderr = err;
  }

  public void setExitCallback(ExitCallback callback) {
    exitCallback = callback;
  }

  public void start(ChannelSession channel, Environment env) throws IOException {
    session = new SessionChannel(channel, channel.getSession().getSessionId(), () -> end(getExitCode()));
    boolean created;
    synchronized (this) {
      creating = true;
    }
    try {
      created = createProcess(commandLine, env.getEnv());
    } finally {
      synchronized (this) {
        creating = false;
      }
    }
    if (created) {
      onStart();
    } else {
      end((0 == getExitCode()) ? 1 : getExitCode());
    }
  }

  public void destroy(ChannelSession channel) {
    synchronized (this) {
      if (ended) {
        return;
      }
    }
    kill();
  }

  private void end(int exitCode) {
    synchronized (this) {
      if (creating || ended) {
        return;
      }
      ended = true;
    }
    try {
      stdout.flush();
      stderr.flush();
    } catch (IOException ignored) {
      // the client is gone
    }
    exitCallback.onExit(exitCode);
  }
}
