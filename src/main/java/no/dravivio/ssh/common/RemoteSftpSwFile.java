/*
 * Gives access to a ZIP file on a remote host in two ways. getZipFile copies the whole file over
 * the SFTP channel into a local temporary file and caches the opened ZipFile. getPackageXmlTime
 * and getPackageXmlStream instead run unzip on the remote host through an exec channel from the
 * owning daemon and read its output. Each exec method opens its own channel and disconnects it in
 * a finally block, so no call leaves a channel open for the next. The only state kept between
 * calls is the cached ZipFile, and the SFTP channel is locked while a download runs.
 */
package no.dravivio.ssh.common;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import no.dravivio.common.ftsupport.SWFile;

import org.apache.commons.collections.FastArrayList;

/**
 * Implementation of SWFile for remote SFTP systems.
 */
public class RemoteSftpSwFile extends AbstractSftpFile implements SWFile {

  /**
   * Set by the first getZipFile call that downloads and opens the ZIP, and returned by later calls
   * without contacting the server; it stays null if a download or open fails.
   */
  private ZipFile tempZip = null;

	/**
	 * @param sshd Owning external SSH daemon.
	 * @param channel Underlying SFTP channel.
	 * @param path Path to resource.
	 * @param name Name of actual file.
	 * @param fa SFTP file attributes, if any.
	 */
	public RemoteSftpSwFile(ExternalSSHD sshd, ChannelSftp channel, String path, String name, SftpATTRS fa) {
	  super (sshd, channel, path, name, fa);
  }

	/* (non-Javadoc)
	 * @see no.dravivio.common.ftsupport.SWFile#getZipFile()
	 */
	public ZipFile getZipFile() throws ZipException, IOException {
		ZipFile rc = tempZip;
		if (null == rc) {
			File fObj = File.createTempFile("remoteSftpSwFile", ".ztmp");
		  if (ExternalSSHD.log.isDebugEnabled()) {
		  	ExternalSSHD.log.debug("Downloading ZIP file " + getFileName() + " to " + fObj.getAbsolutePath());
		  }
		  
		  /*
		   * Get remote ZIP file...
		   */
		  ChannelSftp sftp = getSftpChannel();
		  // Locking the channel keeps other code that synchronizes on the same channel from
		  // interleaving its transfers with this get-and-copy.
		  synchronized (sftp) {
		  	InputStream is = null;
		  	FileOutputStream fos = null;
		  	try {
					is = sftp.get(getFileName());
					fos = new FileOutputStream(fObj);
					byte [] buf = new byte[2048];
					int read = 0;
					// read returns -1 only at end of stream, so a 0-byte read just loops again.
					while (-1 < (read = is.read(buf))) {
						fos.write(buf, 0, read);
					}
					fos.flush();
				} catch (IOException ioe) {
					// The partial copy is removed so a failed download leaves no stray temporary
					// file; the SftpException branch keeps only the message when it wraps the
					// error.
					fObj.delete();
					throw ioe;
				} catch (SftpException e) {
					fObj.delete();
					throw new IOException("Failed to retrieve ZIP file: " + e.getMessage());
				} finally {
					// The nested finally makes the input stream close even when closing the output
					// stream throws.
					try {
						if (null != fos) {
							fos.close();
						}
					} catch (IOException ioe) {
						throw ioe;
					} finally {
						if (null != is) {
							is.close();
						}
					}			
				}
		  	// The temporary file is deleted once the ZIP file is open
		  	rc = new ZipFile(fObj, ZipFile.OPEN_READ | ZipFile.OPEN_DELETE);
		  	// Cached only after the ZIP opened, so a ZipException leaves tempZip null and the next
		  	// call downloads again.
		  	tempZip = rc;
		  	if (ExternalSSHD.log.isDebugEnabled()) {
					ExternalSSHD.log.debug("ZIP file downloaded to temporary local file: " + getFileName() + " => " + fObj.getAbsolutePath());
		  	}
		  }
		}
		return rc;
	}

	/**
	 * @see no.dravivio.common.ftsupport.SWFile#getPackageXmlTime()
	 */
	public long getPackageXmlTime() throws java.io.IOException
	{
		// Each path below either assigns rc or throws, so -1 is only a starting value.
		long rc = -1;
		
		if (ExternalSSHD.log.isDebugEnabled()) {
			ExternalSSHD.log.debug("Getting timestamp of package.xml in " + getFileName());
		}
		
	  /*
	   * Get exec channel
		 */
		ChannelExec exec = getSshd().getExecChannel();
		if (null != exec) {

	    /*
	     * Prepare for unzip
	     */
			String cmd = "unzip -l '" + getFileName().replace("'", "'\\''") + "' | grep package.xml";
			if (ExternalSSHD.log.isDebugEnabled()) {
				ExternalSSHD.log.debug("Executing remote command: " + cmd);
			}

			exec.setCommand(cmd);
			InputStream in;
			try {
				in = exec.getInputStream();
				exec.connect();
				
				BufferedReader br = new BufferedReader (new InputStreamReader (in));
				String s = br.readLine();
				if (null != s) {
					s = s.trim();
					if (ExternalSSHD.log.isDebugEnabled()) {
						ExternalSSHD.log.debug("Read date line: " + s + "\n" +
								"Expected format: \"size month-day-year hour:min file\"");
					}
					
					/*
					 * Extract date
					 */
					String time = s.substring(0, s.lastIndexOf(' ')).trim();
					time = time.substring(time.indexOf(' ')).trim();
					
					/*
					 * Parse date...
					 */
					SimpleDateFormat sdf = new SimpleDateFormat ("MM-dd-yy HH:mm");
					try {
						Date d = sdf.parse(time);
						rc = d.getTime();
					} catch (ParseException e1) {
						throw new IOException("Date format error: expect format : MM-dd-yy HH:mm, got: " + s +
								" (original string: " + time);
					}
				}
				else {
					// When there is no output line, for example because grep matched nothing, the
					// method falls back to the current time instead of failing.
					ExternalSSHD.log.warn("Problems reading package xml timestamp.");
					rc = Calendar.getInstance().getTime().getTime();
				}
			} catch (JSchException e) {
				// The JSchException itself is dropped; only the command text reaches the caller.
				throw new IOException("Failed to execute remote command: " + cmd);
			} finally {
				ExternalSSHD.log.debug("Closing secure 'exec' channel.");
				// This runs on success and on every exception, so the exec channel is released
				// before the result or the error leaves the method.
				exec.disconnect();
			}
			
			return rc;
		}
		else {
			// A null exec channel from the daemon is reported as an I/O failure.
			throw new IOException ("Unable to establish exec channel.");
		}				
	}

	/**
	 * @see no.dravivio.common.ftsupport.SWFile#getPackageXmlStream()
	 */
	public InputStream getPackageXmlStream() throws IOException {
		InputStream rc = null;
		
		if (ExternalSSHD.log.isDebugEnabled()) {
			ExternalSSHD.log.debug("Getting package.xml from " + getFileName() + " as InputStream.");
		}
		
	  /*
	   * Get exec channel
		 */
		ChannelExec exec = getSshd().getExecChannel();
		if (null != exec) {

	    /*
	     * Prepare for unzip
	     */
			String cmd = "unzip -cq '" + getFileName().replace("'", "'\\''") + "' package.xml";
		  if (ExternalSSHD.log.isDebugEnabled()) {
		  	ExternalSSHD.log.debug("Executing remote command: " + cmd);
		  }

			exec.setCommand(cmd);
			InputStream in;
			try {
								
				/*
				 * Read stream...
				 */
				in = exec.getInputStream();
				exec.connect();
				List fragments = new FastArrayList();
				byte [] buf = new byte[1024];
				int read = 0;
				int totalSize = 0;
				// unzip's stdout is read until end of stream. Each chunk is copied into an array
				// of exactly the bytes read, because buf is reused by the next read. For example,
				// 2500 bytes arriving as 1024, 1024 and 452 give three fragments and totalSize
				// 2500.
				while (-1 < (read = in.read(buf))) {
					byte [] tmp = new byte[read];
					System.arraycopy(buf, 0, tmp, 0, read);
					fragments.add(tmp);
					totalSize += read;
				}
				in.close();
				
				/*
				 * Compile...
				 */
				byte [] result = new byte[totalSize];
				// Fragments are appended in arrival order, with cur marking the next free offset;
				// empty output gives a zero-length array.
				int cur = 0;
				
				for (Iterator iter = fragments.iterator(); iter.hasNext(); ) {
					byte [] tmp = (byte[]) iter.next();
					System.arraycopy(tmp, 0, result, cur, tmp.length);
					cur += tmp.length;
				}
				
				if (ExternalSSHD.log.isDebugEnabled()) {
					ExternalSSHD.log.debug("Got " + result.length + " bytes.");					
				}
				
				/*
				 * Provide as result...
				 */
				rc = new ByteArrayInputStream(result);
			} catch (JSchException e) {
				e.printStackTrace();
				throw new IOException("Failed to execute remote command: " + cmd);
			} finally {
				ExternalSSHD.log.debug("Closing 'exec' secure channel.");
				exec.disconnect();
			}
			
			// The returned stream holds a full copy in memory, so it stays readable after the
			// channel is disconnected.
			return rc;
		}
		else {
			throw new IOException ("Unable to establish 'exec' channel.");
		}				
	}
  
}
