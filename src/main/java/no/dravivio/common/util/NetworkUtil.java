package no.dravivio.common.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Network helpers.
 */
public class NetworkUtil {
  /**
   * Find a port to listen on.
   *
   * @param address the address to bind, e.g. "0.0.0.0"
   * @param port the port wanted
   * @return port when it can be bound at address, else a free port there to suggest, -1 when there is none
   */
  public static int getFreePort(String address, int port) {
    if (canBind(address, port)) {
      return port;
    }
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(address))) {
      return s.getLocalPort();
    } catch (IOException e) {
      return -1;
    }
  }

  private static boolean canBind(String address, int port) {
    try (ServerSocket s = new ServerSocket(port, 1, InetAddress.getByName(address))) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
