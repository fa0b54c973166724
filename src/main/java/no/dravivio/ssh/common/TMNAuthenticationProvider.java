/*
 * Authenticates users of the embedded SSH daemon. Password logons are always denied, while logons
 * without a password succeed only for IDs registered with TMNAccessManager. A home directory is
 * the application's user data directory plus the user ID, and when no user is given the session ID
 * is first resolved to a user name.
 */
package no.dravivio.ssh.common;

import com.maverick.sshd.platform.AuthenticationProvider;
import com.maverick.sshd.platform.NativeAuthenticationProvider;
import com.maverick.sshd.platform.PasswordChangeException;

import java.io.File;
import java.io.IOException;
import java.net.SocketAddress;

import no.dravivio.common.Globals;

public class TMNAuthenticationProvider implements NativeAuthenticationProvider
{
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.maverick.sshd.platform.NativeAuthenticationProvider#logonUser(byte[], java.lang.String, java.lang.String,
	 * java.net.SocketAddress)
	 */
	public boolean logonUser(byte [] sessionId, String user, String passwd, SocketAddress connectingHost)
			throws PasswordChangeException
	{
		/*
		 * Registered IDs are handed a key and no password, so no password grants access
		 */
		boolean rc = false;
		// rc is never changed, so this always logs a denial.
		if (EmbeddedSSHD.log.isDebugEnabled()) {
			EmbeddedSSHD.log.debug("Logon on " + user + "@"
					+ connectingHost.toString() + ": " + (rc ? "granted" : "denied"));
		}
		return rc;
	}

	public boolean logonUser(byte [] sessionId, String uid, SocketAddress connectingHost)
	{
		/*
		 * Logon without password: granted for registered IDs only
		 */
		boolean rc = TMNAccessManager.isRegistered(uid);
		if (EmbeddedSSHD.log.isDebugEnabled()) {
			EmbeddedSSHD.log.debug("Logon on " + uid + "@" + connectingHost.toString() + ": " + (rc ? "granted" : "denied"));
		}
		return rc;		
	}

	public void logoffUser(byte [] sessionId, String uid, SocketAddress connectingHost)
	{
		if (EmbeddedSSHD.log.isDebugEnabled()) {
			EmbeddedSSHD.log.debug("Log off " + uid + "@" + connectingHost.toString());
		}		
	}

	public String getHomeDirectory(byte [] sessionId, String user)
	{
		String rc = null;
		// A null user is resolved from the session ID; if that lookup fails, the home directory is
		// null.
		if (null == user) {
			rc = getHome(sessionId);
		}
		else {
			rc = getHome(user);
		}
		return rc;		
	}
	
	public static String getHome (byte [] sessionId) {
		String rc = null;
		try {
			rc = getHome(AuthenticationProvider.getUsername(sessionId));
		} catch (IOException e) {
			EmbeddedSSHD.log.warn("Failed to lookup username through session ID.", e);
		}
		return rc;
	}

	public boolean changePassword(byte [] sessionId, String user, String oldPasswd,
			String newPasswd)
	{
		// Password changes are refused with an unchecked exception rather than a false result.
		throw new UnsupportedOperationException("Not supported: changePassword");
	}

	public String getUserGroup(byte [] sessionId, String user) throws IOException
	{
		// Every user reports the same fixed group.
		return "users";
	}

	public static String getHome(String uid)
	{
		// For a user data directory /data and ID abc the result is /data/abc; the ID is appended
		// unchanged.
		String localProductRoot = Globals.getUserDataDir().getAbsolutePath();
		localProductRoot += File.separator;
		
		return localProductRoot + uid;
	}
}
