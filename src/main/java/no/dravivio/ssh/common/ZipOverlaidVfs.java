/*
 * Overlays the entries of registered ZIP archives onto users' SFTP home directories, on top of the
 * native file system that the superclass serves, and moves uploaded files to a software root once
 * they are closed. Static maps shared by every instance index ZIP entries by their virtual path,
 * hold the top-level entries for home listings, and map generated handles back to paths. Each
 * method first checks whether a path or handle belongs to a ZIP entry and otherwise delegates to
 * the superclass; ZIP entries refuse removal, rename, attribute changes and writes. A write-mode
 * open is recorded in uploads, and the matching closeFile copies that file into a type-dependent
 * folder below EmbeddedSSHD.getSoftwareRoot(). addOverlaidZip, setupHome and setUploadType prepare
 * a user before a session, and cleanUpHome undoes them.
 */
package no.dravivio.ssh.common;

import com.maverick.crypto.io.UnsignedInteger32;
import com.maverick.crypto.io.UnsignedInteger64;
import com.maverick.sshd.ConfigurationContext;
import com.maverick.sshd.SessionChannel;
import com.maverick.sshd.SftpFile;
import com.maverick.sshd.SftpFileAttributes;
import com.maverick.sshd.platform.AuthenticationProvider;
import com.maverick.sshd.platform.InvalidHandleException;
import com.maverick.sshd.platform.PermissionDeniedException;
import com.maverick.sshd.vfs.VirtualFileSystem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import no.dravivio.common.FileUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.FastArrayList;
import org.apache.commons.collections.Predicate;
import org.apache.commons.collections.map.LinkedMap;

public class ZipOverlaidVfs extends VirtualFileSystem {
	
	/**
	 * Paths of the archives currently overlaid for all users; addOverlaidZip drops an archive's
	 * old entries before adding the same path again.
	 */
	private static List<String> zipFiles = new LinkedList<String>();
	
	/**
	 * Virtual path (home + "/" + entry name) to BackReferencedZipEntry for each entry of each
	 * overlaid archive; being static, it is shared by all sessions, and every ZIP lookup in this
	 * class keys on it.
	 */
	private static Map expandedEntries = new LinkedMap();
	
	/**
	 * Map containing ROOT elements within ZIP file
	 */
	private static Map roots = new LinkedMap();
	
	/**
	 * Map of hashes for each path
	 */
	private static Map hashes = new HashMap();

	/**
	 * Map of native file handles to the paths they were opened for
	 */
	private static Map nativeCache = new HashMap();

	/**
	 * Map containing all open stream (Path, InputStream)
	 */
	private Map openStreams = new HashMap();

	/**
	 * Prepended by getHash to every generated handle.
	 */
	private static final byte[] PREFIXTAG = { 0x5A, 0x4F, 0x46, 0x53 };

	/**
	 * Fixed handle that openDirectory returns for the home directory, so readDirectory can
	 * recognise it with Arrays.equals and merge ZIP roots into the native listing.
	 */
	private static final byte[] ROOT_HASH = "idontbelieveyoucanreadthis".getBytes();

	/**
	 * Map of (uid, entryType) for pending uploads
	 */
	private static Map entryMap = new HashMap();
	
	/**
	 * Created lazily by getHash and never reset, so each digest covers every earlier path and
	 * timestamp this instance hashed.
	 */
	private MessageDigest messageDigester;

	public static final String ZIPENTRY_PERMISSIONS = "r-x------";

	/**
	 * Set that keeps track of all file uploads and the respective path they have been uploaded into
	 */
	private Set uploads = new TreeSet();
	
	/**
	 * Current session id
	 */
	private byte[] sessionId;

	/**
	 * Generate and setup the home() for a new B.TMN.
	 * 
	 * @param bTmn
	 * @throws IOException
	 */
	public static void setupHome(final String bTmn, byte[] authorizedKey) throws IOException{
		// The home comes from TMNAuthenticationProvider, while addOverlaidZip builds "/home/" +
		// bTmn itself.
		final String home = TMNAuthenticationProvider.getHome(bTmn);
		EmbeddedSSHD.log.info("Setting up temporary home for SSH user: " + bTmn + " (" + home + ")");
		File f = new File(home + File.separator + ".ssh");
		
		if(!f.exists()){
			// A failed mkdirs is only logged; the FileOutputStream below then fails and its
			// IOException reaches the caller.
			if(!f.mkdirs()){
				EmbeddedSSHD.log.warn("Failed to create directory: " + f.getAbsolutePath());
			}else{
				EmbeddedSSHD.log.info("Created directory: " + f.getAbsolutePath());
			}
		}
		final File authKeys = new File(f, "authorized_keys");
		FileOutputStream fos = null;
		try {
			// Replaces any existing authorized_keys with exactly the given bytes.
			fos = new FileOutputStream(authKeys);
			fos.write(authorizedKey);
			fos.flush();
		}catch(IOException ioe){
			throw ioe;
		}finally{
			// Closed in finally so the handle is released when the write fails.
			if(fos != null){
				fos.close();
			}
		}
	}
	
	/**
	 * Add a ZIP file into an EmbeddedSSHD instance
	 * @param bTmn
	 * @param zipFilePath
	 * @throws IOException
	 */
	public static void addOverlaidZip(final String bTmn, final String zipFilePath) throws IOException{
		// Keys are built with this prefix, while the lookups in other methods build them from
		// getDefaultPath(), so the two must agree for entries to be found.
		final String home = "/home/" + bTmn;
		// Re-adding an archive first removes the entries it added before, so entries deleted from
		// the archive since then disappear.
		if(zipFiles.contains(zipFilePath)){
			removeOverlaidZip(bTmn, zipFilePath);
		}
		
		// The path is listed even when the file does not exist, in which case no entries are
		// added.
		zipFiles.add(zipFilePath);
		
		final File f = new File(zipFilePath);
		if(f.exists()){
			final ZipFile zf = new ZipFile(f);
			final Enumeration en = zf.entries();
			while(en.hasMoreElements()){
				final ZipEntry ze = (ZipEntry)en.nextElement();
				// For example user "u1" and entry "fw/a.bin" give the key "/home/u1/fw/a.bin".
				expandedEntries.put(home + "/" + ze.getName(), new BackReferencedZipEntry(zf, ze));
				
				final int firstSlash = ze.getName().indexOf('/');
				final int lastSlash = ze.getName().lastIndexOf('/');
				// Equal indexes mean no slash (-1 and -1) or exactly one: "a.txt", "fw/" and
				// "fw/a.bin" pass, while "fw/sub/b.bin" (2 and 6) does not.
				if(lastSlash == firstSlash){
					roots.put(home + "/" + ze.getName(), new BackReferencedZipEntry(zf, ze));
				}
			}
			zf.close();
		}
	}

	/**
	 * Remove a ZIP file from the VFS; a null path removes the entries of every ZIP in the home
	 * 
	 * @param bTmn
	 * @param zipFilePath
	 */
	private static void removeOverlaidZip(final String bTmn, final String zipFilePath){
		final String home = "/home/" + bTmn;
		zipFiles.remove(zipFilePath);
		// The entries the ZIP added before, which may differ from those the file holds now
		final Iterator iter = new ArrayList(expandedEntries.keySet()).iterator();
		while(iter.hasNext()){
			final String key = (String)iter.next();
			// Matches keys under this home; a null zipFilePath matches entries from every archive,
			// otherwise the entry's archive name must equal it.
			if(key.startsWith(home + "/") && (null == zipFilePath || zipFilePath.equals(((BackReferencedZipEntry) expandedEntries.get(key)).getZipName()))){
				expandedEntries.remove(key);
				roots.remove(key);
				hashes.remove(key);
			}
		}
	}
	
	/**
	 * Cleanup the home(), remove all traces of the zipped files
	 * @param bTmn
	 */
	public static void cleanUpHome(final String bTmn){
		EmbeddedSSHD.log.info("Removing temporary home for SSH user: " + bTmn);
		final String home = TMNAuthenticationProvider.getHome(bTmn);
		final File f = new File(home);
		// deleteRecursive runs first, and the explicit delete covers a home directory still
		// present afterwards.
		FileUtil.deleteRecursive(f);
		if(f.exists()){
			f.delete();
		}
		// A null archive path removes every overlaid entry of this home.
		removeOverlaidZip(bTmn, null);
		
		// Clears any pending upload type for this user.
		setUploadType(bTmn, null);
	}
	
	/**
	 * Returns null when the path is not an overlaid entry.
	 */
	protected ZipEntry getZipEntry(final String path) {
		return (ZipEntry) expandedEntries.get(path);
	}
	
	/* (non-Javadoc)
	 * @see com.maverick.sshd.platform.FileSystem#closeFile(byte[])
	 */
	@Override
	public void closeFile(final byte[] hash) throws InvalidHandleException, IOException {
		// Handles created by getHash belong to ZIP entries; any other handle is native.
		if(hashes.containsKey(hash)){
			final String path = (String) hashes.get(hash);
			// Closes the stream that readFile left open for this path, if one was read.
			final InputStream is = (InputStream) openStreams.remove(path);
			if(null != is){
				is.close();
			}
			// Paths containing ".ssh" are closed without logging.
			if(-1 == path.indexOf(".ssh")){
				EmbeddedSSHD.log.info("Closing file: " + path);
			}
			hashes.remove(hash);
		}else{
			// The superclass closes the native file before the upload is moved, so the copy sees
			// the complete file.
			super.closeFile(hash);
			
			final String baseName = (String) nativeCache.remove(hash);
			if(null != baseName){
				if(-1 == baseName.indexOf(".ssh")){
					EmbeddedSSHD.log.info("Closing file: " + baseName);
				}

				// the file close happened within an SSH interaction - see if we should be 'reassigning' the
				// uploaded file...
				final String uid = AuthenticationProvider.getUsername(sessionId);
				// Matches the key that openFile added when it opened this path for writing.
				if(uploads.contains(uid + "|" + baseName)){
					uploads.remove(uid + "|" + baseName);
					// Where the upload was written below the user's home.
					final String uploadedAs = TMNAuthenticationProvider.getHome(uid) + "/" + homeRelative(baseName);
					// Types SW, FW, LIC and MGTAPP go to "/NR/"; any other type, or none, goes to
					// "/". For example type "FW" and path "/home/u1/img.bin" with default path
					// "/home/u1" give softwareRoot + "/NR/img.bin".
					String entryType = (String) entryMap.get(uid);
					if(null == entryType){
						entryType = "/";
					}else if(!"SW".equals(entryType) && !"FW".equals(entryType)
							&& !"LIC".equals(entryType) && !"MGTAPP".equals(entryType)){
						entryType = "/";
					}else{
						entryType = "/NR/";
					}
					final String targetLocation = EmbeddedSSHD.getSoftwareRoot() + entryType + homeRelative(baseName);
					// Both canonical paths must lie below their bases, so a name such as "../x"
					// that resolves outside either base is refused with an IOException.
					if(!isWithin(new File(TMNAuthenticationProvider.getHome(uid)), new File(uploadedAs))
							|| !isWithin(new File(EmbeddedSSHD.getSoftwareRoot() + entryType), new File(targetLocation))){
						EmbeddedSSHD.log.warn("Refusing to move uploaded file '" + baseName + "': location outside of its base directory");
						throw new IOException("Invalid upload location: " + baseName);
					}
					EmbeddedSSHD.log.info("Moving uploaded file '" + baseName + "'\n" +
							"upload location: " + uploadedAs + "\n" +
							"to location: " + targetLocation);
					
					// The uploads entry was removed above, so a failed move is not retried on a
					// later close.
					moveFile(uploadedAs, targetLocation);
				}
			}
		}
	}

	/**
	 * The path below the home: clients send it relative, or absolute under the default path.
	 */
	private String homeRelative(final String path){
		// For example with default path "/home/u1", "/home/u1/fw/a.bin" becomes "fw/a.bin", while
		// "fw/a.bin" is returned unchanged.
		return path.startsWith(getDefaultPath() + "/") ? path.substring(getDefaultPath().length() + 1) : path;
	}

	/**
	 * Check whether a file lies inside the given base directory.
	 * 
	 * @param base
	 * @param target
	 * @return true if target resolves to a location below base
	 * @throws IOException
	 */
	private static boolean isWithin(final File base, final File target) throws IOException{
		// Canonical paths resolve ".." and symbolic links before the comparison.
		final String basePath = base.getCanonicalPath();
		// The trailing separator keeps "/base2/x" from counting as inside "/base", and makes the
		// base itself count as outside.
		final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return target.getCanonicalPath().startsWith(prefix);
	}

	/**
	 * Move an uploaded file from one place to another, this is a utility that moves files to their target locations.
	 * 
	 * @param src
	 * @param target
	 * @throws IOException
	 */
	private void moveFile(final String src, final String target) throws IOException{
		final File fSrc = new File(src);
		final File fTarget = new File(target);
		// An existing target is overwritten with a warning; otherwise its parent directories are
		// created.
		if(fTarget.exists()){
			EmbeddedSSHD.log.warn("Overwriting file: " + fTarget.getAbsolutePath());
		}else{
			fTarget.getParentFile().mkdirs();
		}
		
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		
		try{
			bis = new BufferedInputStream(new FileInputStream(fSrc));
			// false truncates an existing target instead of appending to it.
			bos = new BufferedOutputStream(new FileOutputStream(fTarget, false));
			byte[] buf = new byte[2048];
			int read = 0;
			// Copies in 2048-byte chunks until read returns -1.
			while(-1 < (read = bis.read(buf))){
				bos.write(buf, 0, read);
			}
			bos.flush();
		}catch(IOException ioe){
			throw ioe;
		}finally{
			// The nested finally closes the input even when closing the output throws.
			try{
				if(bos != null){
					bos.close();
				}
			}catch(IOException ioe){
				throw ioe;
			}finally{
				if(bis != null){
					bis.close();
				}
			}
		}
		// Reached only when the copy and both closes succeeded; the result of delete is ignored.
		fSrc.delete(); // delete the source
	}
	
	/* (non-Javadoc)
	 * @see com.maverick.sshd.platform.FileSystem#fileExists(java.lang.String)
	 */
	@Override
	public boolean fileExists(final String path) throws IOException {
		// A native file wins; the overlay is checked only when the superclass finds nothing.
		boolean rc = super.fileExists(path);
		if(!rc){
			rc = (null != expandedEntries.get(path));
		}
		
		return rc;
	}

	/* (non-Javadoc)
	 * @see com.maverick.sshd.platform.FileSystem#getFileAttributes(byte[])
	 */
	@Override
	public SftpFileAttributes getFileAttributes(final byte[] hash) throws IOException, InvalidHandleException {
		SftpFileAttributes rc = null;
		// ZIP handles are turned back into their path and answered by the path overload.
		if(hashes.containsKey(hash)){
			rc = getFileAttributes((String) hashes.get(hash));
		}else{
			rc = super.getFileAttributes(hash);
		}
		
		return rc;
	}

	/* (non-Javadoc)
	 * @see com.maverick.sshd.platform.FileSystem#getFileAttributes(java.lang.String)
	 */
	@Override
	public SftpFileAttributes getFileAttributes(final String path) throws IOException, FileNotFoundException {
		SftpFileAttributes rc = null;
		// Tries the path as given, then as relative to the default path, for example "fw/a.bin" as
		// "/home/u1/fw/a.bin"; otherwise the native attributes are returned.
		if(expandedEntries.containsKey(path)){
			final ZipEntry entry = getZipEntry(path);
			rc = makeAttributes(entry);
		}else{
			if(expandedEntries.containsKey(getDefaultPath() + "/" + path)){
				final ZipEntry entry = getZipEntry(getDefaultPath() + "/" + path);
				rc = makeAttributes(entry);
			}else{
				rc = super.getFileAttributes(path);
			}
		}

		return rc;
	}

	/* (non-Javadoc)
	 * @see com.maverick.sshd.platform.FileSystem#getRealPath(java.lang.String)
	 */
	@Override
	public String getRealPath(final String path) throws IOException, FileNotFoundException {
		String rc = null;

		try{
			rc = super.getRealPath(path);
		}catch(FileNotFoundException fnf){
			// Falls back only for exact overlay keys; a relative ZIP path still fails here.
			if(expandedEntries.containsKey(path)){
				rc = path;
			}else{
				throw fnf;
			}
		}

		return rc;
	}
	
	/* (non-Javadoc)
	 * @see com.maverick.sshd.platform.FileSystem#init(com.maverick.sshd.SessionChannel, com.maverick.sshd.ConfigurationContext)
	 */
	@Override
	public void init(final SessionChannel channel, final ConfigurationContext ctx) throws IOException {
		// Leaves sessionId unset, so the user lookups in openFile and closeFile depend on the
		// other init.
		super.init(channel, ctx);
	}

	/* (non-Javadoc)
	 * @see com.maverick.sshd.platform.FileSystem#init(byte[], com.maverick.sshd.SessionChannel, com.maverick.sshd.ConfigurationContext)
	 */
	@Override
	public void init(final byte[] sessionId, final SessionChannel channel,
			final ConfigurationContext ctx) throws IOException {
		// Stored before super.init so the session is known to later calls.
		this.sessionId = sessionId;
		super.init(sessionId, channel, ctx);
	}

	/* (non-Javadoc)
	 * @see com.maverick.sshd.platform.FileSystem#openFile(java.lang.String, com.maverick.crypto.io.UnsignedInteger32, com.maverick.sshd.SftpFileAttributes)
	 */
	@Override
	public byte[] openFile(final String path, final UnsignedInteger32 flags, final SftpFileAttributes atts)
			throws PermissionDeniedException, FileNotFoundException, IOException {

		byte[] rc = null;
		// Reads of files under ".ssh/" are not logged.
		final boolean printOpenMessage = -1 == path.indexOf(".ssh/");
		
		// if this open request is a "write", we should add this as yet more candidates for "reassignment"
		// once things come in our way...
		if(0 != (flags.longValue() & 0x00000002L)) {
			EmbeddedSSHD.log.info("Open file for writing: " + path);
			
			final String uid = AuthenticationProvider.getUsername(sessionId);
			// Users without a registered upload are refused before anything is created on disk.
			if(!TMNAccessManager.isRegistered(uid)){
				EmbeddedSSHD.log.warn("Attempt to upload file into SSHDaemon without a prior registration of upload: " + path + 
						" from " + AuthenticationProvider.getUsername(sessionId) + "@" + AuthenticationProvider.getRemoteAddress(sessionId));
				throw new PermissionDeniedException("No upload registered for file: " + path);
			}
			// Parent directories are created so that the superclass can create the file inside
			// them.
			File f = new File(TMNAuthenticationProvider.getHome(uid) + "/" + homeRelative(path));
			File p = f.getParentFile();
			p.mkdirs();
			
			// Stores the path as the client sent it, which closeFile later matches.
			uploads.add(uid + "|" + path);
		}else{
			if(printOpenMessage){
				EmbeddedSSHD.log.info("Open file for reading: " + path + " (" + atts.getSize().longValue() + " bytes)");
			}
		}
		
		// An exact or home-relative overlay path gets a fresh ZIP handle on each open; any other
		// path is opened natively.
		if(expandedEntries.containsKey(path)){
			rc = getHash(path, true);
		}else{
			if(expandedEntries.containsKey(getDefaultPath() + "/" + path)){
				rc = getHash(getDefaultPath() + "/" + path, true);
			}else{
				rc = super.openFile(path, flags, atts);
				// Remembers the native handle so closeFile can find the upload path.
				nativeCache.put(rc, path);
			}
		}
		
		return rc;
	}

	/* (non-Javadoc)
	 * @see com.maverick.sshd.platform.FileSystem#openDirectory(java.lang.String)
	 */
	@Override
	public byte[] openDirectory(final String path) throws PermissionDeniedException, FileNotFoundException, IOException {
		byte[] rc = null;
		// The home listing gets the fixed ROOT_HASH, and the real native handle is stored for
		// readDirectory to use.
		if(getDefaultPath().equals(path)){
			rc = ROOT_HASH;
			roots.put(path + "/ROOT", super.openDirectory(path));
		}else{
			if(expandedEntries.containsKey(path)){
				// Directory handles are reused when one exists (recalc false) instead of being
				// regenerated.
				rc = getHash(path, false);
			}else{
				rc = super.openDirectory(path);
				
			}
		}
		
		return rc;
	}
	
	private byte[] getHash(final String path, final boolean recalc){
		byte[] rc = null;
		if(!recalc){
			rc = (byte[]) hashes.get(path); 
		}

		if(null == rc){
			// On NoSuchAlgorithmException only a warning with the system properties is logged.
			if(null == messageDigester){
				// obtain a message digester (once)
				try{
					messageDigester = MessageDigest.getInstance("MD5");
				}catch(NoSuchAlgorithmException e){
					// log the properties
					StringWriter sw = new StringWriter(System.getProperties().size() * 100);
					PrintWriter pw = new PrintWriter(sw);
					System.getProperties().list(pw);
					EmbeddedSSHD.log.warn("Unable to initialize MD5 digest algorithm!\n"
							+ "Something is seriously wrong with your JRE installation, please review the properties and ensure" +
									"that they are in accordance with the requirements:\n" + sw.toString());
				}
			}
			
			try{
				// digest both the timestamp and path to add more 'entropy' to the hashes...
				messageDigester.update((System.currentTimeMillis() + "" + path).getBytes());
				// Digesting a clone leaves the accumulated state in messageDigester for the next
				// call, since digest() resets the digester it runs on.
				final MessageDigest mdcopy = (MessageDigest) messageDigester.clone(); 
				rc = mdcopy.digest();
			}catch(CloneNotSupportedException cnse){
				// log the properties and fall back to padding the path... 
				StringWriter sw = new StringWriter(System.getProperties().size() * 100);
				PrintWriter pw = new PrintWriter(sw);
				System.getProperties().list(pw);
				EmbeddedSSHD.log.warn("Unable to clone MD5 message digester!\n"
						+ "Something is seriously wrong with your JRE installation, please review the properties and ensure" +
								"that they are in accordance with the requirements:\n" + sw.toString());
				
				// Fallback handle built from the path bytes, sized so that with the four-byte
				// prefix it totals 256 bytes.
				rc = new byte[256 - PREFIXTAG.length];
				System.arraycopy(path.getBytes(), 0, rc, 0, rc.length);
			}
			final byte[] tmp = rc;
			// An MD5 digest of 16 bytes becomes a 20-byte handle after the prefix is added.
			rc = new byte[tmp.length + PREFIXTAG.length];
			System.arraycopy(PREFIXTAG, 0, rc, 0, PREFIXTAG.length);
			System.arraycopy(tmp, 0, rc, PREFIXTAG.length, tmp.length);
			
			// Registers the handle so later calls can find the path it was issued for.
			hashes.put(rc, path);
		}
		
		return rc;
	}

	/* (non-Javadoc)
	 * @see com.maverick.sshd.platform.FileSystem#readDirectory(byte[])
	 */
	@Override
	public SftpFile[] readDirectory(final byte[] hash) throws InvalidHandleException, EOFException, IOException {
		SftpFile[] rc = null;
		// Listing the home: native entries first, followed by the ZIP roots.
		if(Arrays.equals(hash, ROOT_HASH)){
			// add all "roots" from all ZIP files (including the home itself) to the native dir
			
			final List l = new FastArrayList();
			final String home = getDefaultPath();
			Iterator iter = roots.keySet().iterator();
			while(iter.hasNext()) {
				final String key = (String) iter.next();
				// Takes this home's ZIP roots and leaves out the stored native handle.
				if(key.startsWith(home + "/") && !key.equals(home + "/ROOT")){
					l.add(roots.get(key));
				}
			}
			
			final SftpFile[] physical = super.readDirectory((byte[]) roots.get(home + "/ROOT"));
			
			// For example 3 native entries and 2 ZIP roots give 5 entries, with the roots at
			// indexes 3 and 4.
			rc = new SftpFile[l.size() + physical.length];
			System.arraycopy(physical, 0, rc, 0, physical.length);
			int i = physical.length;
			final Iterator rootIter = l.iterator();
			while(rootIter.hasNext()){
				final BackReferencedZipEntry ze = (BackReferencedZipEntry)rootIter.next();
				SftpFileAttributes atts = makeAttributes(ze);
				// Named by the entry name, such as "fw/" or "fw/a.bin".
				SftpFile file = new SftpFile(ze.getName(), atts);
				rc[i] = file;
				++i;
			}
		}else{
			// A ZIP directory handle resolves to the path it was opened for.
			final String path = (String) hashes.get(hash);
			if(null != path){
				BackReferencedZipEntry ze = (BackReferencedZipEntry) expandedEntries.get(path);
				final ZipFile zf = ze.getZipFile();
				final List l = new FastArrayList();
				final Enumeration en = zf.entries();
				final String subPath = ze.getName();
				// The part of the path before the entry name, used to rebuild each listed entry's
				// virtual path.
				String home = path.substring(0, path.indexOf(ze.getName()));
				
				while(en.hasMoreElements()){
					final ZipEntry entry = (ZipEntry)en.nextElement();
					// Matches by name prefix at any depth and includes the directory itself: "fw/"
					// lists "fw/", "fw/a.bin" and "fw/sub/b.bin".
					if(entry.getName().startsWith(subPath)){
						l.add(entry);
					}
				}
				
				rc = new SftpFile[l.size()];
				int i=0;
				final Iterator iter = l.iterator();
				while(iter.hasNext()){
					final ZipEntry entry = (ZipEntry)iter.next();
					final String mockPath = home + "/" + entry.getName();
					SftpFileAttributes atts = getFileAttributes(mockPath);
					rc[i] = new SftpFile(mockPath, atts);
					++i;
				}
			}
		}
		
		// A handle matching neither case is listed by the superclass.
		if(null == rc){
			rc = super.readDirectory(hash);
		}
		
		return rc;
	}

	private SftpFileAttributes makeAttributes(ZipEntry ze) {
		SftpFileAttributes rc = new SftpFileAttributes();
		// Directories get only type and permission bits; files also get their size and, in
		// seconds, their entry time as both access and modify time, so 5000 ms becomes 5.
		if(ze.isDirectory()){
			rc.setPermissions(new UnsignedInteger32(040700)); // 040000 + 700 permissions for dirs
		}else{
			rc.setSize(new UnsignedInteger64(ze.getSize()));
			rc.setTimes(new UnsignedInteger32(ze.getTime() / 1000), new UnsignedInteger32(ze.getTime() / 1000));
			rc.setPermissions(new UnsignedInteger32(0100700)); // 0100000 + 700 permissions for files
		}
		
		return rc;
	}

	/* (non-Javadoc)
	 * @see com.maverick.sshd.platform.FileSystem#readFile(byte[], com.maverick.crypto.io.UnsignedInteger64, byte[], int, int)
	 */
	@Override
	public int readFile(final byte[] hash, final UnsignedInteger64 offset, final byte[] buffer, final int start, final int numBytesToRead)
			throws InvalidHandleException, EOFException, IOException {
		int rc = 0;
		// find the hash
		final Object o = CollectionUtils.find(hashes.keySet(), new Predicate(){
			public boolean evaluate(final Object candidate){
				return Arrays.equals(hash, (byte[]) candidate);
			}
		});

		if(null != o){
			final String path = (String) hashes.get(o);
			InputStream is = (InputStream) openStreams.get(path);
			// The offset is applied only to a newly opened stream; later calls continue where the
			// last read stopped, so requests must come in consecutive ranges.
			final boolean justOpened = (is == null);
			
			final BackReferencedZipEntry entry = (BackReferencedZipEntry) expandedEntries.get(path);
			if(null == is){
				is = entry.getZipFile().getInputStream(entry);
				
				openStreams.put(path, is);
			}

			// An offset at or past the entry size ends the read with EOFException.
			if(offset.longValue() < entry.getSize()){
				if(justOpened){
					// skip "offset" bytes - only if offset is > 0!
					if(0 < offset.longValue()){
						final long skipped = is.skip(offset.longValue()); 
						// A short skip is only logged and reading continues from wherever the
						// stream stands.
						if(skipped != offset.longValue()){
							EmbeddedSSHD.log.warn("Failed to skip " + offset.longValue() + " bytes in ZIP stream - only got: " + skipped + ". Will attempt to continue: download might fail/have CRC errors.");
						}
					}
				}

				final byte[] tempBuffer = new byte[numBytesToRead];
				int cur = 0;
				int read = 0;
				// Reads until the stream ends, the entry is used up or the request is filled: with
				// size 100, offset 60 and 64 bytes requested, it stops after 40.
				while(-1 < read && 0 < (entry.getSize() - cur - offset.longValue()) && 0 < (numBytesToRead - cur)){
					// Even at this stage we should make sure that we read everything from the is, it can take multiple reads...
					read = is.read(tempBuffer, cur, numBytesToRead - cur);
					
					if(-1 < read){
						cur += read;
					}
				}
				
				rc = cur;
				// The bytes are copied into the caller's buffer starting at start.
				System.arraycopy(tempBuffer, 0, buffer, start, rc);
			}else{
				throw new EOFException();
			}

			if(EmbeddedSSHD.log.isDebugEnabled()){
				EmbeddedSSHD.log.debug("Read " + rc + " (tot:" + (offset.longValue() + rc) +") bytes from " + path + " (total size: " + entry.getSize() + " bytes)");
			}
		}else{
			// Native handles are read by the superclass.
			rc = super.readFile(hash, offset, buffer, start, numBytesToRead);
			if(EmbeddedSSHD.log.isDebugEnabled()){
				EmbeddedSSHD.log.debug("Read " + rc + " (tot:" + (offset.longValue() + rc) +") bytes from " + nativeCache.get(hash));
			}
		}
		
		return rc;

	}

	/* (non-Javadoc)
	 * @see com.maverick.sshd.platform.FileSystem#removeDirectory(java.lang.String)
	 */
	@Override
	public void removeDirectory(final String path) throws PermissionDeniedException, FileNotFoundException, IOException {
		// Only exact overlay keys are refused; any other path goes to the superclass.
		if(expandedEntries.containsKey(path)){
			throw new PermissionDeniedException("Cannot remove directory within ZIP file.");
		}
		
		super.removeDirectory(path);
	}

	/* (non-Javadoc)
	 * @see com.maverick.sshd.platform.FileSystem#removeFile(java.lang.String)
	 */
	@Override
	public void removeFile(final String path) throws PermissionDeniedException, IOException, FileNotFoundException {
		// Only exact overlay keys are refused; any other path goes to the superclass.
		if(expandedEntries.containsKey(path)){
			throw new PermissionDeniedException("Cannot remove file within ZIP file.");
		}
		
		super.removeFile(path);
	}

	/* (non-Javadoc)
	 * @see com.maverick.sshd.platform.FileSystem#renameFile(java.lang.String, java.lang.String)
	 */
	@Override
	public void renameFile(final String from, final String to) throws PermissionDeniedException, FileNotFoundException, IOException {
		// Only the source is checked against the overlay entries.
		if(expandedEntries.containsKey(from)){
			throw new PermissionDeniedException("Cannot rename files within ZIP file.");
		}
		
		super.renameFile(from, to);
	}

	/* (non-Javadoc)
	 * @see com.maverick.sshd.platform.FileSystem#setFileAttributes(byte[], com.maverick.sshd.SftpFileAttributes)
	 */
	@Override
	public void setFileAttributes(final byte[] hash, final SftpFileAttributes attributes) throws PermissionDeniedException, IOException,
			InvalidHandleException {
		// Handles from getHash are refused; native handles go to the superclass.
		if(hashes.containsKey(hash)){
			throw new PermissionDeniedException("Cannot set attributes on files within ZIP file.");
		}

		super.setFileAttributes(hash, attributes);
	}

	/* (non-Javadoc)
	 * @see com.maverick.sshd.platform.FileSystem#setFileAttributes(java.lang.String, com.maverick.sshd.SftpFileAttributes)
	 */
	@Override
	public void setFileAttributes(final String path, final SftpFileAttributes attributes) throws PermissionDeniedException, IOException,
			FileNotFoundException {
		// Only exact overlay keys are refused.
		if(expandedEntries.containsKey(path)){
			throw new PermissionDeniedException("Cannot set file attributes on files within ZIP files.");
		}

		super.setFileAttributes(path, attributes);
	}

	/* (non-Javadoc)
	 * @see com.maverick.sshd.platform.FileSystem#writeFile(byte[], com.maverick.crypto.io.UnsignedInteger64, byte[], int, int)
	 */
	@Override
	public void writeFile(final byte[] hash, final UnsignedInteger64 offset, final byte[] buffer, final int start, final int numBytesToWrite)
			throws InvalidHandleException, IOException {

		// ZIP handles cannot be written, even when the file was opened with the write flag.
		if(hashes.containsKey(hash)){
			throw new IOException("Cannot write files within ZIP files.");
		}
		
		super.writeFile(hash, offset, buffer, start, numBytesToWrite);
	}
	
	/**
	 * Set the type of file the VFS is about to receive; a null type clears it
	 * 
	 * @param uid
	 * @param entryType
	 */
	public static void setUploadType(final String uid, final String entryType){
		// A null type clears the entry, as cleanUpHome does.
		if(null == entryType){
			entryMap.remove(uid);
		}else{
			// Each user holds one pending type; replacing it logs the old value.
			if(entryMap.containsKey(uid)){
				String old = (String) entryMap.remove(uid);
				EmbeddedSSHD.log.warn("Overwriting upload type for " + uid + " (was: " + old + ", new: " + entryType  + ")"); 
			}
			entryMap.put(uid, entryType);
		}
	}
}
