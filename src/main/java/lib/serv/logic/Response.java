/*
 * Declares as abstract methods the response operations a Logic uses: status, headers, content type
 * and length, last-modified time, output streams, buffering, written text and templates. Two
 * static cookie defaults are shared by every subclass.
 */
package lib.serv.logic;

import java.io.IOException;
import java.io.OutputStream;

/**
  * The HTTP response as a Logic sees it.
  */
public abstract class Response {

  /**
   * These are static, so one setter call changes the default for every Response in the process.
   * Only subclasses and this package can read them.
   */
  protected static boolean secureDefault = false;
  protected static boolean httpOnlyDefault = false;

  /** Sets whether cookies are Secure by default. */
  public static void setSecureDefault(boolean value) {
    secureDefault = value;
  }

  /** Sets whether cookies are HttpOnly by default. */
  public static void setHttpOnlyDefault(boolean value) {
    httpOnlyDefault = value;
  }

  public abstract void setStatus(int code);
  public abstract int getStatus();
  public abstract void setHeader(String name, String value);
  public abstract String getHeader(String name);
  public abstract void setContentType(String type);
  public abstract String getContentType();
  /**
   * Lengths and times are long, so a length beyond the int range can be set and read back.
   */
  public abstract void setContentLength(long length);
  public abstract long getContentLength();
  public abstract void setLastModified(long lastModified);
  public abstract long getLastModified();
  public abstract OutputStream getOutputStream() throws IOException;
  public abstract OutputStream getOutputStream(boolean useBuffer) throws IOException;
  public abstract boolean isBuffered();
  public abstract void resetBuffer();
  public abstract void write(String content) throws IOException;
  public abstract String getEncoding();
  public abstract Template getTemplate(String fileName) throws IOException;
  public abstract Template getTemplate(String fileName, OutputStream out) throws IOException;
  public abstract String getResponse(String encoding) throws IOException;
  public abstract void setMinimumHeader(boolean value);
}
