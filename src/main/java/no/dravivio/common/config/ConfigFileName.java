package no.dravivio.common.config;

import java.io.File;

import no.dravivio.common.Globals;

/**
 * Where a configuration file is read and written: the shipped default lies in ../res/config/,
 * relative to the working directory, and the user's copy in the config folder of the user data.
 */
public class ConfigFileName {
  public static final String DEFAULT_CONFIG_DIR = "../res/config/";

  /** @return the path of the shipped default of the named file. */
  public static String getDefaultConfig(String name) {
    return DEFAULT_CONFIG_DIR + name;
  }

  /** @return the path of the user's copy of the named file. */
  public static String getConfigWritePath(String name) {
    return new File(new File(Globals.getUserDataDir(), "config"), name).getPath();
  }

  /** @return the user's copy of the named file when it exists, else the shipped default. */
  public static String getConfigReadPath(String name) {
    String path = getConfigWritePath(name);
    return new File(path).exists() ? path : getDefaultConfig(name);
  }
}
