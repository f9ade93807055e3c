package lib.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lib.util.DataSet;

/**
  * Parses an HTTP request.
  */
public class HTTPHandler {

  public static boolean debug = false;

  public void parseRequest(InputStream ins, int maxPostLength, String encoding) throws IOException {
    throw new UnsupportedOperationException("issue 2");
  }

  public String getParameter(String name) {
    throw new UnsupportedOperationException("issue 2");
  }

  public DataSet getParameters() {
    throw new UnsupportedOperationException("issue 2");
  }

  public String getHeader(String name) {
    throw new UnsupportedOperationException("issue 2");
  }

  public String getRequestURI() {
    throw new UnsupportedOperationException("issue 2");
  }

  public void setRequestURI(String requestURI) {
    throw new UnsupportedOperationException("issue 2");
  }

  public String getRequestQuery() {
    throw new UnsupportedOperationException("issue 2");
  }

  public String getRequestMethod() {
    throw new UnsupportedOperationException("issue 2");
  }

  public String getHTTPVersion() {
    throw new UnsupportedOperationException("issue 2");
  }

  public String getParsedFirstLine() {
    throw new UnsupportedOperationException("issue 2");
  }

  public InputStream getInputStream() {
    throw new UnsupportedOperationException("issue 2");
  }

  public String getBoundaryName() {
    throw new UnsupportedOperationException("issue 2");
  }

  public String getBoundaryValue() {
    throw new UnsupportedOperationException("issue 2");
  }

  public String getBoundaryFileName() {
    throw new UnsupportedOperationException("issue 2");
  }

  public String getBoundaryType() {
    throw new UnsupportedOperationException("issue 2");
  }

  public boolean parseNextBoundary() throws IOException {
    throw new UnsupportedOperationException("issue 2");
  }

  public void readBoundaryFile(OutputStream outs, long size) throws IOException {
    throw new UnsupportedOperationException("issue 2");
  }

  public void skipBoundaryFile() throws IOException {
    throw new UnsupportedOperationException("issue 2");
  }

  public static String getMimeType(String name) {
    throw new UnsupportedOperationException("issue 2");
  }

  public static String getMimeType(String name, String encoding) {
    throw new UnsupportedOperationException("issue 2");
  }

  public static String getResponseStatusMessage(int code) {
    throw new UnsupportedOperationException("issue 2");
  }

  public static String formatHTTPDate(long time, String tz) {
    throw new UnsupportedOperationException("issue 2");
  }

  public static long parseHTTPDate(String text) {
    throw new UnsupportedOperationException("issue 2");
  }
}
