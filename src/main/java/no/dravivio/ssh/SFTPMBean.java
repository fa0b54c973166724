package no.dravivio.ssh;

import no.dravivio.common.swdl.FileTransferService;
import no.dravivio.common.val.AxxStringEnum;
import no.dravivio.mgt.Mo;

/**
 * The SSH Daemon service controller interface.
 */
public interface SFTPMBean extends Mo, FileTransferService {
  /**
   * Use embedded or external implementation of the daemon!
   *
   * @param isExternal A Boolean telling if the executable is external or embedded to this JVM.
   */
  public void setExternal(Boolean isExternal);
  /**
   * Is the external implementation of the daemon used.
   *
   * @return A Boolean telling if the daemon is external.
   */
  public Boolean getExternal();
  /**
   * Set the path for the host identification key of the server.
   *
   * @param location a String containing the filesystem path to the host key file.
   */
  public void setKeyLocation(String location);

  /**
   * Get the location of the SSH key file.
   *
   * @return String containing the location of the SSH key file location for authentication.
   */
  public String getKeyLocation();
  /**
   * Set the IP network interfaces the server is bound to.
   *
   * @param interfaceList an AxxStringEnum containing ip addresses
   */
  public void setListenInterfaces(AxxStringEnum interfaceList);
  /**
   * Get the IP network interfaces the server is bound to.
   *
   * @return an AxxStringEnum containing ip addresses
   */
  public AxxStringEnum getListenInterfaces();
  /**
   * Set the port number for the server to bind.
   *
   * @param pn an Integer containing the port number for the server to bind to
   */
  public void setListenInterfacePort(Integer pn);
  /**
   * Get the port number for the server to bind.
   *
   * @return pn an Integer containing the port number for the server to bind to
   */
  public Integer getListenInterfacePort();
  /**
   * Set the path to the (embedded) daemon's source hostkey file. The file must exist at the specified path.
   *
   * @param keyPath a String containing the path to an existing file of a host key for the embedded ssh server to create or use or move
   */
  public void setEmbeddedSourceHostkey(String keyPath);
  /**
   * Get the path to the (embedded) daemon's source hostkey file The file must exist at this path.
   *
   * @return Path to the embedded ssh daemon's source hostkey file
   */
  public String getEmbeddedSourceHostkey();
  /**
   * Get the remote location of the SSHD.
   *
   * @return String containing the dns-name of the (external) ssh daemon's host
   */
  public String getExternalHost();
  /**
   * Set the dns-name of the (external) ssh daemon's host.
   *
   * @param hostname a String containing the DNS resource record of the (external) ssh daemon's host
   */
  public void setExternalHost(String hostname);
  /**
   * Get the port number of the SSH-Daemon's host.
   *
   * @return Integer containing the port of the (external) ssh daemon.
   */
  public Integer getExternalPort();
  /**
   * Set the port number of the (external) ssh daemon's host.
   *
   * @param port an Integer containing the port number of the external SSH-Daemon.
   */
  public void setExternalPort(Integer port);
  /**
   * Get the remote login name of the SSHD in external mode.
   *
   * @return String containing the SSH user's name for external daemon.
   */
  public String getExternalUser();
  /**
   * Set the user name for the (external) ssh daemon's user.
   *
   * @param user a String containing the name of the (external) ssh daemon's user
   */
  public void setExternalUser(String user);
  /**
   * Set the password of the (external) ssh daemon's user.
   *
   * @param password a String containing the password of the (external) ssh daemon's user
   */
  public void setExternalPassword(String password);
  /**
   * Get the remote password of the SSHD.
   *
   * @return String containing the password of the (external) ssh daemon's user
   */
  public String getExternalPassword();
  /**
   * Get the software root of the (external) ssh daemon.
   *
   * @return String containing the software root path of the external SSH-Daemon.
   */
  public String getExternalSoftwareRoot();
  /**
   * Set the software root for the (external) ssh daemon.
   *
   * @param remotePath a String containing the software root path of the external SSH-Daemon.
   */
  public void setExternalSoftwareRoot(String remotePath);

}
