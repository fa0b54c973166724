/*
 * Serves an unzip command inside the embedded SSH daemon by streaming one entry of a local ZIP
 * file to the client's stdout. createProcess parses the command, resolves the ZIP path under the
 * software root, opens the file and the entry, and records any problem in detailedError. onStart
 * then either writes that error and closes the session, or starts a thread that executes run. run
 * copies the entry and then closes the ZIP and the session. kill sets a flag that the copy loop
 * checks between reads, and the exit code tells how the command ended.
 */
package no.dravivio.ssh.common;

import com.maverick.sshd.platform.NativeExecutableCommand;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Implementation of unzip command.
 */
public class UnzipCommand extends NativeExecutableCommand implements Runnable {

	private ZipFile zip;
	private ZipEntry entry;
	private InputStream zipStream;
	/**
	 * Volatile so that a kill from another thread is seen by the copy loop in run.
	 */
	volatile boolean kill = false;
	/**
	 * Exit code: 0 if nothing sets it, 1 for an I/O error while streaming, 2 after kill, and 3
	 * when onStart finds a parse or open error.
	 */
	private int retCode;
	private String detailedError = null;
	private Thread thrd;

  public boolean createProcess(String command, Map env) {
  	boolean rc = true;
  	
  	/*
  	 * Expected form of the command:
  	 * 
  	 * unzip <flags> <zip file> <entry>
  	 * 	 
  	 * So, we only support uncompression of one file, but with arbitrary paths and document names!
  	 */
  	String zipFile = null;
  	String zipEntry = null;
  	
  	try {

    	// For "unzip -cq dir/a.zip package.xml", unzipIdx and flagsIdx are both 5, zipFileStart is
    	// 9 and zipFileEnd is 15+4=19. That gives zipFile "dir/a.zip" and zipEntry "package.xml".
    	// The file name runs up to the first ".zip" after the command word.
    	int unzipIdx = command.indexOf(" ");
    	int flagsIdx = command.indexOf(" ", unzipIdx);
    	int zipFileStart = command.indexOf(" ", flagsIdx + 1);
    	int zipFileEnd = command.indexOf (".zip", flagsIdx) + 4;

    	zipFile = command.substring(zipFileStart + 1, zipFileEnd);
    	// A command that ends in ".zip" makes this substring throw, so zipFile is set but zipEntry
    	// stays null and the entry error is reported.
    	zipEntry = command.substring(zipFileEnd + 1);
    	
    	/*
    	 * Replace backslashes and runs of whitespace in zip filename with a single whitespace,
    	 * hence "series\ editor.zip" becomes "series editor.zip"
    	 */
    	StringBuffer newZipFile = new StringBuffer();
    	StringTokenizer repl_wht = new StringTokenizer(zipFile, "\\ ");
    	while (repl_wht.hasMoreTokens()) {
    		newZipFile.append(repl_wht.nextToken());
    		if (repl_wht.hasMoreTokens()) {
    			newZipFile.append(" ");
    		}
    	}
    	zipFile = newZipFile.toString();
		} catch (Throwable t) {
			EmbeddedSSHD.log.error("Embedded SSHD's unzip had problems parsing : '" + command + "'", t);
		}
  	
  	if (null == zipFile) {
  		detailedError = "No zip file specified!";
  	}
  	else if (null == zipEntry) {
  		detailedError = "No zip entry specified!";
  	}
  	else {
    	String root = EmbeddedSSHD.getSoftwareRoot();
    	if (!root.endsWith("/")) {
    		root += "/";
    	}
    	String path = zipFile;
    	// Relative names are resolved against the software root, which was given a trailing slash
    	// above.
    	if (!path.startsWith("/")) {
    		path = root + zipFile;
    	}
    	File f = new File (path);
    	boolean inRoot;
    	try {
    		inRoot = isWithin(new File(root), f);
    	} catch (IOException e) {
    		inRoot = false;
    	}
    	if (!inRoot) {
    		detailedError = "File outside software root: " + path;
    	}
    	else if (!f.exists()) {
    		detailedError = "No such file: " + path;
    	}
    	else if (!f.canRead()) {
    		detailedError = "Cannot read file: " + path;
    	}
    	else {
    		try {
    			zip = new ZipFile(f);
    			entry = zip.getEntry(zipEntry);
    			if (null == entry) {
    				detailedError = "No such entry in ZIP file!";
    			}
    		} catch (ZipException e) {
    			detailedError = "ZIP error opening ZIP: " + e.getMessage();
    		} catch (IOException e) {
    			detailedError = "I/O error opening ZIP: " + e.getMessage();
    		}
    	}
  	}
  	
  	// On any error the message goes to stderr, the ZIP is closed if it was opened, and the session
  	// is closed; returning false reports the failure to the daemon.
  	if (null != detailedError) {
  		EmbeddedSSHD.log.error(
  				"Embedded SSHD's unzip does not understand this: " + command + "\n" +	detailedError);
  		try {
				stderr.write(detailedError.getBytes());
			} catch (IOException e1) {}
  		rc = false;
			if (null != zip) {
				try { zip.close(); } catch (IOException ignored) {}
			}
  		session.close();
  	}
  	
  	return rc;
  }

  /**
   * Canonical paths resolve .. and links before the prefix check, and the added separator stops a
   * sibling such as /sw2 from matching a root of /sw. A failure to canonicalize makes the caller
   * treat the file as outside.
   */
  private static boolean isWithin(File base, File f) throws IOException {
  	String basePath = base.getCanonicalPath();
  	if (!basePath.endsWith(File.separator)) {
  		basePath += File.separator;
  	}
  	return f.getCanonicalPath().startsWith(basePath);
  }

  public void onStart() {
  	if (null != detailedError) {
  		try {
				stderr.write(detailedError.getBytes());
				stderr.flush();
			} catch (IOException e) {}
  		retCode = 3;
  		session.close();
  	}
  	else {
  		try {
  			thrd = new Thread(this);
  			thrd.start();
			} catch (Throwable t) {
				EmbeddedSSHD.log.warn("Failed to start unzip operation!", t);
			}
  	}
  }

  public void kill() {
    kill = true;
    retCode = 2;
  }

  public int getExitCode() {
    return retCode;
  }

  public void processStdinData(byte[] data) throws IOException {
    // unzip reads no input
  }

  public void run() {
		try {

		  EmbeddedSSHD.log.info("Open stream: " + entry.getName() + " (" + entry.getSize() + " bytes from " + zip.getName() + ")");

		  if (EmbeddedSSHD.log.isDebugEnabled()) {
		  	EmbeddedSSHD.log.debug(
		  			"Transmission params:\n" +
		  			"Local window size: " + session.getLocalWindow() + "\n" +
		  			"Local packet size: " + session.getLocalPacket() + "\n" +
		  			"Remote window size: " + session.getRemoteWindow() + "\n" +
		  			"Remote packet size: " + session.getRemotePacket()
		  	);
		  }
		  
		  zipStream = zip.getInputStream(entry);
		  byte [] buf = null;
		  int read = 0;
		  int total = 0;
		  
		  int remoteWindow = session.getRemoteWindow();
		  int curWindow = 0;

		  OutputStream os = getOutputStream();
		  // The entry is read in 512-byte chunks, with a fresh buffer for each read, until end of
		  // stream or until kill is set.
		  while (-1 < read && !kill) {
		  	buf = new byte[512];
		  	read = zipStream.read(buf);
		  	if (-1 < read) {
		  		total += read;
		  		curWindow += read;
		  		// The flush happens only when the running count lands exactly on the remote window
		  		// size read at start, and it comes before the chunk that reached it is written.
		  		// With a 1024-byte window, two full 512-byte reads trigger it.
		  		if (curWindow == remoteWindow) {
		  			curWindow = 0;
		  			os.flush();
		  		}		  		
			  	os.write(buf, 0, read);
		  	}
		  }

		  if (kill) {
		  	EmbeddedSSHD.log.warn("unzip was KILLED!");
		  }
		  else {
		  	EmbeddedSSHD.log.debug("Streamed " + total + " bytes of " + entry.getSize());
		  }
		  
		  // getSize returns -1 when the ZIP records no size, and a killed copy stops short, so
		  // both cases also log this warning.
		  if (total != entry.getSize()) {
		  	EmbeddedSSHD.log.warn("Read size (" + total + ") differ from zip entry size: " + entry.getSize());
		  }

		  EmbeddedSSHD.log.info("Close stream: " + entry.getName() + " (from " + zip.getName() + ")");
		} catch (IOException e) {
			EmbeddedSSHD.log.warn("Close stream with error: " + entry.getName() + " (from " + zip.getName() + ")", e);
			e.printStackTrace(new PrintStream(getStderrOutputStream()));
			retCode = 1;
		}
		
		// Flushing and closing run after both a normal end and an I/O error, so the client gets
		// buffered output before the session closes.
		try {
			getOutputStream().flush();
			getStderrOutputStream().flush();		
		} catch (IOException ignored) { }
		// Closing the ZIP file closes the entry stream too
		try { zip.close(); } catch (IOException ignored) {}
		
		session.close();
	}

}
