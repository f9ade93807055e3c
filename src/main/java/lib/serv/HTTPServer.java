package lib.serv;

/**
  * The HTTP listener.
  */
public class HTTPServer extends Thread {
}
