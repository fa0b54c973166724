/*
 * Stand-in for the Maverick SSHD library (not served by any registry here): only what this
 * project calls, with the SSH protocol handed to Apache MINA SSHD. See the README.
 */
package com.maverick.sshd.vfs;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.maverick.crypto.io.UnsignedInteger32;
import com.maverick.crypto.io.UnsignedInteger64;
import com.maverick.sshd.ConfigurationContext;
import com.maverick.sshd.SessionChannel;
import com.maverick.sshd.SftpFile;
import com.maverick.sshd.SftpFileAttributes;
import com.maverick.sshd.platform.AuthenticationProvider;
import com.maverick.sshd.platform.InvalidHandleException;
import com.maverick.sshd.platform.PermissionDeniedException;

/**
 * The native file system of an sftp session: real files under the user's home, which the session
 * sees as /home/&lt;user&gt; (its default path); relative paths resolve against it. Handles are
 * byte arrays, and every later call gets the very array that was returned.
 */
public class VirtualFileSystem {
  private static final long WRITE = 0x02, CREATE = 0x08, TRUNCATE = 0x10, EXCLUSIVE = 0x20;
  private final Map<byte[], Object> handles = new HashMap<byte[], Object>();
  private long handleCount;
  private File home;
  private String defaultPath;

  public void init(SessionChannel channel, ConfigurationContext ctx) throws IOException {
    init(channel.getSessionId(), channel, ctx);
  }

  public void init(byte[] sessionId, SessionChannel channel, ConfigurationContext ctx) throws IOException {
    String user = AuthenticationProvider.getUsername(sessionId);
    home = new File(ctx.getAuthenticationProvider().getHomeDirectory(sessionId, user));
    defaultPath = "/home/" + user;
  }

  /** @return /home/&lt;user&gt;, where the session starts */
  public String getDefaultPath() {
    return defaultPath;
  }

  /** @return the path, absolute and normalized, of an existing file */
  public String getRealPath(String path) throws IOException, FileNotFoundException {
    String rc = virtual(path);
    if (!toNative(rc).exists()) {
      throw new FileNotFoundException(path);
    }
    return rc;
  }

  public boolean fileExists(String path) throws IOException {
    try {
      return toNative(path).exists();
    } catch (FileNotFoundException e) {
      return false;
    }
  }

  public SftpFileAttributes getFileAttributes(String path) throws IOException, FileNotFoundException {
    return attributes(toNative(path));
  }

  public SftpFileAttributes getFileAttributes(byte[] handle) throws IOException, InvalidHandleException {
    Object o = handle(handle);
    return attributes((o instanceof OpenFile) ? ((OpenFile) o).file : (File) o);
  }

  public byte[] openFile(String path, UnsignedInteger32 flags, SftpFileAttributes attrs)
      throws PermissionDeniedException, FileNotFoundException, IOException {
    File f = toNative(path);
    long fl = flags.longValue();
    if (f.isDirectory() || (!f.exists() && 0 == (fl & CREATE))) {
      throw new FileNotFoundException(path);
    }
    if (f.exists() && 0 != (fl & CREATE) && 0 != (fl & EXCLUSIVE)) {
      throw new IOException("File exists: " + path);
    }
    RandomAccessFile raf = new RandomAccessFile(f, (0 != (fl & WRITE)) ? "rw" : "r");
    if (0 != (fl & TRUNCATE)) {
      raf.setLength(0);
    }
    return newHandle(new OpenFile(f, raf));
  }

  public byte[] openDirectory(String path) throws PermissionDeniedException, FileNotFoundException, IOException {
    File f = toNative(path);
    if (!f.isDirectory()) {
      throw new FileNotFoundException(path);
    }
    return newHandle(f);
  }

  /** @return the whole listing of an open directory */
  public SftpFile[] readDirectory(byte[] handle) throws InvalidHandleException, EOFException, IOException {
    Object o = handle(handle);
    if (!(o instanceof File)) {
      throw new InvalidHandleException("Not a directory handle");
    }
    File[] children = ((File) o).listFiles();
    if (null == children) {
      throw new IOException("Cannot list " + o);
    }
    SftpFile[] rc = new SftpFile[children.length];
    for (int i = 0; i < children.length; i++) {
      rc[i] = new SftpFile(children[i].getName(), attributes(children[i]));
    }
    return rc;
  }

  public int readFile(byte[] handle, UnsignedInteger64 offset, byte[] buffer, int start, int numBytesToRead)
      throws InvalidHandleException, EOFException, IOException {
    RandomAccessFile raf = file(handle);
    raf.seek(offset.longValue());
    int rc = raf.read(buffer, start, numBytesToRead);
    if (rc < 0) {
      throw new EOFException();
    }
    return rc;
  }

  public void writeFile(byte[] handle, UnsignedInteger64 offset, byte[] buffer, int start, int numBytesToWrite)
      throws InvalidHandleException, IOException {
    RandomAccessFile raf = file(handle);
    raf.seek(offset.longValue());
    raf.write(buffer, start, numBytesToWrite);
  }

  /** Close a handle; one that this file system never issued is ignored. */
  public void closeFile(byte[] handle) throws InvalidHandleException, IOException {
    Object o;
    synchronized (handles) {
      o = handles.remove(handle);
    }
    if (o instanceof OpenFile) {
      ((OpenFile) o).raf.close();
    }
  }

  public void removeFile(String path) throws PermissionDeniedException, IOException, FileNotFoundException {
    File f = toNative(path);
    if (!f.isFile()) {
      throw new FileNotFoundException(path);
    }
    Files.delete(f.toPath());
  }

  public void removeDirectory(String path) throws PermissionDeniedException, FileNotFoundException, IOException {
    File f = toNative(path);
    if (!f.isDirectory()) {
      throw new FileNotFoundException(path);
    }
    Files.delete(f.toPath());
  }

  public void renameFile(String from, String to) throws PermissionDeniedException, FileNotFoundException, IOException {
    File f = toNative(from);
    if (!f.exists()) {
      throw new FileNotFoundException(from);
    }
    Files.move(f.toPath(), toNative(to).toPath());
  }

  public void setFileAttributes(String path, SftpFileAttributes attributes)
      throws PermissionDeniedException, IOException, FileNotFoundException {
    File f = toNative(path);
    if (!f.exists()) {
      throw new FileNotFoundException(path);
    }
    setAttributes(f, attributes);
  }

  public void setFileAttributes(byte[] handle, SftpFileAttributes attributes)
      throws PermissionDeniedException, IOException, InvalidHandleException {
    Object o = handle(handle);
    setAttributes((o instanceof OpenFile) ? ((OpenFile) o).file : (File) o, attributes);
  }

  private static void setAttributes(File f, SftpFileAttributes attributes) throws IOException {
    if (null != attributes.getPermissions()) {
      Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
      for (PosixFilePermission p : PosixFilePermission.values()) {
        if (0 != (attributes.getPermissions().longValue() & (0400 >> p.ordinal()))) {
          perms.add(p);
        }
      }
      Files.setPosixFilePermissions(f.toPath(), perms);
    }
    if (null != attributes.getModifiedTime()) {
      f.setLastModified(attributes.getModifiedTime().longValue() * 1000);
    }
  }

  private static SftpFileAttributes attributes(File f) throws IOException {
    if (!f.exists()) {
      throw new FileNotFoundException(f.getName());
    }
    long mode = f.isDirectory() ? 040000 : 0100000;
    for (PosixFilePermission p : Files.getPosixFilePermissions(f.toPath())) {
      mode |= 0400 >> p.ordinal();
    }
    SftpFileAttributes rc = new SftpFileAttributes();
    rc.setPermissions(new UnsignedInteger32(mode));
    rc.setSize(new UnsignedInteger64(f.length()));
    rc.setTimes(new UnsignedInteger32(f.lastModified() / 1000), new UnsignedInteger32(f.lastModified() / 1000));
    return rc;
  }

  /** @return the path made absolute against the default path and normalized */
  private String virtual(String path) {
    String rc = path.startsWith("/") ? path : getDefaultPath() + "/" + path;
    return Paths.get(rc).normalize().toString();
  }

  /** @return the native file of a path; a path outside the home is not found */
  private File toNative(String path) throws FileNotFoundException {
    String p = virtual(path);
    if (p.equals(getDefaultPath())) {
      return home;
    }
    if (!p.startsWith(getDefaultPath() + "/")) {
      throw new FileNotFoundException(path);
    }
    return new File(home, p.substring(getDefaultPath().length() + 1));
  }

  private byte[] newHandle(Object o) {
    synchronized (handles) {
      byte[] rc = ByteBuffer.allocate(8).putLong(++handleCount).array();
      handles.put(rc, o);
      return rc;
    }
  }

  private Object handle(byte[] handle) throws InvalidHandleException {
    Object rc;
    synchronized (handles) {
      rc = handles.get(handle);
    }
    if (null == rc) {
      throw new InvalidHandleException("Invalid handle");
    }
    return rc;
  }

  private RandomAccessFile file(byte[] handle) throws InvalidHandleException {
    Object o = handle(handle);
    if (!(o instanceof OpenFile)) {
      throw new InvalidHandleException("Not a file handle");
    }
    return ((OpenFile) o).raf;
  }

  private static final class OpenFile {
    final File file;
    final RandomAccessFile raf;

    OpenFile(File file, RandomAccessFile raf) {
      this.file = file;
      this.raf = raf;
    }
  }
}
