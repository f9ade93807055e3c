/*
 * Starts one core from a generated home directory, feeds it five angle readings through standard
 * input, then checks the sensor HTTP handlers against the records, flags and config that run
 * leaves behind. startDevice must run first, since it fills the static home and port that every
 * test reads. Several tests write extra day files under home with day() for ids of their own, so
 * the device's own records stay untouched. The status test calls _SensorLogic directly while
 * swapping the shared threshold in Statics.conf.
 */
package ralvovan.core.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import lib.util.Util;
import ralvovan.core.constant.Statics;
import ralvovan.spsensor.MainActivity;
import testutil.TestHome;

/**
 * The sensor app on a core started by the MainActivity stand-in, which also records the readings
 * fed to its standard input.
 */
public class SensorLogicTest {

  private static final String ID = "SEN001$a1";
  private static final String REMOTE = "REM001$b2";
  /**
   * Query suffix with the nonce and the agreement that most handlers need before they serve data.
   */
  private static final String Q = "nonce=n0nce&agreement=true";
  private static final long DAY = 24L * 60 * 60 * 1000;
  private static File home;
  private static int port;

  @BeforeClass
  public static void startDevice() throws Exception {
    // Binding port 0 lets the system choose a free port; the socket is closed at once so the core
    // can bind that port itself.
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    // Each string sets one config entry as SECTION.KEY=value. A threshold lists pitch min, max and
    // in/out, then roll min, max and in/out: the threshold test reads roll_min -15 back from
    // "-10,10,in,-15,15,out". The remote's CUSTOM value adds a last-modified token 12345 and a
    // disable flag after its threshold.
    home = TestHome.copy("HTTP_CONF.PORT=" + port, "SERVER_CONF.ID=" + ID, "SERVER_CONF.NAME=Tilt",
        "SERVER_CONF.ALERT_THRESHOLD=-30,30,out,-20,20,out", "RELAY_CONF_" + REMOTE + ".NAME=Remote",
        "RELAY_CONF_" + REMOTE + ".PORT=1", "RELAY_CONF_" + REMOTE + ".PHRASE_01=code",
        "RELAY_CONF_" + REMOTE + ".CUSTOM=-5,5,in,-6,6,out;12345;disable");
    InputStream stdin = System.in;
    // Each line is one reading of three angles, and the blank line gives no record, so five
    // records result. Pitch 45 and then 50 lie outside -30..30, so the statuses run normal,
    // occurred, alert, restored, normal.
    System.setIn(new ByteArrayInputStream("0 0 0\n10 45 0\n\n20 50 -1\n30 0 0\n40 -1.5 2.25\n".getBytes(StandardCharsets.ISO_8859_1)));
    try {
      // The replaced standard input is in place only for the length of this call.
      MainActivity.main(new String[] { new File(home, "core.conf").getPath() });
    } finally {
      System.setIn(stdin);
    }
    // Waits at most 100 × 50 ms, about 5 s, for the HTTP port to accept a connection.
    for (int i = 0; i < 100; i++) {
      try (Socket s = new Socket("127.0.0.1", port)) {
        break;
      } catch (Exception e) {
        Thread.sleep(50);
      }
    }
  }

  private static String get(String path) throws Exception {
    return TestHome.get(port, path);
  }

  private static int status(String reply) {
    // The code follows the "HTTP/1.x " prefix, so "HTTP/1.1 403 Forbidden" gives 403.
    return Integer.parseInt(reply.substring(9, 12));
  }

  /**
   * Collects capture group 1 of each match in the order found; no match gives an empty list.
   */
  private static List<String> all(String regex, String text) {
    List<String> list = new ArrayList<>();
    Matcher m = Pattern.compile(regex).matcher(text);
    while (m.find()) {
      list.add(m.group(1));
    }
    return list;
  }

  private static List<String> statuses(String json) {
    return all("\"status\"\\s*:\\s*\"(\\w+)\"", json);
  }

  private static List<String> timestamps(String json) {
    // The quote is optional, so a timestamp written as a JSON string or as a bare number both
    // match.
    return all("\"timestamp\"\\s*:\\s*\"?(\\d+)", json);
  }

  private static String record(long ts, float yaw, float pitch, float roll, String status) {
    // Locale.ROOT keeps the decimal point a dot, and %+07.2f pads each angle with its sign to
    // seven characters, so -12.25 becomes "-012.25" and 9 becomes "+009.00". With a 13-digit
    // timestamp each line is 13+1+7+1+7+1+7+1+1+2 = 41 bytes.
    return String.format(Locale.ROOT, "%d\t%+07.2f\t%+07.2f\t%+07.2f\t%s\r\n", ts, yaw, pitch, roll, status);
  }

  /** Writes the records to angles/<id>/<yyyy>/<yyyyMMdd>.txt of the day of ms (GMT). */
  private static File day(String id, long ms, String... records) throws Exception {
    String date = Util.formatDate(ms, "GMT");
    File file = new File(home, "angles/" + id + "/" + date.substring(0, 4) + "/" + date.substring(0, 8) + ".txt");
    file.getParentFile().mkdirs();
    // With no records this writes an empty file, which the angles test uses for its empty case.
    Files.write(file.toPath(), String.join("", records).getBytes(StandardCharsets.ISO_8859_1));
    return file;
  }

  private static byte[] image(String name) throws Exception {
    return Files.readAllBytes(new File(home, "docs/img/_sensor_" + name + ".png").toPath());
  }

  private static byte[] bodyBytes(String reply) {
    // The body text goes back to bytes one char per byte, so a PNG reply can be compared byte for
    // byte with the image file.
    return TestHome.body(reply).getBytes(StandardCharsets.ISO_8859_1);
  }

  @Test
  public void pagesRenderWithTheCommonVariables() throws Exception {
    String welcome = get("/sensor/welcome?nonce=n0nce");
    assertEquals(200, status(welcome));
    assertTrue(welcome.contains("href=\"/sensor/sensor?nonce=n0nce&amp;lang=en&amp;agreement=false\""));
    String index = get("/sensor/index?nonce=n0nce&lang=ja");
    assertEquals(200, status(index));
    assertTrue(index.contains("<html lang=\"ja\">") && index.contains("</span> Tilt (No. SEN001)"));
    // lang=ja shows the Japanese words and hides the English ones, lang=en the reverse.
    String sensor = "<span style=\"display:%s\">" + new String("センサー".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1) + "</span><span style=\"display:%s\">Sensor</span>";
    // The Japanese word is rebuilt from its UTF-8 bytes read as ISO-8859-1, which is how the reply
    // text holds multi-byte characters.
    assertTrue(index.contains(String.format(sensor, "", "none")) && get("/sensor/index?nonce=n0nce&lang=en").contains(String.format(sensor, "none", "")));
    assertTrue(index.contains("/sensor/sensor?nonce=n0nce&amp;lang=ja&amp;agreement=true"));
    // A wrong nonce and no nonce at all are both refused with 403.
    assertEquals(403, status(get("/sensor/index?nonce=wrong")));
    assertEquals(403, status(get("/sensor/index")));
    assertTrue(get("/sensor/setup?nonce=n0nce").contains("/sensor/qrcode?nonce=n0nce"));
    assertTrue(get("/sensor/name?" + Q).contains("Name</span>: <span id=\"id_name\">Tilt</span>"));
    // without the agreement the pages behind it show the index page
    assertTrue(get("/sensor/name?nonce=n0nce").contains("I agree"));
    assertTrue(get("/sensor/devices?nonce=n0nce&agreement=false").contains("I agree"));
    // The form's lastmodified token is the flag file's modification time, and its fields come from
    // the flag's text. Both are read live, so the check holds whatever threshold another test has
    // saved.
    for (String page : new String[] { "sensor", "tunnel", "devices" }) {
      String reply = get("/sensor/" + page + "?" + Q);
      assertEquals(200, status(reply));
      assertTrue(reply.contains("action=\"/sensor/threshold\""));
      File flag = new File(home, "angles-flag/" + ID + ".threshold");
      assertTrue(reply.contains("name=\"lastmodified\" value=\"" + flag.lastModified() + "\""));
      String threshold = new String(Files.readAllBytes(flag.toPath()), StandardCharsets.UTF_8);
      assertTrue(reply.contains("name=\"pitch_min\" value=\"" + threshold.split(",")[0] + "\""));
    }
  }

  @Test
  public void readingsBecomeRecords() throws Exception {
    String date = Util.formatDate(System.currentTimeMillis(), "GMT");
    // Reads today's GMT day file, so the readings of startDevice must have been written on the
    // same GMT day.
    byte[] file = Files.readAllBytes(new File(home, "angles/" + ID + "/" + date.substring(0, 4) + "/" + date.substring(0, 8) + ".txt").toPath());
    assertEquals(5 * 41, file.length);
    String text = new String(file, StandardCharsets.ISO_8859_1);
    assertTrue(text.substring(0, 41).matches("\\d{13}\t\\+000\\.00\t\\+000\\.00\t\\+000\\.00\tn\r\n"));
    // 164 is 4 × 41, the offset of the fifth record; the first value 40 of "40 -1.5 2.25" shows as
    // +040.00.
    assertTrue(text.substring(164).matches("\\d{13}\t\\+040\\.00\t-001\\.50\t\\+002\\.25\tn\r\n"));
    // Events come newest first, the reverse of the reading order.
    assertEquals(List.of("normal", "restored", "alert", "occurred", "normal"), statuses(TestHome.body(get("/sensor/events?" + Q))));
  }

  @Test
  public void anglesStatusImageAndEvents() throws Exception {
    assertTrue(TestHome.body(get("/sensor/angles?" + Q)).matches("\\d{13} 40\\.0 -1\\.5 2\\.25"));
    String reply = get("/sensor/status_image?" + Q);
    assertTrue(reply.toLowerCase().contains("content-type: image/png"));
    assertArrayEquals(image("normal"), bodyBytes(reply));
    assertEquals(List.of("normal", "restored"), statuses(TestHome.body(get("/sensor/events?" + Q + "&per_page=2"))));
    for (String handler : new String[] { "angles", "status_image" }) {
      reply = get("/sensor/" + handler + "?nonce=n0nce");
      assertEquals(403, status(reply));
      assertEquals("You must agree to the terms of service", TestHome.body(reply));
      // Without a nonce the same handlers answer 403 even when agreement is given.
      assertEquals(403, status(get("/sensor/" + handler + "?agreement=true")));
    }
    // events without the agreement falls back to the index page instead of a 403.
    assertTrue(get("/sensor/events?nonce=n0nce").contains("I agree"));
    assertEquals(403, status(get("/sensor/events?" + Q + "&id=../x")));
  }

  @Test
  public void thresholdChangesTheConfigWhenTheTokenMatches() throws Exception {
    String page = get("/sensor/devices?" + Q);
    String lastModified = all("name=\"lastmodified\" value=\"(\\d+)\"", page).get(0);
    // Lets the clock move on, so the flag rewritten below gets a modification time different from
    // the old token.
    Thread.sleep(5);
    String reply = get("/sensor/threshold?" + Q + "&threshold=-10,10,in,-15,15,out&lastmodified=" + lastModified);
    assertEquals(200, status(reply));
    assertEquals("Successful", TestHome.body(reply));
    File conf = new File(home, "core.conf");
    File flag = new File(home, "angles-flag/" + ID + ".threshold");
    assertTrue(new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8).contains("ALERT_THRESHOLD=-10,10,in,-15,15,out"));
    assertEquals("-10,10,in,-15,15,out", new String(Files.readAllBytes(flag.toPath()), StandardCharsets.UTF_8));
    assertTrue(get("/sensor/devices?" + Q).contains("name=\"roll_min\" value=\"-15\""));
    // the token the page showed is stale now
    assertEquals(503, status(get("/sensor/threshold?" + Q + "&threshold=-1,1,out,-1,1,out&lastmodified=" + lastModified)));
    // A malformed threshold is refused with 403 even with the current token.
    assertEquals(403, status(get("/sensor/threshold?" + Q + "&threshold=-1;1&lastmodified=" + flag.lastModified())));
    assertEquals(403, status(get("/sensor/threshold?nonce=n0nce&id=../x&agreement=true")));
    assertTrue(get("/sensor/threshold?nonce=n0nce&threshold=-1,1,out,-1,1,out&lastmodified=-1").contains("I agree"));
    assertEquals("-10,10,in,-15,15,out", new String(Files.readAllBytes(flag.toPath()), StandardCharsets.UTF_8));
    assertTrue(new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8).contains("ALERT_THRESHOLD=-10,10,in,-15,15,out"));
  }

  @Test
  public void viewShowsTheRemotesAlertSettings() throws Exception {
    // The page comes from the remote's CUSTOM entry: -5,5,in checks pitch_within and -6,6,out
    // leaves roll_within unchecked.
    String page = get("/sensor/view?" + Q + "&id=" + REMOTE);
    assertEquals(200, status(page));
    assertTrue(page.contains("<h1>Remote (No. REM001)</h1>"));
    assertTrue(page.contains("name=\"pitch_min\" value=\"-5\"") && page.contains("name=\"roll_max\" value=\"6\""));
    assertTrue(page.contains("name=\"pitch_within\" checked>") && page.contains("name=\"roll_within\" >"));
    assertTrue(page.contains("value=\"disable\" checked>") && page.contains("name=\"lastmodified\" value=\"12345\""));
    assertTrue(page.contains("name=\"id\" value=\"" + REMOTE + "\""));
    // A well-formed but unknown id gives 404, a malformed one 403.
    assertEquals(404, status(get("/sensor/view?" + Q + "&id=UNK001$c3")));
    assertEquals(403, status(get("/sensor/view?" + Q + "&id=x")));
  }

  @Test
  public void anglesReadTheLastFixedWidthRecordOfTheNewestDay() throws Exception {
    long now = System.currentTimeMillis();
    // The older day file is ignored; only the last line of the newest day counts.
    day("FIX001$c3", now - 3 * DAY, record(now - 3 * DAY, 9, 9, 9, "n"));
    day("FIX001$c3", now, record(now - 2000, 1, 2, 3, "n"), record(now - 1000, 350.5f, -12.25f, 0, "o"));
    assertEquals((now - 1000) + " 350.5 -12.25 0.0", TestHome.body(get("/sensor/angles?" + Q + "&id=FIX001$c3")));
    // Status letter "o" maps to the alert image and "r" to the normal one.
    assertArrayEquals(image("alert"), bodyBytes(get("/sensor/status_image?" + Q + "&id=FIX001$c3")));
    day("RST001$c3", now, record(now - 1000, 0, 0, 0, "r"));
    assertArrayEquals(image("normal"), bodyBytes(get("/sensor/status_image?" + Q + "&id=RST001$c3")));
    // a day file not changed for 20 s, an empty one and none at all read as no data
    File stale = day("STL001$c3", now, record(now - 1000, 1, 1, 1, "a"));
    // Backdating by 30 s puts the file past the 20 s limit although its record is only 1 s old.
    stale.setLastModified(now - 30000);
    day("EMP001$c3", now);
    for (String id : new String[] { "STL001$c3", "EMP001$c3", "NON001$c3" }) {
      // No data reads as four empty fields joined by spaces, three spaces in all.
      assertEquals("   ", TestHome.body(get("/sensor/angles?" + Q + "&id=" + id)));
      assertArrayEquals(image("unknown"), bodyBytes(get("/sensor/status_image?" + Q + "&id=" + id)));
    }
    assertEquals(403, status(get("/sensor/angles?" + Q + "&id=../x")));
  }

  @Test
  public void eventsPageBackAcrossDaysAndFoldRepeats() throws Exception {
    String id = "EVT001$c3";
    // Rounds down to GMT midnight, so a is 10 h into the day three days back and c is 8 h into
    // yesterday; the day between them has no file.
    long today = System.currentTimeMillis() / DAY * DAY;
    long a = today - 3 * DAY + 36000000L;
    long c = today - DAY + 28800000L;
    day(id, a, record(a, 1, 1, 1, "n"), record(a + 30000, 2, 2, 2, "n"));
    day(id, c, record(c, 3, 3, 3, "a"), record(c + 1800000, 4, 4, 4, "r"));
    String all = TestHome.body(get("/sensor/events?" + Q + "&id=" + id));
    assertEquals(List.of("restored", "alert", "normal"), statuses(all));
    // The two normal records of day a fold into one entry that keeps the later record, a + 30000,
    // and its angles, so "1.0" from the earlier one is absent.
    assertEquals(List.of("" + (c + 1800000), "" + c, "" + (a + 30000)), timestamps(all));
    assertTrue(all.contains("\"4.0\"") && !all.contains("\"1.0\""));
    String page = TestHome.body(get("/sensor/events?" + Q + "&id=" + id + "&per_page=2"));
    assertEquals(List.of("restored", "alert"), statuses(page));
    // last acts as a cursor: only entries older than it follow.
    page = TestHome.body(get("/sensor/events?" + Q + "&id=" + id + "&per_page=2&last=" + c));
    assertEquals(List.of("" + (a + 30000)), timestamps(page));
    // The record at a, folded away in the full list, comes back once the cursor passes the entry
    // that absorbed it.
    page = TestHome.body(get("/sensor/events?" + Q + "&id=" + id + "&last=" + (a + 30000)));
    assertEquals(List.of("" + a), timestamps(page));
    assertEquals(List.of(), statuses(TestHome.body(get("/sensor/events?" + Q + "&id=" + id + "&last=" + (today - 20 * DAY)))));
  }

  @Test
  public void anglesStatusMarksEachTransitionOnce() throws Exception {
    // Deleting the saved status starts the sequence with no previous state.
    File statusFile = new File(home, "angles.status");
    statusFile.delete();
    String saved = Statics.conf.getString("SERVER_CONF", "ALERT_THRESHOLD");
    try {
      // With an empty threshold the result is normal and no status file is written.
      Statics.conf.setString("SERVER_CONF", "ALERT_THRESHOLD", "");
      assertEquals("normal", _SensorLogic.checkAnglesStatus(new Object[] { 0L, 0f, 90f, 90f }));
      assertFalse(statusFile.exists());
      Statics.conf.setString("SERVER_CONF", "ALERT_THRESHOLD", "-30,30,out,-20,20,out");
      // Each pair is pitch then roll, as floats or strings. Against -30..30 and -20..20, both
      // "out": 45.5 leaves the pitch range (occurred), roll 25 keeps it out (alert), zeros give
      // restored then normal, roll -21 gives occurred, and -30 and 20 on the bounds count as
      // inside (restored).
      Object[][] readings = { { 0f, 0f }, { "45.5", 0f }, { 30f, 25f }, { 0f, 0f }, { "0", "0" }, { 0f, -21f }, { -30f, 20f } };
      String[] expected = { "normal", "occurred", "alert", "restored", "normal", "occurred", "restored" };
      for (int i = 0; i < readings.length; i++) {
        assertEquals("reading " + i, expected[i], _SensorLogic.checkAnglesStatus(new Object[] { 0L, 0f, readings[i][0], readings[i][1] }));
      }
      assertEquals("restored", new String(Files.readAllBytes(statusFile.toPath()), StandardCharsets.UTF_8));
      // With "in" the alert range is inside the bounds, so pitch 5 within -10..10 gives occurred
      // and 50 gives restored.
      Statics.conf.setString("SERVER_CONF", "ALERT_THRESHOLD", "-10,10,in,-180,180,out");
      assertEquals("occurred", _SensorLogic.checkAnglesStatus(new Object[] { 0L, 0f, 5f, 0f }));
      assertEquals("restored", _SensorLogic.checkAnglesStatus(new Object[] { 0L, 0f, 50f, 0f }));
    } finally {
      // Puts back the shared threshold that the HTTP tests read.
      Statics.conf.setString("SERVER_CONF", "ALERT_THRESHOLD", saved);
    }
  }
}
