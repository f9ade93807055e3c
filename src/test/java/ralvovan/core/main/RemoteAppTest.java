/*
 * Checks remote calls between devices end to end on loopback. start launches a relay server in
 * this JVM and builds three copied homes whose configs point at the relay and share a phrase per
 * device pair. It runs A's SocketManager and C's MainActivity as child processes and B's server in
 * this JVM, registered with A, C and two unreachable IDs. Tests drive B and C over HTTP, feed
 * sensor readings to C through its standard input, and use until to wait for files, replies or log
 * text. All tests share these processes and files. System.out is copied into LOG so notifications
 * printed by B can be checked.
 */
package ralvovan.core.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import lib.util.Util;
import ralvovan.core.constant.Statics;
import relay.RelayServer;
import testutil.TestHome;

/**
 * The apps' remote calls device to device: the relay stand-in and viewer core B in this JVM, camera
 * core A and sensor device C (MainActivity stand-in) in child JVMs, all on loopback.
 */
public class RemoteAppTest
{
	/**
	 * D is registered on B with port 1 and no running device behind it, so calls to D fail.
	 */
	private static final String A = "CAM001$a1", B = "VIEW01$c1", C = "SEN001$b1", D = "SEN002$d1";
	/**
	 * Each private key is this shared hex prefix followed by the device's own part. The hex goes
	 * into the config as written.
	 */
	private static final String KEY = "3041020100301306072a8648ce3d020106082a8648ce3d0301070427302502010104";
	private static final String KEY_A = KEY + "20f8ac7c663f68665b46fc6e6ae4f07b418de980d3dd9408f042e7748fb19e6bdb";
	private static final String KEY_B = KEY + "20fd94a92f59c82383be85fa613a9c37b4bed4dcdca0096d66104e9dfccbeb6b1e";
	private static final String KEY_C = KEY + "206ad462e56b22f92737cdae28a66af87c9a8f13419c1dc7534a6ee3b31425084d";
	private static final String Q = "nonce=n0nce&agreement=true";
	/**
	 * Collects everything printed to System.out in this JVM. Writes synchronize on it, and the
	 * notification test reads it.
	 */
	private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
	private static File homeA, homeB, homeC;
	private static int portA, portB, portC;
	private static Writer sensor;

	@BeforeClass
	public static void start() throws Exception
	{
		// The replacement stream writes to the old System.out and copies into LOG. Single bytes go
		// through the array form, so both paths are copied.
		PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream()
		{
			public void write(int b){write(new byte[]{(byte)b}, 0, 1);}
			public void write(byte[] b, int off, int len){out.write(b, off, len); synchronized(LOG){LOG.write(b, off, len);}}
		}, true));
		int relay;
		// Binds port 0 to learn a free port, then releases it for the relay.
		try (ServerSocket s = new ServerSocket(0)){relay = s.getLocalPort();}
		RelayServer.main(new String[]{"" + relay, "stubs/relay", "active", "300"});
		homeA = TestHome.copy("SERVER_CONF.ID=" + A, "RELAY_CONF_01.PORT=" + relay, "RELAY_CONF_01.PRIVATE_KEY=" + KEY_A, "RELAY_CONF_" + B + ".PORT=1", "RELAY_CONF_" + B + ".PHRASE_01=codeAB");
		homeC = TestHome.copy("SERVER_CONF.ID=" + C, "RELAY_CONF_01.PORT=" + relay, "RELAY_CONF_01.PRIVATE_KEY=" + KEY_C, "RELAY_CONF_" + B + ".PORT=1", "RELAY_CONF_" + B + ".PHRASE_01=codeBC");
		// A's and C's ports must be read before B's config is built, because B reaches them
		// through those ports.
		portA = port(homeA);
		portC = port(homeC);
		homeB = TestHome.copy("SERVER_CONF.ID=" + B, "RELAY_CONF_01.PORT=" + relay, "RELAY_CONF_01.PRIVATE_KEY=" + KEY_B,
				"RELAY_CONF_" + A + ".PORT=" + portA, "RELAY_CONF_" + A + ".PHRASE_01=codeAB",
				"RELAY_CONF_" + C + ".PORT=" + portC, "RELAY_CONF_" + C + ".PHRASE_01=codeBC",
				"RELAY_CONF_" + D + ".PORT=1", "RELAY_CONF_" + D + ".PHRASE_01=codeBD", "RELAY_CONF_NOCODE$e1.PORT=1");
		launch(homeA, "ralvovan.core.main.SocketManager");
		sensor = new OutputStreamWriter(launch(homeC, "ralvovan.spsensor.MainActivity").getOutputStream(), StandardCharsets.ISO_8859_1);
		portB = TestHome.start(homeB);
		// Both children must accept connections before any test runs. Refused connections throw,
		// and until retries them.
		until("devices up", () -> {new Socket("127.0.0.1", portA).close(); new Socket("127.0.0.1", portC).close(); return true;});
	}

	/** A child JVM running main on the home copy; its output goes to home/out.log. */
	private static Process launch(File home, String main) throws Exception
	{
		// The child uses this JVM's java binary and class path and runs in the home directory with
		// core.conf. Its stderr is merged into out.log.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), main, "core.conf")
				.directory(home).redirectErrorStream(true).redirectOutput(new File(home, "out.log")).start();
		// Kills the child when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		return process;
	}

	private static int port(File home) throws Exception
	{
		// The lazy match stops at the first PORT= line before the next "[" header, so only
		// HTTP_CONF's port is taken.
		return Integer.parseInt(read(new File(home, "core.conf")).replaceAll("(?s).*\\[HTTP_CONF\\][^\\[]*?\\nPORT=(\\d+).*", "$1"));
	}

	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}

	private static void until(String what, Callable<Boolean> check) throws Exception
	{
		// Retries every 200 ms for up to 60 s, counting an exception as not yet. The test fails on
		// timeout.
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(200))
		{
			try
			{
				if (check.call()) return;
			}
			catch (Exception e){}
		}
		fail("timed out: " + what);
	}

	private static String get(int port, String path) throws Exception
	{
		// $ is sent as %24, and the nonce and agreement are appended with "&". Every path must
		// therefore already hold a query.
		return TestHome.get(port, path.replace("$", "%24") + "&" + Q);
	}

	private static File dayFile(File home, String id)
	{
		// Angle records are kept per device and UTC day in angles/<id>/<year>/<yyyyMMdd>.txt. The
		// day is the first eight digits of the GMT stamp.
		String date = Util.formatDate(System.currentTimeMillis(), "GMT").substring(0, 8);
		return new File(home, "angles/" + id + "/" + date.substring(0, 4) + "/" + date + ".txt");
	}

	private static List<String> lines(File file) throws Exception
	{
		// A missing file reads as no lines.
		return file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1) : new ArrayList<String>();
	}

	/** Types "yaw pitch roll" into C's MainActivity and returns the record it appends. */
	private static String feed(String reading) throws Exception
	{
		// Counts lines first, writes the reading to C's stdin and waits until the day file grows.
		// The new record is the line at the old count.
		File day = dayFile(homeC, C);
		int before = lines(day).size();
		Thread.sleep(5);
		sensor.write(reading + "\n");
		sensor.flush();
		until("record " + reading, () -> lines(day).size() > before);
		return lines(day).get(before);
	}

	@Test
	public void cameraLiveViewShowsTheCameraPictureAndRecordsIt() throws Exception
	{
		String path = "/camera/image?id=" + A + "&live=true&light_on=true";
		long now = System.currentTimeMillis();
		// The first reply is PNG, before B holds a picture from A. until then waits for JPEG.
		assertTrue(get(portB, path).contains("Content-Type: image/png"));
		until("camera picture", () -> get(portB, path).contains("Content-Type: image/jpeg"));
		BufferedImage picture = ImageIO.read(new File(homeB, "image/current/" + A + ".jpg"));
		assertEquals(320, picture.getWidth());
		// The red channel of pixel (5,5) is above 150.
		assertTrue(((picture.getRGB(5, 5) >> 16) & 0xff) > 150);
		// A recording counts as stored once some directory under image has a "last" file.
		until("replay record", () -> new File(homeB, "image").listFiles((dir, name) -> new File(dir, name + "/last").isFile()).length > 0);
		File[] records = new File(homeB, "image").listFiles((dir, name) -> name.endsWith("_" + A));
		assertEquals(1, records.length);
		// The first 14 characters of the directory name are its start time, within a minute of the
		// request.
		assertTrue(Math.abs(Util.parseDate(records[0].getName().substring(0, 14), null) - now) < 60000);
		assertTrue(new File(records[0], "00000.jpg").isFile());
		int last = Integer.parseInt(read(new File(records[0], "last")));
		// The frame named by last, zero-padded to five digits, exists.
		assertTrue(new File(records[0], Util.formatNumber(last, 5) + ".jpg").isFile());
	}

	@Test
	public void imageFromRemoteRefusesUnregisteredCallersAndWrongCodes() throws Exception
	{
		// An unregistered ID with the right code, and B with a wrong code, are both refused by A
		// with 401.
		for (String[] caller : new String[][]{{"OTHER1$z9", "codeAB"}, {B, "wrong"}})
		{
			String reply = TestHome.send(portA, "GET /camera/image_from_remote HTTP/1.1\r\nHost: 127.0.0.1\r\nX-Remote-Id: " + caller[0]
					+ "\r\nX-Remote-Code: " + caller[1] + "\r\nConnection: close\r\n\r\n");
			assertTrue(reply, reply.startsWith("HTTP/1.0 401 "));
			assertEquals("Invalid remote request key", TestHome.body(reply));
		}
	}

	@Test
	public void anglesStreamFromTheSensorDeviceIsStoredAndShownOnTheViewer() throws Exception
	{
		feed("10 5 3");
		String record = feed("11 6 4");
		// A record's first 13 characters are its millisecond timestamp.
		String ts = record.substring(0, 13);
		get(portB, "/sensor/angles?id=" + C);
		// B must show C's newest reading with the angles as floats.
		until("angles of C on B", () -> TestHome.body(get(portB, "/sensor/angles?id=" + C)).equals(ts + " 11.0 6.0 4.0"));
		assertTrue(lines(dayFile(homeB, C)).contains(record));
		// The status image is served byte for byte as B's normal-state picture.
		assertEquals(read(new File(homeB, "docs/img/_sensor_normal.png")), TestHome.body(get(portB, "/sensor/status_image?id=" + C)));
		assertTrue(get(portB, "/sensor/events?id=" + C).contains("\"timestamp\":" + ts));
		List<String> sent = lines(dayFile(homeC, C));
		// C stores in angles-flag/<B>.index the index of the last line sent to B, here its day
		// file's last line.
		assertEquals("" + (sent.size() - 1), read(new File(homeC, "angles-flag/" + B + ".index")));
		String[] first = new String[1];
		// getRemoteFile hands each line to readLine. This one skips empty and "t:" lines, keeps
		// the first record and throws to end the stream. The call then returns that exception's
		// text.
		Object reader = new Object()
		{
			public void readLine(String line)
			{
				if (line.length() == 0 || line.startsWith("t:")) return;
				first[0] = line;
				throw new IllegalStateException("enough");
			}
		};
		assertEquals("java.lang.IllegalStateException: enough", ConfigLogic.getRemoteFile("/sensor/angles_from_remote?id=" + B, C, reader));
		// C's stream for B starts at C's newest record.
		assertEquals(sent.get(sent.size() - 1), first[0]);
	}

	@Test
	public void anglesFromRemoteOnACoreWithNoAngleRecordsSendsNoError() throws Exception
	{
		// A has no angle records, so it sends only empty lines. The reader stops after three.
		List<String> got = new ArrayList<>();
		Object reader = new Object()
		{
			public void readLine(String line)
			{
				got.add(line);
				if (got.size() == 3) throw new IllegalStateException("enough");
			}
		};
		// The whole call is retried until it ends by the reader's exception rather than by an
		// error.
		until("lines from A", () -> {got.clear(); return "java.lang.IllegalStateException: enough".equals(ConfigLogic.getRemoteFile("/sensor/angles_from_remote?id=" + B, A, reader));});
		assertEquals(List.of("", "", ""), got);
	}

	@Test
	public void thresholdLineFromTheSensorUpdatesTheViewersCopy() throws Exception
	{
		get(portB, "/sensor/angles?id=" + C);
		get(portC, "/sensor/devices?id=");
		// B's CUSTOM entry for C must start with the contents of C's threshold file and that
		// file's modification time, separated by semicolons.
		File base = new File(homeC, "angles-flag/" + C + ".threshold");
		String threshold = read(base);
		long lastModified = base.lastModified();
		until("CUSTOM of C on B", () -> Statics.conf.getString("RELAY_CONF_" + C, "CUSTOM").startsWith(threshold + ";" + lastModified + ";"));
		assertTrue(get(portB, "/sensor/view?id=" + C).contains("name=\"lastmodified\" value=\"" + lastModified + "\""));
	}

	@Test
	public void thresholdChangeReachesTheSensorDevice() throws Exception
	{
		get(portC, "/sensor/devices?id=");
		long lastModified = new File(homeC, "angles-flag/" + C + ".threshold").lastModified();
		String path = "/sensor/threshold?id=" + C + "&threshold=-40,40,out,-40,40,out&lastmodified=";
		// lastmodified works as a version. The update with the current stamp succeeds and lands in
		// C's config.
		assertEquals("Successful", TestHome.body(get(portB, path + lastModified)));
		assertTrue(read(new File(homeC, "core.conf")).contains("ALERT_THRESHOLD=-40,40,out,-40,40,out\n"));
		// Repeating it with the now stale stamp fails with 503, and so does any update for
		// unreachable D.
		for (String reply : new String[]{get(portB, path + lastModified), get(portB, "/sensor/threshold?id=" + D + "&threshold=&lastmodified=-1")})
		{
			assertTrue(reply, reply.startsWith("HTTP/1.1 503 "));
			assertEquals("Failed to update", TestHome.body(reply));
		}
	}

	@Test
	public void occurredAndRestoredRecordsSoundOnTheViewerUnlessDisabled() throws Exception
	{
		get(portB, "/sensor/angles?id=" + C);
		get(portC, "/sensor/devices?id=");
		// Set directly on C, accepted with lastmodified -1.
		assertEquals("Successful", TestHome.body(get(portC, "/sensor/threshold?threshold=-30,30,out,-30,30,out&lastmodified=-1")));
		// Pitch 45 lies outside -30..30, so the record ends in "o" and B prints an occurred
		// notification.
		assertTrue(feed("0 45 0").endsWith("o"));
		until("occurred notification", () -> LOG.toString("ISO-8859-1").contains("NOTIFICATION SEN001 occurred"));
		// notify=disable through B turns notifications off. A reading back inside the range is
		// recorded with "r" and stored on B, but no restored line appears within the second
		// waited.
		assertEquals("Successful", TestHome.body(get(portB, "/sensor/threshold?id=" + C + "&threshold=-30,30,out,-30,30,out&lastmodified=-1&notify=disable")));
		String record = feed("0 0 0");
		assertTrue(record.endsWith("r"));
		until("restored record on B", () -> lines(dayFile(homeB, C)).contains(record));
		Thread.sleep(1000);
		assertFalse(LOG.toString("ISO-8859-1").contains("NOTIFICATION SEN001 restored"));
	}

	@Test
	public void authorizedRemoteRefusesCallersWithoutAMatchingCode() throws Exception
	{
		// A request with no remote headers, or a registered ID with an empty code, gets 401 from
		// B.
		for (String headers : new String[]{"", "X-Remote-Id: NOCODE$e1\r\nX-Remote-Code: \r\n"})
		{
			String reply = TestHome.send(portB, "GET /sensor/threshold_from_remote?threshold=&lastmodified=-1 HTTP/1.1\r\nHost: 127.0.0.1\r\n" + headers + "Connection: close\r\n\r\n");
			assertTrue(reply, reply.startsWith("HTTP/1.0 401 "));
		}
	}

	@Test
	public void getRemoteFileReportsMissingProxiesAndFailedReplies() throws Exception
	{
		File current = new File(homeB, "rules/current.jpg");
		// An ID with no relay entry gives "no proxy for <id>", for both the file and the reader
		// form.
		assertEquals("no proxy for NOREG1$x1", ConfigLogic.getRemoteFile("/camera/image_from_remote", "NOREG1$x1", current, null));
		assertEquals("no proxy for NOREG1$x1", ConfigLogic.getRemoteFile("/sensor/angles_from_remote", "NOREG1$x1", new Object()));
		// A answers B's relayed request for a plain page with 403, reported as "status 403". The
		// target file is not created.
		until("status 403 from A", () -> "status 403".equals(ConfigLogic.getRemoteFile("/camera/index", A, current, null)));
		assertFalse(current.exists());
	}
}
