package lib.serv;

/**
  * Common logger.
  */
public class Logger {

  public int getLogLevel() {
    throw new UnsupportedOperationException("issue 2");
  }

  public void printNotice(String msg) {
    throw new UnsupportedOperationException("issue 2");
  }

  public void printWarn(String msg) {
    throw new UnsupportedOperationException("issue 2");
  }

  public void printError(String msg) {
    throw new UnsupportedOperationException("issue 2");
  }
}
