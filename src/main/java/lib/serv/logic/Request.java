/*
 * Declares as abstract methods the request operations a Logic uses: URI, remote address, headers,
 * method, parameters, encoding and multipart part reading. A subclass supplies the parsing. The
 * one concrete method, getBasicAuthUserId, builds only on getHeader, so it works for any subclass.
 */
package lib.serv.logic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
  * The HTTP request as a Logic sees it.
  */
public abstract class Request {

  public abstract String getRequestURI();
  public abstract void setRequestURI(String requestURI);
  public abstract String getRemoteAddr();
  public abstract String getHeader(String name);
  public abstract String getMethod();
  public abstract String getParameter(String name);
  public abstract void setParameter(String name, String value);
  public abstract InputStream getInputStream() throws IOException;
  public abstract String getEncoding();
  public abstract void startMultiPartRequest(InputStream ins);
  public abstract String getBoundaryName();
  public abstract String getBoundaryValue();
  public abstract String getBoundaryFileName();
  public abstract String getBoundaryType();
  public abstract boolean parseNextBoundary() throws IOException;
  public abstract void readBoundaryFile(OutputStream outs, long size) throws IOException;
  public abstract void skipBoundaryFile() throws IOException;

  /**
   * Gets the user id of a Basic Authorization header.
   *
   * @return user id, or "" without one
   */
  public String getBasicAuthUserId() {
    String auth = getHeader("Authorization");
    // Matches the six characters of the scheme word and its space without regard to case. This
    // relies on getHeader giving "" rather than null for an absent header.
    if (!auth.regionMatches(true, 0, "Basic ", 0, 6)) {
      return "";
    }
    try {
      // ISO-8859-1 maps each decoded byte to one char. A bad Base64 payload throws, and the catch
      // below turns that into "". For example, "Basic dTpw" decodes to "u:p", and the user id is
      // "u"; with no colon the whole text is the user id.
      String text = new String(Base64.getDecoder().decode(auth.substring(6).trim()), "ISO8859_1");
      int pos = text.indexOf(":");
      return (pos != -1) ? text.substring(0, pos) : text;
    } catch (Exception e) {
      return "";
    }
  }
}
