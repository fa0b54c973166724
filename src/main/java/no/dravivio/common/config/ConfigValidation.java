package no.dravivio.common.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Checks a user's configuration file against the shipped default.
 */
public class ConfigValidation {
  /**
   * @param path the file transfer configuration to check
   * @return true when the file holds every key of the default FileTransfer.xml
   * @throws IOException if either file cannot be read
   */
  public boolean validateFileTransfer(String path) throws IOException {
    return load(path).keySet().containsAll(load(ConfigFileName.getDefaultConfig("FileTransfer.xml")).keySet());
  }

  private static Properties load(String path) throws IOException {
    Properties p = new Properties();
    try (InputStream is = new FileInputStream(path)) {
      p.loadFromXML(is);
    }
    return p;
  }
}
