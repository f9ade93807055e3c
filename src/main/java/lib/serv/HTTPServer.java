package lib.serv;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import lib.serv.logic.LogicInvoker;
import lib.util.DataSet;

/**
  * The HTTP listener on HTTP_CONF PORT, bound to 127.0.0.1.
  * Each connection gets its own thread, which serves requests
  * while they keep the connection alive.
  */
public class HTTPServer extends Thread {

  private DataSet conf;
  private Logger logger;
  private ServerSocket server;

  /**
   * Binds the listening socket.
   *
   * @param conf    configuration data (kept by reference)
   * @param logger  common logger
   * @exception IOException if the port can't be bound
   */
  public HTTPServer(DataSet conf, Logger logger) throws IOException {
    super("HTTPServer");
    this.conf = conf;
    this.logger = logger;
    int port = conf.getInteger("HTTP_CONF", "PORT");
    this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
  }

  public void run() {
    while (true) {
      try {
        Socket socket = this.server.accept();
        Thread t = new Thread(() -> serve(socket), "HTTPServer-" + socket.getPort());
        t.setDaemon(true);
        t.start();
      } catch (Exception e) {
        this.logger.printError("HTTPServer.run: " + e);
        if (this.server.isClosed()) {
          return;
        }
      }
    }
  }

  private void serve(Socket socket) {
    try {
      while (new LogicInvoker(this.conf, this.logger, null, socket, false).invoke(false)) {
        // keep-alive
      }
    } catch (Exception e) {
      // end of the connection
    } finally {
      try {
        socket.close();
      } catch (IOException e) {}
    }
  }
}
