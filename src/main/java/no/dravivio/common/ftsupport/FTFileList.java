package no.dravivio.common.ftsupport;

import java.util.ArrayList;

/**
 * The software packages found for an entry type.
 */
public class FTFileList extends ArrayList<SWFile> {
  private static final long serialVersionUID = 1L;
  private final String entryType;

  public FTFileList(String entryType) {
    this.entryType = entryType;
  }
}
