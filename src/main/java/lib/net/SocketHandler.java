package lib.net;

import java.net.InetAddress;
import java.net.Socket;

/**
  * Socket helpers.
  */
public class SocketHandler {

  /**
   * Gets "address:port" of the remote end.
   *
   * @param socket  socket
   * @return remote address and port ("" for null)
   */
  public static String toString(Socket socket) {
    if (socket == null) {
      return "";
    }
    return getHostAddress(socket.getInetAddress()) + ":" + socket.getPort();
  }

  /**
   * Gets "address:port" of the remote end, shown as "realIp (address:port)" when realIp is given.
   *
   * @param socket  socket
   * @param realIp  address reported by a proxy, or ""
   * @return remote description
   */
  public static String toString(Socket socket, String realIp) {
    if (realIp == null || realIp.length() == 0) {
      return toString(socket);
    }
    return realIp + " (" + toString(socket) + ")";
  }

  /**
   * Gets the textual address.
   *
   * @param address address
   * @return textual address ("" for null)
   */
  public static String getHostAddress(InetAddress address) {
    return (address == null) ? "" : address.getHostAddress();
  }
}
