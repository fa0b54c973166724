package no.dravivio.ssh.common;

import com.maverick.sshd.AccessManager;
import com.maverick.sshd.Channel;
import com.maverick.sshd.ForwardingChannel;

import java.net.SocketAddress;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Logon permissions to SSH server is determined by
 * registering ID's as permitted to log on.
 */
public class TMNAccessManager implements AccessManager {

  /**
   * Those whom have right to access this server
   */
  private static Set registeredSessions = new TreeSet ();

  /*
   * Access manager methods... (non-Javadoc)
   */

  public boolean canConnect(String user) {
    return (isRegistered(user) ||
    		"system".equals(user));
  }

  public boolean canConnect(SocketAddress address) {
    return true;
  }

  public boolean canOpenChannel(byte[] sessionId, String user, Channel channel)
     {
    return (isRegistered(user) ||
    		"system".equals(user));
}

  public boolean canStartShell(byte[] sessionId, String user) {
    return (isRegistered(user) ||
    		"system".equals(user));
}

  public boolean canExecuteCommand(byte[] sessionId, String user, String command)
     {
    return (isRegistered(user) ||
    		"system".equals(user));
}

  public boolean canStartSubsystem(byte[] sessionId, String user, String subsystem)
     {
    return (isRegistered(user) ||
    		"system".equals(user));
}

  public boolean canForward(byte[] sessionId, String user, ForwardingChannel channel,
      boolean local) {
    return false;
  }

  public boolean canListen(byte[] sessionId, String user, String address,
      int port) {
    return false;
  }

    /**
     * Register a new ID for one session
     * @param id New ID for new session
     */
    public static final void registerId (String id) {
      synchronized (registeredSessions) {
        registeredSessions.add(id);
      }
    }

    /**
     * De-register an ID.
     * @param id ID to de-register.
     */
    public static final void deregister (String id) {
      synchronized (registeredSessions) {
        registeredSessions.remove(id);
      }
    }

    /**
     * Check whether a session ID has been registered for access .
     * @param id Session ID.
     * @return True if session was registered, false otherwise.
     */
    public static boolean isRegistered (String id) {
      boolean rc = false;
      synchronized (registeredSessions) {
        rc = registeredSessions.contains(id);
      }
      return rc;
    }

    /**
     * Clean up this handler, e.g. during application shutdown.
     */
    public static void cleanUp () {
      synchronized (registeredSessions) {
        for (Iterator iter = registeredSessions.iterator(); iter.hasNext(); ) {
          String id = (String) iter.next();
          EmbeddedSSHD.log.info("Removing registered ID, due to daemon shutdown: " + id);
          ZipOverlaidVfs.cleanUpHome(id);
        }
        registeredSessions.clear();
      }
    }
}
