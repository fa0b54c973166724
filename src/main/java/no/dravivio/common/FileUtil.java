package no.dravivio.common;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtil {
  /**
   * Delete a file, or a folder with all it holds.
   *
   * @param f the file or folder
   */
  public static void deleteRecursive(File f) {
    File[] children = f.listFiles();
    if (null != children) {
      for (File child : children) {
        deleteRecursive(child);
      }
    }
    f.delete();
  }
}
