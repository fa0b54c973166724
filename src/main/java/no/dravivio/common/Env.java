package no.dravivio.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import no.dravivio.common.msg.EnvironmentException;

/**
 * A configuration: keys and values kept in a file in the XML form of java.util.Properties.
 */
public class Env {
  private final Properties props = new Properties();

  /**
   * Load a configuration.
   *
   * @param file the XML file to read
   * @param mustExist whether a missing file is an error; when false it gives an empty configuration
   * @throws EnvironmentException if the file cannot be read
   */
  public Env(String file, boolean mustExist) {
    File f = new File(file);
    if (!f.exists() && !mustExist) {
      return;
    }
    try (InputStream is = new FileInputStream(f)) {
      props.loadFromXML(is);
    } catch (IOException e) {
      throw new EnvironmentException("Cannot read configuration " + file, e);
    }
  }

  /** @return the value of the key, null when it is absent. */
  public String getString(String key) {
    return props.getProperty(key);
  }

  public String getString(String key, String def) {
    return props.getProperty(key, def);
  }

  /** @return true when the key's value is "true", ignoring case; false when absent. */
  public boolean getBoolean(String key) {
    return getBoolean(key, false);
  }

  public boolean getBoolean(String key, boolean def) {
    String s = getString(key);
    return (null == s) ? def : Boolean.parseBoolean(s.trim());
  }

  public void set(String key, Object value) {
    props.setProperty(key, String.valueOf(value));
  }

  /**
   * Write the configuration, making the file's folder when it is missing.
   *
   * @param file the XML file to write
   * @throws EnvironmentException if the file cannot be written
   */
  public void save(String file) {
    File f = new File(file);
    if (null != f.getParentFile()) {
      f.getParentFile().mkdirs();
    }
    try (OutputStream os = new FileOutputStream(f)) {
      props.storeToXML(os, null);
    } catch (IOException e) {
      throw new EnvironmentException("Cannot write configuration " + file, e);
    }
  }
}
