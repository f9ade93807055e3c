package lib.net;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.util.DataSet;

/**
  * Parses an HTTP request.
  */
public class HTTPHandler {

  public static boolean debug = false;

  private static final Pattern FIRST_LINE = Pattern.compile("([A-Za-z]+) (\\S+) (HTTP/\\d\\.\\d)");
  private static final Pattern DISPOSITION = Pattern.compile(
    "(?i)(?:^|;)\\s*(name|filename)\\s*=\\s*(?:\"([^\"]*)\"|([^;]*))");
  private static final String HTTP_DATE = "EEE, dd MMM yyyy HH:mm:ss zzz";
  private static final Map<String, String> MIME = new HashMap<>();

  static {
    String[] types = {
      "html", "text/html", "htm", "text/html", "txt", "text/plain", "css", "text/css",
      "csv", "text/csv", "js", "text/javascript", "json", "application/json", "xml", "text/xml",
      "png", "image/png", "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif",
      "ico", "image/x-icon", "svg", "image/svg+xml", "webp", "image/webp", "bmp", "image/bmp",
      "zip", "application/zip", "pdf", "application/pdf", "mp4", "video/mp4", "webm", "video/webm",
      "mp3", "audio/mpeg", "wav", "audio/wav", "woff", "font/woff", "woff2", "font/woff2"
    };
    for (int i = 0; i < types.length; i += 2) {
      MIME.put(types[i], types[i+1]);
    }
  }

  private InputStream ins;
  private String encoding;
  private String firstLine = "";
  private String method = "";
  private String uri = "";
  private String query = "";
  private String version = "";
  private DataSet headers = new DataSet();
  private DataSet params = new DataSet();
  private String boundary;
  /** 0: before a boundary line, 1: after a boundary line, 2: after the closing boundary */
  private int boundaryState;
  private String boundaryName = "";
  private String boundaryValue = "";
  private String boundaryFileName = "";
  private String boundaryType = "";

  /**
   * Parses the request line, the headers and the query and urlencoded POST parameters.
   * A multipart body stays on the stream for parseNextBoundary.
   *
   * @param ins           input stream
   * @param maxPostLength maximum Content-Length (0 or less: unlimited)
   * @param encoding      parameter encoding ("" for UTF-8)
   * @exception IOException if the stream ends, the request line is malformed or the body is too long
   */
  public void parseRequest(InputStream ins, int maxPostLength, String encoding) throws IOException {
    this.ins = ins;
    this.encoding = (encoding == null || encoding.length() == 0) ? "UTF-8" : encoding;
    String line = readLine("ISO-8859-1");
    if (line == null) {
      throw new IOException("connection closed");
    }
    this.firstLine = line;
    if (debug) {
      System.out.println(line);
    }
    Matcher m = FIRST_LINE.matcher(line);
    if (!m.matches()) {
      throw new IOException("malformed request line: " + line);
    }
    this.method = m.group(1);
    this.version = m.group(3);
    String target = m.group(2);
    int pos = target.indexOf('?');
    if (pos != -1) {
      this.query = target.substring(pos+1);
      target = target.substring(0, pos);
    }
    this.uri = decode(target, this.encoding, false);
    while ((line = readLine("ISO-8859-1")) != null && line.length() > 0) {
      if (debug) {
        System.out.println(line);
      }
      pos = line.indexOf(':');
      if (pos > 0) {
        this.headers.setString(line.substring(0, pos).trim().toLowerCase(), line.substring(pos+1).trim());
      }
    }
    parseParameters(this.query);
    long length = headers.getLong("content-length");
    if (maxPostLength > 0 && length > maxPostLength) {
      throw new IOException("Content-Length " + length + " exceeds " + maxPostLength);
    }
    String type = getHeader("Content-Type");
    String lower = type.toLowerCase();
    if (lower.startsWith("application/x-www-form-urlencoded") && length > 0) {
      parseParameters(new String(ins.readNBytes((int)length), "ISO-8859-1"));
    } else if (lower.startsWith("multipart/form-data")) {
      pos = lower.indexOf("boundary=");
      if (pos != -1) {
        String b = type.substring(pos+9).split(";")[0].trim();
        this.boundary = (b.length() > 1 && b.startsWith("\"")) ? b.substring(1, b.length()-1) : b;
      }
    }
  }

  /** Adds the pairs of a urlencoded text to the parameters. */
  private void parseParameters(String text) {
    for (String pair : text.split("&")) {
      if (pair.length() == 0) {
        continue;
      }
      int pos = pair.indexOf('=');
      String name = (pos == -1) ? pair : pair.substring(0, pos);
      String value = (pos == -1) ? "" : pair.substring(pos+1);
      this.params.setString(decode(name, this.encoding, true), decode(value, this.encoding, true));
    }
  }

  /** Decodes %XX escapes (and '+' as space when plus) with the encoding; a bad escape stays as it is. */
  private static String decode(String text, String encoding, boolean plus) {
    ByteArrayOutputStream bouts = new ByteArrayOutputStream();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      int hi = (c == '%' && i + 2 < text.length()) ? Character.digit(text.charAt(i+1), 16) : -1;
      int lo = (hi != -1) ? Character.digit(text.charAt(i+2), 16) : -1;
      if (lo != -1) {
        bouts.write(hi * 16 + lo);
        i += 2;
      } else {
        // text holds one char per byte (read as ISO-8859-1)
        bouts.write((c == '+' && plus) ? ' ' : c);
      }
    }
    try {
      return bouts.toString(encoding);
    } catch (IOException e) {
      return text;
    }
  }

  /** Reads a line ending with LF or CRLF; null at the end of the stream before any byte. */
  private String readLine(String charset) throws IOException {
    ByteArrayOutputStream bouts = new ByteArrayOutputStream();
    int b;
    while ((b = this.ins.read()) != -1 && b != '\n') {
      bouts.write(b);
    }
    if (b == -1 && bouts.size() == 0) {
      return null;
    }
    String line = bouts.toString(charset);
    return line.endsWith("\r") ? line.substring(0, line.length()-1) : line;
  }

  public String getParameter(String name) {
    Object value = this.params.getObject(name);
    return (value == null) ? null : value.toString();
  }

  public DataSet getParameters() {
    return this.params;
  }

  /** Gets a request header (case-insensitive), "" when absent. */
  public String getHeader(String name) {
    return this.headers.getString(name.toLowerCase());
  }

  public String getRequestURI() {
    return this.uri;
  }

  public void setRequestURI(String requestURI) {
    this.uri = requestURI;
  }

  public String getRequestQuery() {
    return this.query;
  }

  public String getRequestMethod() {
    return this.method;
  }

  public String getHTTPVersion() {
    return this.version;
  }

  public String getParsedFirstLine() {
    return this.firstLine;
  }

  public InputStream getInputStream() {
    return this.ins;
  }

  public String getBoundaryName() {
    return this.boundaryName;
  }

  public String getBoundaryValue() {
    return this.boundaryValue;
  }

  public String getBoundaryFileName() {
    return this.boundaryFileName;
  }

  public String getBoundaryType() {
    return this.boundaryType;
  }

  /**
   * Reads the next part's headers, and the value of a part without filename.
   * The data of a file part stays on the stream for readBoundaryFile or skipBoundaryFile.
   *
   * @return false at the closing boundary or when the request is not multipart
   * @exception IOException if IO error occured
   */
  public boolean parseNextBoundary() throws IOException {
    this.boundaryName = this.boundaryValue = this.boundaryFileName = this.boundaryType = "";
    if (this.boundary == null) {
      return false;
    }
    String line;
    while (this.boundaryState == 0) {
      if ((line = readLine("ISO-8859-1")) == null) {
        this.boundaryState = 2;
      } else if (line.equals("--" + this.boundary + "--")) {
        this.boundaryState = 2;
      } else if (line.equals("--" + this.boundary)) {
        this.boundaryState = 1;
      }
    }
    if (this.boundaryState == 2) {
      return false;
    }
    boolean file = false;
    while ((line = readLine(this.encoding)) != null && line.length() > 0) {
      int pos = line.indexOf(':');
      if (pos == -1) {
        continue;
      }
      String name = line.substring(0, pos).trim().toLowerCase();
      String value = line.substring(pos+1).trim();
      if (name.equals("content-type")) {
        this.boundaryType = value;
      } else if (name.equals("content-disposition")) {
        Matcher m = DISPOSITION.matcher(value);
        while (m.find()) {
          String v = (m.group(2) != null) ? m.group(2) : m.group(3).trim();
          if (m.group(1).equalsIgnoreCase("name")) {
            this.boundaryName = v;
          } else {
            this.boundaryFileName = v;
            file = true;
          }
        }
      }
    }
    this.boundaryState = 0;
    if (!file) {
      ByteArrayOutputStream bouts = new ByteArrayOutputStream();
      readBoundaryFile(bouts, 0);
      this.boundaryValue = bouts.toString(this.encoding);
    }
    return true;
  }

  /**
   * Copies the current part's data up to the next boundary into the stream.
   *
   * @param outs  target stream (null to skip)
   * @param size  maximum length (0 or less: unlimited)
   * @exception IOException if IO error occured, or the data is longer than size
   */
  public void readBoundaryFile(OutputStream outs, long size) throws IOException {
    if (this.boundary == null || this.boundaryState != 0) {
      return;
    }
    byte[] d = ("\r\n--" + this.boundary).getBytes("ISO-8859-1");
    int[] fail = new int[d.length + 1];
    for (int i = 1, k = 0; i < d.length; i++) {
      while (k > 0 && d[i] != d[k]) {
        k = fail[k];
      }
      if (d[i] == d[k]) {
        k++;
      }
      fail[i+1] = k;
    }
    OutputStream out = (outs == null) ? null : new BufferedOutputStream(outs);
    long count = 0;
    int j = 0;
    while (j < d.length) {
      int b = this.ins.read();
      if (b == -1) {
        throw new IOException("unexpected end of multipart data");
      }
      int start = j;
      while (j > 0 && d[j] != (byte)b) {
        j = fail[j];
      }
      j = (d[j] == (byte)b) ? j + 1 : 0;
      // the first n bytes of the matched prefix plus b can no longer start a boundary: they are data
      int n = start + 1 - j;
      count += n;
      if (size > 0 && count > size) {
        throw new IOException("boundary data exceeds " + size);
      }
      if (out != null && n > 0) {
        out.write(d, 0, Math.min(n, start));
        if (n > start) {
          out.write(b);
        }
      }
    }
    if (out != null) {
      out.flush();
    }
    String rest = readLine("ISO-8859-1");
    this.boundaryState = (rest == null || rest.startsWith("--")) ? 2 : 1;
  }

  /**
   * Skips the current part's data up to the next boundary.
   *
   * @exception IOException if IO error occured
   */
  public void skipBoundaryFile() throws IOException {
    readBoundaryFile(null, 0);
  }

  /** Gets the MIME type by the file extension ("text/html" for null). */
  public static String getMimeType(String name) {
    if (name == null) {
      return "text/html";
    }
    String type = MIME.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
    return (type == null) ? "application/octet-stream" : type;
  }

  /** Gets the MIME type with "; charset=" added for text types. */
  public static String getMimeType(String name, String encoding) {
    String type = getMimeType(name);
    if (type.startsWith("text/") && encoding != null && encoding.length() > 0) {
      type += "; charset=" + encoding;
    }
    return type;
  }

  /** Gets the reason phrase of the status code ("" when unknown). */
  public static String getResponseStatusMessage(int code) {
    switch (code) {
      case 100: return "Continue";
      case 101: return "Switching Protocols";
      case 200: return "OK";
      case 201: return "Created";
      case 202: return "Accepted";
      case 204: return "No Content";
      case 206: return "Partial Content";
      case 301: return "Moved Permanently";
      case 302: return "Found";
      case 303: return "See Other";
      case 304: return "Not Modified";
      case 307: return "Temporary Redirect";
      case 308: return "Permanent Redirect";
      case 400: return "Bad Request";
      case 401: return "Unauthorized";
      case 403: return "Forbidden";
      case 404: return "Not Found";
      case 405: return "Method Not Allowed";
      case 408: return "Request Timeout";
      case 411: return "Length Required";
      case 413: return "Payload Too Large";
      case 414: return "URI Too Long";
      case 415: return "Unsupported Media Type";
      case 429: return "Too Many Requests";
      case 500: return "Internal Server Error";
      case 501: return "Not Implemented";
      case 502: return "Bad Gateway";
      case 503: return "Service Unavailable";
      case 504: return "Gateway Timeout";
      case 505: return "HTTP Version Not Supported";
      default: return "";
    }
  }

  /** Formats the time as an RFC 1123 date in the time zone. */
  public static String formatHTTPDate(long time, String tz) {
    SimpleDateFormat format = new SimpleDateFormat(HTTP_DATE, Locale.US);
    format.setTimeZone(TimeZone.getTimeZone(tz));
    return format.format(time);
  }

  /** Parses an RFC 1123 date; 0 for "" or unparsable text. */
  public static long parseHTTPDate(String text) {
    try {
      return new SimpleDateFormat(HTTP_DATE, Locale.US).parse(text).getTime();
    } catch (Exception e) {
      return 0;
    }
  }
}
