package no.dravivio.common;

import java.io.File;

/**
 * The product's folders. Each can be set by a system property; the defaults lie beside the
 * shipped configuration (../res/config), relative to the working directory.
 */
public class Globals {
  public static final String PROP_USER_DATA_DIR = "dravivio.userDataDir";
  public static final String PROP_PRODUCT_STORAGE_DIR = "dravivio.productStorageDir";

  /** @return the folder of user data: the user's configuration and the homes of SSH users. */
  public static File getUserDataDir() {
    return new File(System.getProperty(PROP_USER_DATA_DIR, "../data/users"));
  }

  /** @return the folder where the product's software packages are stored. */
  public static File getProductStorageDir() {
    return new File(System.getProperty(PROP_PRODUCT_STORAGE_DIR, "../data/storage"));
  }
}
