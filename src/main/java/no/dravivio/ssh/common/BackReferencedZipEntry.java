package no.dravivio.ssh.common;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A ZIP entry that knows its ZIP file, and opens it again when it is read after the ZipFile it
 * came from was closed.
 */
public class BackReferencedZipEntry extends ZipEntry {
  private final String zipName;
  private ZipFile zip;

  public BackReferencedZipEntry(ZipFile zf, ZipEntry ze) {
    super(ze);
    zipName = zf.getName();
  }

  /** @return the path of the ZIP file */
  public String getZipName() {
    return zipName;
  }

  /** @return the ZIP file, open */
  public synchronized ZipFile getZipFile() throws IOException {
    if (null == zip) {
      zip = new ZipFile(zipName);
    }
    return zip;
  }
}
