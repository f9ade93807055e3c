package lib.net;

import java.net.InetAddress;
import java.net.Socket;

/**
  * Socket helpers.
  */
public class SocketHandler {

  public static String toString(Socket socket) {
    throw new UnsupportedOperationException("issue 2");
  }

  public static String toString(Socket socket, String realIp) {
    throw new UnsupportedOperationException("issue 2");
  }

  public static String getHostAddress(InetAddress address) {
    throw new UnsupportedOperationException("issue 2");
  }
}
