package no.dravivio.common.swdl;

import java.util.Map;

/**
 * The file transfer operations that the management system's plug-ins call for their network
 * elements.
 */
public interface FileTransferService {
  /** @return the credentials for the element at ip to download fileName of entryType. */
  public Map<String, ?> registerDownload(String ip, String entryType, String fileName);

  public void unRegisterDownload(String ip);

  /** @return the credentials for the element at ip to upload an entry of entryType. */
  public Map<String, ?> registerUpload(String ip, String entryType);

  public void unRegisterUpload(String ip);

  /** @return the server's address and port. */
  public String serverIP();

  /** @return the server's address and port as reached from managementInterface. */
  public String accessibleServerIP(String managementInterface);

  /** @return the local folder holding the files of the matching software package, or null. */
  public String retrieveFilesForEquipment(String entryType, String partNumber, String eqType);
}
