package no.dravivio.ssh.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import no.dravivio.common.Env;
import no.dravivio.common.Globals;
import no.dravivio.common.Logger;
import no.dravivio.common.ftsupport.FTFileList;
import no.dravivio.common.ftsupport.LocalFTFile;
import no.dravivio.common.msg.EnvironmentException;

/**
 * Configuration is read once, in the constructor. start() and terminate() only flip the started
 * flag under bootstrapSynch, and private key bytes are served only while that flag is set.
 */
public class ExternalFileAccessSSHD implements SSHDaemon {
    public final static Logger log = Logger.getLogger();
    private Env config;
    protected boolean started = false;


    private String primaryIf;
    private String remoteUser;
    private int port;
    private static String softwareRoot;
    private Object bootstrapSynch = new Object();

    private String hostKeyPath;
    private String remoteUserPrivateKeyPath;


    /**
     * Creates a new ExternalFileAccessSSHD and reads its configuration.
     *
     * @param cfg Configuration.
     */
    public ExternalFileAccessSSHD(Env cfg) {
        log.debug("ExternalFileAccessSSHD constructor called");
        config = cfg;
        try {
            // An IOException here is printed and swallowed, so the object is still built, with
            // only the fields assigned before the failure.
            configure();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    protected void configure() throws IOException {
        log.debug("configure() called");

        hostKeyPath = config.getString("sshdHostKeyPath");

        try {
            String remoteHost = config.getString("sshdExternalHost");
            int remotePort;
            if (-1 < remoteHost.indexOf(':')) {
                String bits[] = remoteHost.split(":");
                remoteHost = bits[0];
                remotePort = Integer.parseInt(bits[1]);
            } else {
                remotePort = 22;
            }

            remoteUser = config.getString("sshdExternalUser");

            remoteUserPrivateKeyPath = config.getString("sshdUserPrivateKeyPath");

            // This field is static, so the last configured instance sets the root for all callers
            // of getSoftwareRoot(). It defaults to "", so getFileSummary then lists /home/<user>/
            // itself.
            softwareRoot = config.getString("sshdExternalSwRoot", "");

            hostKeyPath = config.getString("sshdHostKeyPath");
            // EnvironmentException is unchecked here: it is rethrown by the RuntimeException
            // branch below, so a missing or empty host key path makes the constructor throw.
            if (null == hostKeyPath || "".equals(hostKeyPath)) {
                String msg = String.format("No host key path (%s) specified", "sshdHostKeyPath");
                throw new EnvironmentException(msg);
            } else {
                log.info("Using hostkey: " + hostKeyPath);
            }

            String interfaces = config.getString("sshdListenInterfaces");
            if (null == interfaces) {
                interfaces = "0.0.0.0:22";
                log.info("No listening interfaces defined in configuration. Will default to " + interfaces);
            }
            StringTokenizer st = new StringTokenizer(interfaces, ",");
            primaryIf = null;
            int added = 0;
            while (st.hasMoreTokens()) {
                String iface = st.nextToken();
                if (null == primaryIf) {
                    primaryIf = iface;
                }
                String[] split = iface.split(":");
                if (2 != split.length) {
                    log.warn("Listening interfaces must be specified on format 'ip address:port', not '" + iface + "'");
                } else {
                    int ifPort = Integer.parseInt(split[1]);
                    if (iface.equals(primaryIf)) {
                        port = ifPort;
                    }
                    log.debug("Adding listening interface: " + split[0] + " at port " + ifPort);
                    added++;
                }
            }

            // Nothing is actually defaulted here. port stays 0 unless the primary interface is valid,
            // and both getServerIP methods report 22 in that case.
            if (0 == added) {
                log.info("No valid listening interfaces defined in configuration. Will default to 0.0.0.0:22");
            }
        } catch (Throwable t) {
            // IOExceptions and RuntimeExceptions are passed on, anything else is swallowed
            if (t instanceof IOException) {
                throw (IOException) t;
            } else if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
        }
    }



    
    /**
     * List the already known sub folders. The content spawned by the parent.
     *
     * @param entryType Type of entries to list (or null for all types).
     * @return list of the files found below the remote user's software root.
     */
    public FTFileList getFileSummary(String entryType) {
        FTFileList rc = new FTFileList(entryType);
        try {
            String homeDir = "/home/"+remoteUser;
            rc = LocalFTFile.list(homeDir + "/" + getSoftwareRoot(), entryType);
        } catch (FileNotFoundException e) {
            log.error("Unable to list files: Not found.", e);
        }
        return rc;
    }

    public static String getSoftwareRoot() {
        return softwareRoot;
    }

    /**
     * Get the hostkey consisting of the key itself only, followed by a single linefeed.
     *
     * @return hostkey bytes.
     */
    public byte[] getHostKey() throws EnvironmentException {
        byte rc[] = null;
        File file = new File(hostKeyPath);

        if (!file.exists()) {
            String msg = String.format("No host key file (%s) found", hostKeyPath);
            throw new EnvironmentException(msg);
        }

        try {
            // Strip away the host next to the key
            rc = getBytesFromFile(file);
            // Host follows - Also make sure the key is followed by a linefeed, never more than one.
            String s = new String(rc); s = s.trim();
            // Find the first space after the key type and its space
            int stopIdx = s.indexOf(' ', s.indexOf(' ') + 1);
            if (stopIdx != -1) s = s.substring(0, stopIdx);
            s = s.trim() + "\n";
            rc = s.getBytes();
        } catch (IOException e) {
            String msg = String.format("Failed to read hostkey from file: %s", hostKeyPath);
            log.error(msg, e);
            throw new EnvironmentException(msg);
        }
        return rc;
    }

    private static byte[] getBytesFromFile(File file) throws IOException {
        byte[] rc = null;

        // Returns null when the file is absent. getHostKey checks existence first.
        if (file.exists()) {
            rc = read(file);
        }
        return rc;
    }

    private byte[] getPrivateKey() {
        byte rc[] = getKey(remoteUserPrivateKeyPath);
        return rc;
    }

    private byte[] getKey(String filename) {
        byte rc[] = null;
        // Before start() or after terminate(), this returns null without touching the file, so the
        // registration maps then carry a null "private-key".
        if (started) {
            File key = new File(filename);
            try {
                if (!key.exists()) {
                    String msg = String.format("Keyfile: %s does not exist", key.getCanonicalPath());
                    log.debug(msg);
                    throw new EnvironmentException(msg);
                }
                rc = read(key);
            } catch (IOException e) {
                String msg = String.format("Unable to load key from file : %s", filename);
                log.debug(msg, e);
                throw new EnvironmentException(msg, e);
            }
        }
        return rc;
    }

    protected static byte[] read(File f) throws IOException {
        // The result length is fixed from f.length() before reading. Open and read failures are
        // logged and thrown.
        byte rc[] = new byte[(int) f.length()];
        byte buf[] = null;
        FileInputStream is = null;
        try {
            is = new FileInputStream(f);
            buf = new byte[1024];
            int cur = 0;
            int read = 0;

            while (-1 < (read = is.read(buf))) {
                System.arraycopy(buf, 0, rc, cur, read);
                cur += read;
            }
        } catch (java.io.FileNotFoundException e) {
            log.error("can not open the file: " + f.getCanonicalPath());
            throw e;
        } catch (java.io.IOException e) {
            log.error("Error when read the file " + f.getCanonicalPath());
            throw e;
        } finally {
            if (is != null) {
                is.close();
            }
        }
        return (rc);
    }

    /**
     * Get the IP address (plus port number) of the primary listening interface. Starts the server
     * first if it is not running.
     *
     * @return IP address and port of the primary interface, or an error message if the server
     *         could not be started
     */
    public String getServerIP() {
        String rc = null;

        // Querying the address starts the daemon as a side effect.
        if (!isRunning()) {
            try {
                start();
            } catch (IOException e) {
                rc = e.getMessage();
            }
        }

        if (isRunning()) {
            rc = primaryIf;
            if (-1 == rc.indexOf(':')) {
                // A port of 0 means no valid interface was parsed, so the SSH default 22 is
                // reported.
                rc = rc + ":" + ((0 == port) ? 22 : port);
            }
        } else {

            rc = "Unable to start ExternalFileAccessSSHD";
        }

        log.debug("getServerIp() returns " + rc);
        return rc;
    }

    /**
     * Get an IP seen from the management interface. If the primary interface is set to listen on
     * 0.0.0.0:port, the host part is taken from the management interface. If a host is
     * listening on a specific interface, that interface is returned as is.
     *
     * @param managementInterface Management interface .
     * @return IP address or host name derived iaw above from the primary interface
     */
    public String getServerIP(String managementInterface) {
        String rc = primaryIf;
        if (rc.startsWith("0.0.0.0")) {
            String host = managementInterface;
            if (-1 < host.indexOf(':')) {
                host = host.substring(0, host.indexOf(':'));
            }
            rc = host + ":" + ((0 == port) ? 22 : port);
        }

        log.debug("getServerIp(" + managementInterface + ") returns " + rc);
        return rc;
    }

    /**
     * Is the server running?
     *
     * @return True if running, false else.
     */
    public boolean isRunning() {
        return started;
    }

    /**
     * Plugin use this method to get login credentials to fetch an entryType log from a remote
     * node.
     *
     * @param uid      UID of the pluin which is going to download files.
     * @param fileName The filename to be downloaded, relative to the plugin's home folder
     * @return Map containing configuration properties neeeded to access the remote file over SFTP;
     *         <code>user-name</code>, <code>private-key</code> and <code>host-key</code>.
     */
    public Map<String, Object> registerDownload(String uid, String fileName) {
        Map<String, Object> rc = new HashMap<String, Object>();

        rc.put("private-key", getPrivateKey());
        rc.put("host-key", getHostKey());
        rc.put("user-name", remoteUser.intern());

        log.info("Registered download of " + fileName);
        return rc;
    }

    public void unRegisterDownload(String uid) {
    }

    /**
     * Get the home directory for supplied uid below the user data directory.
     *
     * @param uid User id to obtain home directory for.
     * @return home directory for user uid.
     */
    public static String getHome(String uid) {
        String localProductRoot = Globals.getUserDataDir().getAbsolutePath();

        return localProductRoot + File.separator + uid;
    }


    /**
     * Returns information required to upload this type of file to the remote SSHD
     * using SFTP.
     *
     * @param uid       Plugin uid
     * @param entryType Type of entry to upload
     * @return Map containing configuration properties neeeded to access the remote file over SFTP;
     *         <code>user-name</code>, <code>private-key</code> and <code>host-key</code>.
     */
    public Map<String, Object> registerUpload(String uid, String entryType) {
        Map<String, Object> rc = initAndRegister(uid, entryType);
        log.info("Registered upload of entryType '" + entryType + "' from " + uid);
        return rc;
    }

    private Map<String, Object> initAndRegister(String uid, String entryType) {
        byte privKey[] = getPrivateKey();
        byte hostKey[] = getHostKey();

        Map<String, Object> rc = new HashMap<String, Object>();
        rc.put("private-key", privKey);
        rc.put("host-key", hostKey);
        rc.put("user-name", remoteUser.intern());

        return rc;
    }


    public void start() throws IOException {
        // start() and terminate() share this lock, so a check-then-set on started cannot
        // interleave between them.
        synchronized (bootstrapSynch) {
            if (!isRunning()) {
                try {
                    started = true;
                    if (started) {
                        log.info("Started externalFileAccess SSH daemon.");
                    } else {
                        log.warn("Failed to start SSH daemon. See log");
                    }
                } catch (IllegalArgumentException iae) {
                    log.error("Unable to start externalFileAccess SSHd. " + iae.getMessage(), iae);
                } 
            }

        }
    }

    public void terminate() {
        synchronized (bootstrapSynch) {
            if (isRunning()) {
                started = false;
                log.info("externalFileAccess SSH daemon shut down.");
            }
        }
    }

    public void unRegisterUpload(String uid) {
        log.info("Upload de-registered: uid=" + uid);
    }

    public String getUser() {
        return remoteUser;
    }
}
