/*
 * Stand-in for the Maverick SSHD library (not served by any registry here): only what this
 * project calls, with the SSH protocol handed to Apache MINA SSHD. See the README.
 */
package com.maverick.sshd;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;

import com.maverick.crypto.io.UnsignedInteger32;
import com.maverick.crypto.io.UnsignedInteger64;
import com.maverick.sshd.platform.InvalidHandleException;
import com.maverick.sshd.platform.PermissionDeniedException;
import com.maverick.sshd.vfs.VirtualFileSystem;

/**
 * The sftp subsystem: SFTP version 3 packets, answered through the configured VirtualFileSystem.
 * A READDIR gets the whole listing once per open handle, then EOF.
 */
class SftpSubsystem implements Command, Runnable {
  private static final int INIT = 1, VERSION = 2, OPEN = 3, CLOSE = 4, READ = 5, WRITE = 6, LSTAT = 7, FSTAT = 8,
      SETSTAT = 9, FSETSTAT = 10, OPENDIR = 11, READDIR = 12, REMOVE = 13, RMDIR = 15, REALPATH = 16, STAT = 17,
      RENAME = 18, STATUS = 101, HANDLE = 102, DATA = 103, NAME = 104, ATTRS = 105;
  private static final int OK = 0, EOF = 1, NO_SUCH_FILE = 2, PERMISSION_DENIED = 3, FAILURE = 4, OP_UNSUPPORTED = 8;
  private static final int ATTR_SIZE = 0x01, ATTR_UIDGID = 0x02, ATTR_PERMISSIONS = 0x04, ATTR_ACMODTIME = 0x08,
      ATTR_EXTENDED = 0x80000000;
  private final ConfigurationContext ctx;
  /** the handles issued, by their bytes: every request gets the very array that was returned */
  private final Map<ByteBuffer, byte[]> handles = new HashMap<ByteBuffer, byte[]>();
  private final Set<ByteBuffer> listed = new HashSet<ByteBuffer>();
  private VirtualFileSystem vfs;
  private DataInputStream in;
  private OutputStream out;
  private ExitCallback exitCallback;

  SftpSubsystem(ConfigurationContext ctx) {
    this.ctx = ctx;
  }

  public void setInputStream(InputStream in) {
    this.in = new DataInputStream(in);
  }

  public void setOutputStream(OutputStream out) {
    this.out = out;
  }

  public void setErrorStream(OutputStream err) {
    // sftp writes no errors there
  }

  public void setExitCallback(ExitCallback callback) {
    exitCallback = callback;
  }

  public void start(ChannelSession channel, Environment env) throws IOException {
    try {
      vfs = ctx.fileSystemProvider.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IOException("Cannot create file system", e);
    }
    vfs.init(new SessionChannel(channel, channel.getSession().getSessionId(), null), ctx);
    new Thread(this, "sftp-" + channel.getSession().getUsername()).start();
  }

  public void destroy(ChannelSession channel) {
    try {
      in.close();
    } catch (IOException ignored) {
      // closing anyway
    }
  }

  public void run() {
    try {
      while (true) {
        byte[] packet = new byte[in.readInt()];
        in.readFully(packet);
        ByteBuffer req = ByteBuffer.wrap(packet);
        int type = req.get() & 0xff;
        if (INIT == type) {
          send(reply(VERSION).putInt(3));
          continue;
        }
        int id = req.getInt();
        try {
          send(process(type, id, req));
        } catch (FileNotFoundException e) {
          send(status(id, NO_SUCH_FILE, "No such file: " + e.getMessage()));
        } catch (PermissionDeniedException e) {
          send(status(id, PERMISSION_DENIED, e.getMessage()));
        } catch (EOFException e) {
          send(status(id, EOF, "End of file"));
        } catch (IOException | RuntimeException e) {
          send(status(id, FAILURE, String.valueOf(e.getMessage())));
        }
      }
    } catch (IOException e) {
      // the client closed the channel
    }
    exitCallback.onExit(0);
  }

  private ByteBuffer process(int type, int id, ByteBuffer req) throws IOException {
    switch (type) {
      case OPEN: {
        String path = string(req);
        UnsignedInteger32 flags = new UnsignedInteger32(req.getInt() & 0xffffffffL);
        return handle(id, vfs.openFile(path, flags, attributes(req)));
      }
      case OPENDIR:
        return handle(id, vfs.openDirectory(string(req)));
      case CLOSE: {
        byte[] h = handle(req);
        handles.remove(ByteBuffer.wrap(h));
        listed.remove(ByteBuffer.wrap(h));
        vfs.closeFile(h);
        return status(id, OK, "");
      }
      case READ: {
        byte[] h = handle(req);
        long offset = req.getLong();
        byte[] buf = new byte[Math.min(req.getInt(), 256 * 1024)];
        int n = vfs.readFile(h, new UnsignedInteger64(offset), buf, 0, buf.length);
        if (n <= 0 && buf.length > 0) {
          throw new EOFException();
        }
        return reply(DATA, n + 4).putInt(id).putInt(n).put(buf, 0, n);
      }
      case WRITE: {
        byte[] h = handle(req);
        long offset = req.getLong();
        byte[] data = bytes(req);
        vfs.writeFile(h, new UnsignedInteger64(offset), data, 0, data.length);
        return status(id, OK, "");
      }
      case STAT:
      case LSTAT:
        return attrs(id, vfs.getFileAttributes(string(req)));
      case FSTAT:
        return attrs(id, vfs.getFileAttributes(handle(req)));
      case SETSTAT: {
        String path = string(req);
        vfs.setFileAttributes(path, attributes(req));
        return status(id, OK, "");
      }
      case FSETSTAT: {
        byte[] h = handle(req);
        vfs.setFileAttributes(h, attributes(req));
        return status(id, OK, "");
      }
      case READDIR: {
        byte[] h = handle(req);
        if (!listed.add(ByteBuffer.wrap(h))) {
          throw new EOFException();
        }
        return names(id, vfs.readDirectory(h));
      }
      case REMOVE:
        vfs.removeFile(string(req));
        return status(id, OK, "");
      case RMDIR:
        vfs.removeDirectory(string(req));
        return status(id, OK, "");
      case RENAME: {
        String from = string(req);
        vfs.renameFile(from, string(req));
        return status(id, OK, "");
      }
      case REALPATH: {
        String path = vfs.getRealPath(string(req));
        return names(id, new SftpFile[] {new SftpFile(path, new SftpFileAttributes())});
      }
      // Any packet type without a case above, MKDIR among them, gets OP_UNSUPPORTED in this stub,
      // while the Maverick SFTP subsystem creates directories on MKDIR.
      default:
        return status(id, OP_UNSUPPORTED, "Operation not supported");
    }
  }

  private ByteBuffer reply(int type) {
    return reply(type, 0);
  }

  private ByteBuffer reply(int type, int size) {
    return ByteBuffer.allocate(size + 1024).put((byte) type);
  }

  private void send(ByteBuffer reply) throws IOException {
    DataOutputStream dos = new DataOutputStream(out);
    dos.writeInt(reply.position());
    dos.write(reply.array(), 0, reply.position());
    dos.flush();
  }

  private ByteBuffer status(int id, int code, String message) {
    return putString(putString(reply(STATUS, message.length() * 3).putInt(id).putInt(code), message), "");
  }

  private ByteBuffer handle(int id, byte[] handle) {
    handles.put(ByteBuffer.wrap(handle), handle);
    return putBytes(reply(HANDLE, handle.length).putInt(id), handle);
  }

  private ByteBuffer attrs(int id, SftpFileAttributes attrs) {
    return putAttributes(reply(ATTRS).putInt(id), attrs);
  }

  private ByteBuffer names(int id, SftpFile[] files) {
    int size = 0;
    for (SftpFile f : files) {
      size += 2 * f.filename.getBytes(StandardCharsets.UTF_8).length + 128;
    }
    ByteBuffer rc = reply(NAME, size).putInt(id).putInt(files.length);
    for (SftpFile f : files) {
      putString(rc, f.filename);
      putString(rc, longname(f));
      putAttributes(rc, f.attributes);
    }
    return rc;
  }

  private static String longname(SftpFile f) {
    long mode = (null == f.attributes.permissions) ? 0 : f.attributes.permissions.longValue();
    StringBuilder sb = new StringBuilder((040000 == (mode & 0170000)) ? "d" : "-");
    for (int bit = 8; bit >= 0; bit--) {
      sb.append((0 != (mode & (1 << bit))) ? "rwx".charAt((8 - bit) % 3) : '-');
    }
    return sb + " 1 0 0 " + f.attributes.getSize().longValue() + " " + f.filename;
  }

  private static ByteBuffer putAttributes(ByteBuffer b, SftpFileAttributes a) {
    int flags = ((null != a.size) ? ATTR_SIZE : 0) | ((null != a.permissions) ? ATTR_PERMISSIONS : 0)
        | ((null != a.modifiedTime) ? ATTR_ACMODTIME : 0);
    b.putInt(flags);
    if (null != a.size) {
      b.putLong(a.size.longValue());
    }
    if (null != a.permissions) {
      b.putInt((int) a.permissions.longValue());
    }
    if (null != a.modifiedTime) {
      b.putInt((int) ((null != a.accessedTime) ? a.accessedTime : a.modifiedTime).longValue());
      b.putInt((int) a.modifiedTime.longValue());
    }
    return b;
  }

  private static SftpFileAttributes attributes(ByteBuffer b) {
    SftpFileAttributes rc = new SftpFileAttributes();
    int flags = b.getInt();
    if (0 != (flags & ATTR_SIZE)) {
      rc.setSize(new UnsignedInteger64(b.getLong()));
    }
    if (0 != (flags & ATTR_UIDGID)) {
      b.getLong();
    }
    if (0 != (flags & ATTR_PERMISSIONS)) {
      rc.setPermissions(new UnsignedInteger32(b.getInt() & 0xffffffffL));
    }
    if (0 != (flags & ATTR_ACMODTIME)) {
      rc.setTimes(new UnsignedInteger32(b.getInt() & 0xffffffffL), new UnsignedInteger32(b.getInt() & 0xffffffffL));
    }
    if (0 != (flags & ATTR_EXTENDED)) {
      for (int i = b.getInt(); i > 0; i--) {
        bytes(b);
        bytes(b);
      }
    }
    return rc;
  }

  private byte[] handle(ByteBuffer req) throws InvalidHandleException {
    byte[] rc = handles.get(ByteBuffer.wrap(bytes(req)));
    if (null == rc) {
      throw new InvalidHandleException("Invalid handle");
    }
    return rc;
  }

  private static byte[] bytes(ByteBuffer b) {
    byte[] rc = new byte[b.getInt()];
    b.get(rc);
    return rc;
  }

  private static String string(ByteBuffer b) {
    return new String(bytes(b), StandardCharsets.UTF_8);
  }

  private static ByteBuffer putBytes(ByteBuffer b, byte[] data) {
    return b.putInt(data.length).put(data);
  }

  private static ByteBuffer putString(ByteBuffer b, String s) {
    return putBytes(b, s.getBytes(StandardCharsets.UTF_8));
  }
}
