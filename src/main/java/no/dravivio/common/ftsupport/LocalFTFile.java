package no.dravivio.common.ftsupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A software package in the local file system.
 */
public class LocalFTFile implements SWFile {
  public static final String PACKAGE_XML = "package.xml";
  private final File file;

  public LocalFTFile(File file) {
    this.file = file;
  }

  /**
   * @param root the folder to list in
   * @param dir the folder below root to list, or null for root itself
   * @return an SWFile for each file in root/dir
   * @throws FileNotFoundException if that folder does not exist
   */
  public static FTFileList list(String root, String dir) throws FileNotFoundException {
    File folder = (null == dir) ? new File(root) : new File(root, dir);
    File[] files = folder.listFiles();
    if (null == files) {
      throw new FileNotFoundException(folder.getPath());
    }
    FTFileList rc = new FTFileList(dir);
    for (File f : files) {
      if (f.isFile()) {
        rc.add(new LocalFTFile(f));
      }
    }
    return rc;
  }

  public ZipFile getZipFile() throws IOException {
    return new ZipFile(file);
  }

  public long getPackageXmlTime() throws IOException {
    try (ZipFile zip = getZipFile()) {
      return getPackageXml(zip).getTime();
    }
  }

  public InputStream getPackageXmlStream() throws IOException {
    try (ZipFile zip = getZipFile(); InputStream is = zip.getInputStream(getPackageXml(zip))) {
      return new ByteArrayInputStream(is.readAllBytes());
    }
  }

  private ZipEntry getPackageXml(ZipFile zip) throws FileNotFoundException {
    ZipEntry rc = zip.getEntry(PACKAGE_XML);
    if (null == rc) {
      throw new FileNotFoundException(PACKAGE_XML + " in " + file);
    }
    return rc;
  }

  public String toString() {
    return file.getPath();
  }
}
