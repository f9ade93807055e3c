/*
 * Runs LogicInvoker on real loopback server sockets against a temporary docs tree built once per
 * class. The tests cover static files, logic classes chosen by URL under the testlogic. prefix,
 * templates, multipart uploads, extra headers and sessions. serve starts a daemon accept loop that
 * creates a new LogicInvoker per request for as long as invoke keeps the connection alive. close
 * shuts every server opened by the test. Replies are raw text; status and header pick values out
 * of them.
 */
package lib.serv.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import lib.net.HTTPHandler;
import lib.serv.HTTPServer;
import lib.serv.Logger;
import lib.serv.SessionManager;
import lib.util.DataSet;
import testutil.TestHome;

/**
  * LogicInvoker over real loopback sockets, with testlogic.DemoLogic for /demo/...
  */
public class LogicInvokerTest {

  /**
   * Shared docs directory; its parent holds core.conf, which a request must not reach.
   */
  private static File docs;
  private List<ServerSocket> servers = new ArrayList<>();

  @BeforeClass
  public static void makeDocs() throws Exception {
    docs = new File(Files.createTempDirectory("home").toFile(), "docs");
    write("index.html", "<p>index</p>");
    write("../core.conf", "secret");
    write("sub/index.html", "sub index");
    write("_img/a.txt", "fallback");
    write("robots.txt", "all");
    write("robots-example.org.txt", "example");
    write("page.html", "<b>${name}</b>${unset}");
    // Two modification times are set; staticFileRules expects /js/old.js to report the time of
    // timestamp_js.js rather than its own.
    write("js/old.js", "old").setLastModified(1230768000000L);
    write("timestamp_js.js", "").setLastModified(1420070400000L);
  }

  private static File write(String name, String text) throws Exception {
    File file = new File(docs, name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /**
   * Builds a minimal HTTP_CONF; TEMPLATE_DIRECTORY is always the docs tree, while DOCS_DIRECTORY
   * varies so one test can pass an empty one.
   */
  private static DataSet conf(String docsDir) {
    DataSet http = new DataSet();
    http.setString("HTTP_ENCODE", "UTF-8");
    http.setString("DOCS_DIRECTORY", docsDir);
    http.setString("TEMPLATE_DIRECTORY", docs.getPath());
    http.setString("LOGIC_BASE_PATH", "testlogic.");
    http.setString("MAX_POST_LENGTH", "100000");
    http.setString("PARAM_NAME_SESSION_ID", "sid");
    http.setString("HTTP_SESSION_TIMEOUT", "60");
    DataSet conf = new DataSet();
    conf.setDataSet("HTTP_CONF", http);
    return conf;
  }

  /** Serves each connection with LogicInvokers while they keep it alive; headers: name, value, pattern. */
  private int serve(DataSet conf, SessionManager manager, String... headers) throws Exception {
    // Port 0 picks a free port; the server listens on loopback only.
    ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    this.servers.add(server);
    Thread t = new Thread(() -> {
      while (!server.isClosed()) {
        try (Socket s = server.accept()) {
          LogicInvoker invoker;
          // A new invoker serves each request on the same socket; the loop repeats while
          // invoke(false) returns true, which here means the connection is kept alive.
          do {
            invoker = new LogicInvoker(conf, new Logger(1), manager, s, false);
            // Headers come in triples of name, value and pattern; a trailing incomplete group is
            // ignored.
            for (int i = 0; i + 2 < headers.length; i += 3) {
              invoker.setHeader(headers[i], headers[i + 1], headers[i + 2]);
            }
          } while (invoker.invoke(false));
        } catch (Exception e) {
          // connection ended
        }
      }
    });
    t.setDaemon(true);
    t.start();
    return server.getLocalPort();
  }

  @After
  public void close() throws Exception {
    for (ServerSocket s : this.servers) {
      s.close();
    }
  }

  private static String get(int port, String path, String... headers) throws Exception {
    // Always sends Connection: close, so the server ends the connection after one reply.
    return TestHome.send(port, "GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
      + String.join("", headers) + "Connection: close\r\n\r\n");
  }

  private static int status(String reply) {
    // Characters 9 to 11 of a reply such as "HTTP/1.1 200 OK" are the status code.
    return Integer.parseInt(reply.substring(9, 12));
  }

  private static String header(String reply, String name) {
    // Searches only the head, up to and including the last header's CRLF, case-insensitively and
    // line by line, so body text can't match.
    Matcher m = Pattern.compile("(?mi)^" + name + ": ([^\r\n]*)").matcher(reply.substring(0, reply.indexOf("\r\n\r\n") + 2));
    return m.find() ? m.group(1) : null;
  }

  @Test
  public void staticFiles() throws Exception {
    int port = serve(conf(docs.getPath()), null);
    String reply = get(port, "/index.html");
    assertEquals(200, status(reply));
    assertEquals("text/html; charset=UTF-8", header(reply, "Content-Type"));
    // 12 is the byte length of "<p>index</p>".
    assertEquals("12", header(reply, "Content-Length"));
    String last = header(reply, "Last-Modified");
    assertEquals(HTTPHandler.formatHTTPDate(new File(docs, "index.html").lastModified(), "GMT"), last);
    assertEquals("<p>index</p>", TestHome.body(reply));
    // A directory path serves that directory's index.html.
    assertEquals("sub index", TestHome.body(get(port, "/sub/")));
    reply = get(port, "/index.html", "If-Modified-Since: " + last + "\r\n");
    // Sending back the exact Last-Modified value yields 304 with an empty body.
    assertEquals(304, status(reply));
    assertEquals("", TestHome.body(reply));
  }

  @Test
  public void staticFileRules() throws Exception {
    int port = serve(conf(docs.getPath()), null);
    // A path climbing out of the docs tree gets 403 even though the file exists.
    assertEquals(403, status(get(port, "/../core.conf")));
    assertEquals(404, status(get(port, "/missing.txt")));
    // /img/a.txt doesn't exist under docs and is served from _img/a.txt instead.
    assertEquals("fallback", TestHome.body(get(port, "/img/a.txt")));
    String robots = "/robots.txt";
    assertEquals("all", TestHome.body(get(port, robots)));
    assertEquals("example", TestHome.body(TestHome.send(port,
      "GET " + robots + " HTTP/1.1\r\nHost: Example.org:8080\r\nConnection: close\r\n\r\n")));
    assertEquals(HTTPHandler.formatHTTPDate(1420070400000L, "GMT"), header(get(port, "/js/old.js"), "Last-Modified"));
    // A socket file exists but can't be opened, like a file without read rights (which root reads).
    try (ServerSocketChannel unix = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
      unix.bind(UnixDomainSocketAddress.of(new File(docs, "unreadable.txt").toPath()));
      assertEquals(500, status(get(port, "/unreadable.txt")));
    }
  }

  @Test
  public void logicChosenByUrl() throws Exception {
    int port = serve(conf(docs.getPath()), null);
    String reply = get(port, "/demo/hello?name=a");
    assertEquals(200, status(reply));
    assertEquals("text/plain", header(reply, "Content-Type"));
    assertEquals("hello a", TestHome.body(reply));
    // When the path names no method, execute=hello in the query selects it, and a POST field
    // execute.hello.x does the same.
    assertEquals("hello b", TestHome.body(get(port, "/demo/other?execute=hello&name=b")));
    String body = "name=c&execute.hello.x=1";
    assertEquals("hello c", TestHome.body(TestHome.send(port, "POST /demo/other HTTP/1.1\r\nConnection: close\r\n"
      + "Content-Type: application/x-www-form-urlencoded\r\nContent-Length: " + body.length() + "\r\n\r\n" + body)));
    assertEquals(404, status(get(port, "/demo/missing")));
    // An unknown method gives 404, and a failing logic gives 500.
    assertEquals(500, status(get(port, "/demo/fail")));
    reply = get(port, "/demo/stream?status=404");
    assertEquals(404, status(reply));
    // The stream logic sets its own status and writes the body itself.
    assertEquals("sent", TestHome.body(reply));
    // Once the stream logic has written its reply, a later failure leaves that reply unchanged.
    assertEquals("sent", TestHome.body(get(port, "/demo/stream?status=200&fail=true")));
    // With an empty DOCS_DIRECTORY, a path that is neither logic nor file gives 500.
    assertEquals(500, status(get(serve(conf(""), null), "/nothing/here")));
  }

  @Test
  public void templateFillsEscapedValuesAndDropsUnset() throws Exception {
    // The escaped query decodes to <i>&, which the template HTML-escapes, while ${unset} becomes
    // empty.
    String reply = get(serve(conf(docs.getPath()), null), "/demo/page?name=%3Ci%3E%26");
    assertEquals("text/html; charset=UTF-8", header(reply, "Content-Type"));
    assertEquals("<b>&lt;i&gt;&amp;</b>", TestHome.body(reply));
  }

  /** Reads one reply by its Content-Length. */
  private static String readReply(InputStream in) throws Exception {
    ByteArrayOutputStream bouts = new ByteArrayOutputStream();
    // Reads byte by byte up to the blank line, so nothing past the head is consumed, then exactly
    // Content-Length bytes, leaving the stream at the next reply.
    while (!bouts.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
      bouts.write(in.read());
    }
    String head = bouts.toString("ISO-8859-1");
    return head + new String(in.readNBytes(Integer.parseInt(header(head, "Content-Length"))), "ISO-8859-1");
  }

  @Test
  public void keepAliveThroughHTTPServer() throws Exception {
    int port;
    // Finds a free port by opening and closing a socket, then hands that port to HTTPServer.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    DataSet conf = conf(docs.getPath());
    conf.setString("HTTP_CONF", "PORT", "" + port);
    new HTTPServer(conf, new Logger(1)).start();
    try (Socket s = new Socket("127.0.0.1", port)) {
      s.setSoTimeout(10000);
      OutputStream out = s.getOutputStream();
      InputStream in = s.getInputStream();
      out.write("GET /demo/hello?name=a HTTP/1.1\r\nConnection: keep-alive\r\n\r\n".getBytes("ISO-8859-1"));
      String reply = readReply(in);
      assertEquals("keep-alive", header(reply, "Connection"));
      assertEquals("hello a", TestHome.body(reply));
      out.write("GET /index.html HTTP/1.1\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
      reply = readReply(in);
      assertEquals("close", header(reply, "Connection"));
      assertEquals("<p>index</p>", TestHome.body(reply));
      // After a reply marked close, the server ends the connection and read returns -1.
      assertEquals(-1, in.read());
    }
  }

  @Test
  public void invokerHeadersForAllOrMatchingPages() throws Exception {
    // X-All has a null pattern and appears on every reply; X-Only's pattern is matched against
    // path plus query.
    int port = serve(conf(docs.getPath()), null, "X-All", "1", null, "X-Only", "2", "^/demo/hello\\?name=a$");
    String reply = get(port, "/demo/hello?name=a");
    assertEquals("1", header(reply, "X-All"));
    assertEquals("2", header(reply, "X-Only"));
    reply = get(port, "/index.html");
    assertEquals("1", header(reply, "X-All"));
    assertEquals(null, header(reply, "X-Only"));
  }

  @Test
  public void multipartUpload() throws Exception {
    String body = "--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nhi\r\n"
      + "--XyZ\r\nContent-Disposition: form-data; name=\"skip\"; filename=\"s.bin\"\r\n\r\nzzz\r\n"
      + "--XyZ\r\nContent-Disposition: form-data; name=\"up\"; filename=\"a.txt\"\r\n"
      + "Content-Type: text/plain\r\n\r\nline1\r\nline2\r\n--XyZ--\r\n";
    String reply = TestHome.send(serve(conf(docs.getPath()), null), "POST /demo/upload HTTP/1.1\r\n"
      + "Content-Type: multipart/form-data; boundary=XyZ\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
    // The part named skip doesn't appear in the reply; the up part is reported as name, file name,
    // type and content.
    assertEquals("title=hi;up:a.txt:text/plain:line1\r\nline2;", TestHome.body(reply));
  }

  /** Records the session calls that follow each request. */
  static class RecordingManager extends SessionManager {
    /**
     * A synchronized list, since server threads add to it while the test thread reads and clears
     * it.
     */
    List<String> calls = Collections.synchronizedList(new ArrayList<>());

    public String updateSession(String sid, DataSet params, long timeout) {
      String id = super.updateSession(sid, params, timeout);
      this.calls.add("update " + id);
      return id;
    }

    public void saveSession(String sid, String encoding) {
      super.saveSession(sid, encoding);
      this.calls.add("save " + sid);
    }

    public void checkoutSession(String sid) {
      super.checkoutSession(sid);
      this.calls.add("checkout " + sid);
    }

    /** Waits for the calls of one request and returns them. */
    List<String> take() throws Exception {
      // Waits up to 100 × 20 ms = 2 s for three calls, then returns whatever has arrived; a
      // request making fewer calls costs the full wait.
      for (int i = 0; i < 100 && this.calls.size() < 3; i++) {
        Thread.sleep(20);
      }
      List<String> list = new ArrayList<>(this.calls);
      this.calls.clear();
      return list;
    }
  }

  @Test
  public void sessionKeptAcrossRequests() throws Exception {
    RecordingManager manager = new RecordingManager();
    int port = serve(conf(docs.getPath()), manager);
    // The first reply starts with the new session id, followed by the color.
    String sid = TestHome.body(get(port, "/demo/color?newcolor=red")).split(" ")[0];
    assertEquals(32, sid.length());
    assertEquals("update " + sid, manager.take().get(0));
    assertEquals(sid + " red", TestHome.body(get(port, "/demo/color?sid=" + sid)));
    // A request carrying a known sid gives update, save and checkout, in that order.
    assertEquals(Arrays.asList("update " + sid, "save " + sid, "checkout " + sid), manager.take());
    get(port, "/demo/hello?sid=unknown");
    // An unknown sid is not mapped to the existing session.
    assertNotEquals("update " + sid, manager.take().get(0));
  }

  @Test
  public void heldSessionWaitsForCheckout() throws Exception {
    SessionManager manager = new SessionManager();
    // Creating the session through updateSession leaves it held, so the request naming it blocks
    // until checkoutSession.
    String sid = manager.updateSession("", null, 60);
    int port = serve(conf(docs.getPath()), manager);
    String[] reply = new String[1];
    Thread t = new Thread(() -> {
      try {
        reply[0] = get(port, "/demo/hello?name=w&sid=" + sid);
      } catch (Exception e) {
        reply[0] = "" + e;
      }
    });
    t.start();
    t.join(500);
    // No reply after 500 ms shows the request is still waiting.
    assertEquals(null, reply[0]);
    manager.checkoutSession(sid);
    t.join(5000);
    assertEquals("hello w", TestHome.body(reply[0]));
  }
}
