/*
 * Tests HTTPHandler.parseRequest on in-memory ISO-8859-1 bytes. Malformed or empty requests must
 * throw IOException, and the post-length limit must be enforced. Query and form parameters must be
 * URL-decoded, and multipart bodies must be read part by part with parseNextBoundary and
 * readBoundaryFile.
 */
package lib.net;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HTTPHandlerTest {

  /**
   * max is the post-length limit; tests that pass 0 still parse bodies, so 0 rejects none.
   */
  private static HTTPHandler parse(String text, int max) throws IOException {
    HTTPHandler h = new HTTPHandler();
    h.parseRequest(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)), max, "");
    return h;
  }

  private static void assertRejected(String text, int max) {
    try {
      parse(text, max);
      fail("accepted: " + text);
    } catch (IOException e) {
      // expected
    }
  }

  @Test
  public void malformedOrClosedRequestThrows() {
    // An empty input, a request line without a version, a line with an extra token and a line with
    // a non-HTTP protocol must each fail.
    assertRejected("", 0);
    assertRejected("GET /index.html\r\n\r\n", 0);
    assertRejected("GET /a b HTTP/1.1\r\n\r\n", 0);
    assertRejected("GET /index.html FTP/1.0\r\n\r\n", 0);
  }

  @Test
  public void maxPostLength() throws IOException {
    String req = "POST /f HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded\r\n"
      + "Content-Length: 7\r\n\r\na=1&b=2";
    // The 7-byte body "a=1&b=2" is rejected under a limit of 6 and accepted under a limit of
    // exactly 7.
    assertRejected(req, 6);
    assertEquals("2", parse(req, 7).getParameter("b"));
  }

  @Test
  public void queryAndBodyParametersDecoded() throws IOException {
    String body = "name=%E3%81%82+b&execute.save.x=1";
    // Lines end in bare LF and the header name is lower case, checking that both are accepted.
    HTTPHandler h = parse("POST /cam%20era/view?id=CAM001%24a1&q=a+b HTTP/1.1\n"
      + "content-type: application/x-www-form-urlencoded; charset=UTF-8\n"
      + "Content-Length: " + body.length() + "\n\n" + body, 0);
    assertEquals("/cam era/view", h.getRequestURI());
    assertEquals("id=CAM001%24a1&q=a+b", h.getRequestQuery());
    assertEquals("CAM001$a1", h.getParameter("id"));
    assertEquals("a b", h.getParameter("q"));
    // The body value is decoded as UTF-8, following the charset in the content type, and + becomes
    // a space.
    assertEquals("\u3042 b", h.getParameter("name"));
    assertNull(h.getParameter("missing"));
    // Keys keep request order, query before body: id, q, name, then execute.save.x at index 3.
    assertEquals("execute.save.x", h.getParameters().getKey(3));
    // A missing header reads as an empty string, whereas a missing parameter is null.
    assertEquals("", h.getHeader("Cookie"));
  }

  @Test
  public void multipartValueAndFile() throws IOException {
    // The file data holds CR, LF, lines resembling the boundary and a NUL byte, checking that only
    // the exact boundary ends the part.
    String data = "x\r\n--b\r\n-\r\n--bY\r\r\n\0\r";
    String body = "--bX\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nhello\r\n"
      + "--bX\r\nContent-Disposition: form-data; name=\"up\"; filename=\"a.bin\"\r\n"
      + "Content-Type: application/octet-stream\r\n\r\n" + data + "\r\n--bX--\r\n";
    String head = "POST /up HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=bX\r\n"
      + "Content-Length: " + body.length() + "\r\n\r\n";
    HTTPHandler h = parse(head + body, 0);
    // Multipart fields aren't exposed as parameters; they are read in order through
    // parseNextBoundary.
    assertNull(h.getParameter("title"));
    assertTrue(h.parseNextBoundary());
    assertEquals("title", h.getBoundaryName());
    assertEquals("hello", h.getBoundaryValue());
    assertTrue(h.parseNextBoundary());
    assertEquals("up", h.getBoundaryName());
    assertEquals("a.bin", h.getBoundaryFileName());
    assertEquals("application/octet-stream", h.getBoundaryType());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    h.readBoundaryFile(out, data.length());
    assertEquals(data, out.toString("ISO-8859-1"));
    assertFalse(h.parseNextBoundary());

    HTTPHandler small = parse(head + body, 0);
    small.parseNextBoundary();
    small.parseNextBoundary();
    try {
      // A size one byte below the data length makes readBoundaryFile throw.
      small.readBoundaryFile(new ByteArrayOutputStream(), data.length() - 1);
      fail("file larger than size accepted");
    } catch (IOException e) {
      // expected
    }
  }
}
