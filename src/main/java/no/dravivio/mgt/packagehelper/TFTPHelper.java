package no.dravivio.mgt.packagehelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import no.dravivio.common.Logger;
import no.dravivio.common.ftsupport.FTFileList;
import no.dravivio.common.ftsupport.SWFile;

/**
 * Finds the software package for a piece of equipment and unpacks it locally. A package names
 * what it is for in its package.xml: {@code <package partNumber="..." eqType="..."/>}.
 */
public class TFTPHelper {
  /**
   * @param log where to log
   * @param files the packages to look in
   * @param partNumber the equipment's part number
   * @param eqType the equipment type
   * @return the path of a new local folder holding the files of the package whose package.xml
   *         names partNumber and eqType (the newest package.xml when several do), null when none does
   */
  public static String retrieveFilesForEquipment(Logger log, FTFileList files, String partNumber, String eqType) {
    SWFile match = null;
    long matchTime = 0;
    for (SWFile f : files) {
      try {
        Element pkg;
        try (InputStream is = f.getPackageXmlStream()) {
          pkg = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
        }
        if (pkg.getAttribute("partNumber").equals(partNumber) && pkg.getAttribute("eqType").equals(eqType)) {
          long time = f.getPackageXmlTime();
          if (null == match || time > matchTime) {
            match = f;
            matchTime = time;
          }
        }
      } catch (Exception e) {
        log.warn("Skipping package " + f + ": " + e.getMessage());
      }
    }
    if (null == match) {
      log.info("No package for part number " + partNumber + " and equipment type " + eqType);
      return null;
    }
    try (ZipFile zip = match.getZipFile()) {
      Path dir = Files.createTempDirectory("swdl");
      for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements();) {
        ZipEntry ze = en.nextElement();
        Path target = dir.resolve(ze.getName()).normalize();
        if (!target.startsWith(dir)) {
          continue;
        }
        if (ze.isDirectory()) {
          Files.createDirectories(target);
        } else {
          Files.createDirectories(target.getParent());
          try (InputStream is = zip.getInputStream(ze)) {
            Files.copy(is, target, StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
      log.info("Package " + match + " unpacked into " + dir);
      return dir.toString();
    } catch (IOException e) {
      log.error("Failed to unpack package " + match, e);
      return null;
    }
  }
}
