package lib.serv;

import java.io.PrintStream;

import lib.util.Util;

/**
  * Common logger. Notices go to the standard output, warnings and errors
  * to the standard error, each line with the time and the level.
  */
public class Logger {

  private int logLevel;

  /**
   * Initializes the Logger.
   *
   * @param logLevel log level (0 or lower turns HTTP debug output on)
   */
  public Logger(int logLevel) {
    this.logLevel = logLevel;
  }

  public int getLogLevel() {
    return this.logLevel;
  }

  public void printNotice(String msg) {
    print(System.out, "NOTICE", msg);
  }

  public void printWarn(String msg) {
    print(System.err, "WARN", msg);
  }

  public void printError(String msg) {
    print(System.err, "ERROR", msg);
  }

  private static void print(PrintStream out, String level, String msg) {
    out.println(Util.formatDate2(System.currentTimeMillis()) + " [" + level + "] " + msg);
  }
}
