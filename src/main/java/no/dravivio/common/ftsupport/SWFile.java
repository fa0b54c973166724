package no.dravivio.common.ftsupport;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * A software package: a ZIP file holding a package.xml that describes it.
 */
public interface SWFile {
  /** @return the package as a local ZIP file. */
  public ZipFile getZipFile() throws ZipException, IOException;

  /** @return the time of the package's package.xml, in milliseconds. */
  public long getPackageXmlTime() throws IOException;

  /** @return the content of the package's package.xml. */
  public InputStream getPackageXmlStream() throws IOException;
}
