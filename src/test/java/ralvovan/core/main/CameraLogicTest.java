/*
 * Exercises the camera pages and the replay store of one server, started once on a copied home
 * directory. The config copy fixes the camera ID, the nonce, an empty name, a relay phrase and a
 * device named Garage. Each test sends HTTP requests on loopback and checks status codes, headers
 * and page text. Replay recordings are directories under image/ named by a millisecond stamp and a
 * device ID. They hold numbered frames plus optional range, blocked and last files, which the
 * tests write to steer the server. The home directory is shared, so the recording tests each use
 * their own device IDs.
 */
package ralvovan.core.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import lib.serv.logic.LogicInvoker;
import lib.util.DataSet;
import ralvovan.core.constant.Statics;
import testutil.TestHome;

public class CameraLogicTest
{
	/**
	 * The nonce matches SERVER_CONF.NONCE. Without it pages are refused with 403; without the
	 * agreement the guarded pages fall back to the index page.
	 */
	private static final String Q = "nonce=n0nce&lang=en&agreement=true";
	private static File home;
	private static int port;

	@BeforeClass
	public static void start() throws Exception
	{
		// CAM001$a1 with phrase code1 is what the QR code must carry. CAM002$b2 named Garage is
		// the device the view tests open.
		home = TestHome.copy("SERVER_CONF.ID=CAM001$a1", "SERVER_CONF.NONCE=n0nce", "SERVER_CONF.NAME=",
				"RELAY_CONF_01.PHRASE=code1", "RELAY_CONF_CAM002$b2.NAME=Garage");
		port = TestHome.start(home);
	}

	private static String get(String path) throws Exception
	{
		return TestHome.get(port, path);
	}

	/**
	 * The second token of the status line, so "HTTP/1.1 200 OK" gives 200.
	 */
	private static int status(String reply)
	{
		return Integer.parseInt(reply.split(" ")[1]);
	}

	private static String header(String reply, String name)
	{
		// Case-insensitive, line-anchored match of the first header with that name. Returns the
		// empty string when the header is absent.
		Matcher m = Pattern.compile("(?mi)^" + name + ": ([^\r\n]*)").matcher(reply);
		return m.find() ? m.group(1) : "";
	}

	private static String prev(long time)
	{
		// The 17-digit local-time stamp, down to milliseconds, that recording directories are
		// named with.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(time));
	}

	/** Makes image/<prev>_<id>/ with frames from..to (each holding "f<n>"). */
	private static File record(String prev, String id, int from, int to) throws Exception
	{
		// Calling again with the same stamp and ID adds frames to the existing directory, since
		// mkdirs leaves it in place.
		File dir = new File(home, "image/" + prev + "_" + id);
		dir.mkdirs();
		for (int i = from; i <= to; i++)
		{
			// Frame 3 becomes 00003.jpg holding "f3", so the body of a served frame tells which
			// frame it was.
			Files.write(new File(dir, String.format("%05d.jpg", i)).toPath(), ("f" + i).getBytes());
		}
		return dir;
	}

	@Test
	public void testPages() throws Exception
	{
		// welcome redirects through a zero-second meta refresh to the camera page. The query
		// inside the HTML is escaped with &amp;.
		String reply = get("/camera/welcome?" + Q);
		assertEquals(200, status(reply));
		assertTrue(reply.contains("content=\"0;url=/camera/camera?nonce=n0nce&amp;lang=en&amp;agreement=true\""));
		for (String page : new String[] { "index", "setup", "camera", "tunnel", "devices", "name", "qrcode" })
		{
			reply = get("/camera/" + page + "?" + Q);
			assertEquals(page, 200, status(reply));
			assertTrue(page, reply.contains("CAM001") && reply.contains("nonce=n0nce&amp;lang=en&amp;agreement=true"));
			// Dropping only the nonce turns each of these pages into a 403.
			assertEquals(page, 403, status(get("/camera/" + page + "?lang=en&agreement=true")));
		}
		assertTrue(get("/camera/name?" + Q).contains("<span id=\"id_name\"></span>"));
		// Without the agreement the pages behind it show the index page.
		assertTrue(get("/camera/devices?nonce=n0nce").contains("I agree to the terms of service"));
		assertTrue(get("/camera/index?nonce=n0nce&lang=ja").contains("<html lang=\"ja\">"));
		// lang=ja shows the Japanese words and hides the English ones, lang=en the reverse.
		String top = "<span style=\"display:%s\">" + new String("トップ".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1) + "</span><span style=\"display:%s\">Top</span>";
		assertTrue(get("/camera/setup?nonce=n0nce&lang=ja").contains(String.format(top, "", "none"))
				&& get("/camera/setup?nonce=n0nce&lang=en").contains(String.format(top, "none", "")));
		// An unknown language falls back to English.
		assertTrue(get("/camera/index?nonce=n0nce&lang=xx").contains("<html lang=\"en\">"));
		// The Android block is hidden unless the User-Agent names Android. send writes the raw
		// request so that header can be given.
		assertTrue(get("/camera/index?nonce=n0nce").contains("id=\"android\" style=\"display:none\""));
		reply = TestHome.send(port, "GET /camera/index?nonce=n0nce HTTP/1.1\r\nUser-Agent: Mozilla/5.0 (Linux; Android 14)\r\nConnection: close\r\n\r\n");
		assertTrue(reply.contains("id=\"android\" style=\"display:\""));
		// Without an ID welcome leads to the index page.
		DataSet conf = SocketManager.newConfig();
		conf.setString("SERVER_CONF", "ID", "");
		assertTrue(invoke(conf, "/camera/welcome?" + Q).contains("url=/camera/index?nonce=n0nce"));
	}

	/** One request served by a LogicInvoker on a loopback socket with the given config. */
	private static String invoke(DataSet conf, String path) throws Exception
	{
		// Port 0 picks a free loopback port. The thread accepts one connection, serves it with
		// LogicInvoker and closes the socket.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			Thread thread = new Thread(() -> {
				try (Socket socket = server.accept())
				{
					new LogicInvoker(conf, Statics.logger, null, socket, false).invoke(false);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			});
			thread.start();
			String reply = TestHome.get(server.getLocalPort(), path);
			// Waits for the serving thread to end before the try block closes the server socket.
			thread.join();
			return reply;
		}
	}

	private static String qrText() throws Exception
	{
		// The PNG body is turned back into bytes through ISO-8859-1 and decoded by ImageIO. Its
		// ARGB pixels go to the ZXing reader, whose text is the QR payload.
		String reply = get("/camera/qrcode_image?" + Q);
		assertEquals(200, status(reply));
		assertEquals("image/png", header(reply, "Content-Type"));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(TestHome.body(reply).getBytes(StandardCharsets.ISO_8859_1)));
		int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
		RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}

	@Test
	public void testQrCode() throws Exception
	{
		assertTrue(get("/camera/qrcode?" + Q).contains("<img src=\"/camera/qrcode_image?nonce=n0nce&amp;lang=en&amp;agreement=true\""));
		// The setting is ID:phrase URL-encoded, $ as %24 and : as %3A. The port is this server's
		// own.
		assertEquals("https://secure.camera-relay.example/config/camera_setting?setting=CAM001%24a1%3Acode1&port=" + port, qrText());
		// Without the agreement even the image is refused, with a plain-text reason as the body.
		String reply = get("/camera/qrcode_image?nonce=n0nce");
		assertEquals(403, status(reply));
		assertEquals("You must agree to the terms of service", TestHome.body(reply));
	}

	@Test
	public void testRegister() throws Exception
	{
		String text = qrText();
		// The setting is cut out between "setting=" (8 characters) and "&port=". It is sent on
		// still encoded.
		String setting = text.substring(text.indexOf("setting=") + 8, text.indexOf("&port="));
		assertEquals("CAM001$a1:code1", URLDecoder.decode(setting, "UTF-8"));
		String reply = get("/camera/register?setting=" + setting);
		assertEquals(200, status(reply));
		assertTrue(reply.contains("<span id=\"device_number2\">CAM001</span>"));
		// A malformed id in the setting (fewer than six chars before "$") is invalid.
		for (String bad : new String[] { "bogus", "CAM1%24a1%3Ax" })
		{
			// Each bad setting shows the error paragraph and hides both the reload and back
			// buttons.
			reply = get("/camera/register?setting=" + bad);
			assertTrue(reply.contains("<p id=\"error\" style=\"display:block\">invalid setting</p>"));
			assertTrue(reply.contains("id=\"reload\" style=\"display:none\""));
			assertTrue(reply.contains("id=\"back_button\" style=\"display:none\""));
		}
	}

	@Test
	public void testView() throws Exception
	{
		// CAM1$a1 has four characters before $, which is 403. A well-formed but unregistered ID is
		// 404.
		assertEquals(403, status(get("/camera/view?id=CAM1$a1&" + Q)));
		assertEquals(404, status(get("/camera/view?id=CAM009$zz&" + Q)));
		String reply = get("/camera/view?id=CAM002$b2&" + Q);
		assertEquals(200, status(reply));
		// The title joins the configured NAME with the ID part before $.
		assertTrue(reply.contains("Garage (No. CAM002)"));
		assertTrue(get("/camera/view?id=CAM002$b2&nonce=n0nce").contains("I agree to the terms of service"));
		// prev must be all digits: 123 is accepted and echoed, 12a is 403.
		assertTrue(get("/camera/view_prev?id=CAM002$b2&prev=123&" + Q).contains("Replay 123 of CAM002$b2"));
		assertEquals(403, status(get("/camera/view_prev?id=CAM002$b2&prev=12a&" + Q)));
	}

	@Test
	public void testImagePrevList() throws Exception
	{
		// Three recordings one hour apart. The list must show them newest first: a, b, c.
		long now = System.currentTimeMillis();
		String a = prev(now), b = prev(now - 3600000L), c = prev(now - 7200000L);
		record(a, "CAM003$c3", 0, 2);
		File dirB = record(b, "CAM003$c3", 0, 4);
		// The range file "1 3" sets seq_start and seq_end, while num still counts all five frames.
		Files.write(new File(dirB, "range").toPath(), "1 3".getBytes());
		new File(dirB, "blocked").createNewFile();
		File dirC = record(c, "CAM003$c3", 0, 0);
		// With last at 41 the count is 41 + 1 = 42 and seq_end is 41, though only frame 0 exists.
		Files.write(new File(dirC, "last").toPath(), "41".getBytes());
		// These are far past expires_in. Listing deletes the unblocked one; the blocked one is
		// kept and still listed.
		File old = record("20000101000000000", "CAM003$c3", 0, 1);
		File oldBlocked = record("20000102000000000", "CAM003$c3", 0, 1);
		new File(oldBlocked, "blocked").createNewFile();
		String reply = get("/camera/image_prev_list?expires_in=7&" + Q);
		assertEquals(200, status(reply));
		assertEquals("application/json", header(reply, "Content-Type"));
		String body = TestHome.body(reply);
		String ja = "{\"id\":\"CAM003$c3\",\"prev\":\"" + a + "\",\"num\":3,\"blocked\":\"false\",\"seq_start\":0,\"seq_end\":2}";
		String jb = "{\"id\":\"CAM003$c3\",\"prev\":\"" + b + "\",\"num\":5,\"blocked\":\"true\",\"seq_start\":1,\"seq_end\":3}";
		String jc = "{\"id\":\"CAM003$c3\",\"prev\":\"" + c + "\",\"num\":42,\"blocked\":\"false\",\"seq_start\":0,\"seq_end\":41}";
		// indexOf(ja) > 0 proves ja is present, since -1 for all three would also pass the
		// ordering checks; index 0 is the "[".
		assertTrue(body, body.startsWith("[") && body.indexOf(ja) < body.indexOf(jb) && body.indexOf(jb) < body.indexOf(jc) && body.indexOf(ja) > 0);
		assertFalse(old.exists());
		assertTrue(oldBlocked.exists());
		assertTrue(body.contains("\"prev\":\"20000102000000000\""));
		assertEquals(403, status(get("/camera/image_prev_list?nonce=n0nce")));
	}

	@Test
	public void testSearchImageSeqLast() throws Exception
	{
		// Without a "last" file the last frame is searched: below and above the first guess of 50.
		String p = prev(System.currentTimeMillis());
		record(p, "CAM006$f6", 0, 30);
		record(p, "CAM007$g7", 0, 60);
		record(p, "CAM008$h8", 0, 0);
		// A directory with no frames is left out of the list and removed.
		File empty = new File(home, "image/" + p + "_CAM009$i9");
		empty.mkdirs();
		String body = TestHome.body(get("/camera/image_prev_list?" + Q));
		// Frames 0..30 give 31, below the first guess, and 0..60 give 61, above it. A single frame
		// gives 1.
		assertTrue(body.contains("{\"id\":\"CAM006$f6\",\"prev\":\"" + p + "\",\"num\":31,"));
		assertTrue(body.contains("{\"id\":\"CAM007$g7\",\"prev\":\"" + p + "\",\"num\":61,"));
		assertTrue(body.contains("{\"id\":\"CAM008$h8\",\"prev\":\"" + p + "\",\"num\":1,"));
		assertFalse(body.contains("CAM009$i9"));
		assertFalse(empty.exists());
	}

	@Test
	public void testImagePrev() throws Exception
	{
		String p = prev(System.currentTimeMillis());
		File dir = record(p, "CAM004$d4", 0, 1);
		record(p, "CAM004$d4", 3, 3);
		// Only frames 0 and 1 get fixed times. The expected timestamp body holds just these two,
		// not frame 3's.
		new File(dir, "00000.jpg").setLastModified(1000000000000L);
		new File(dir, "00001.jpg").setLastModified(1000000001000L);
		String q = "id=CAM004$d4&prev=" + p + "&" + Q;
		String reply = get("/camera/image_prev?seq=1&" + q);
		assertEquals(200, status(reply));
		assertEquals("image/jpeg", header(reply, "Content-Type"));
		assertEquals("f1", TestHome.body(reply));
		// Frame 2 is missing, so seq=2 is 404 even though frame 3 exists. A non-numeric seq is
		// 403.
		assertEquals(404, status(get("/camera/image_prev?seq=2&" + q)));
		assertEquals(403, status(get("/camera/image_prev?seq=x&" + q)));
		assertEquals("1000000000000,1000000001000", TestHome.body(get("/camera/image_prev_timestamp?" + q)));
		// seq 1 falls back to frame 00000.
		record(p, "CAM005$e5", 0, 0);
		assertEquals("f0", TestHome.body(get("/camera/image_prev?seq=1&id=CAM005$e5&prev=" + p + "&" + Q)));
	}

	@Test
	public void testBlockDeleteRange() throws Exception
	{
		String p = prev(System.currentTimeMillis());
		File dir = record(p, "CAM010$j0", 0, 2);
		String q = "id=CAM010$j0&prev=" + p + "&" + Q;
		// Blocking twice is refused. Deleting a blocked recording answers 200 but leaves the
		// directory in place.
		assertEquals("Successful", TestHome.body(get("/camera/block_image_prev?block=true&" + q)));
		assertEquals(403, status(get("/camera/block_image_prev?block=true&" + q)));
		assertEquals(200, status(get("/camera/delete_image_prev?" + q)));
		assertTrue(dir.exists());
		assertEquals(200, status(get("/camera/block_image_prev?block=false&" + q)));
		// A valid range is stored as "start end". A start after the end is 403.
		assertEquals(200, status(get("/camera/range_image_prev?seq_start=1&seq_end=2&" + q)));
		assertEquals("1 2", new String(Files.readAllBytes(new File(dir, "range").toPath())));
		assertEquals(403, status(get("/camera/range_image_prev?seq_start=5&seq_end=3&" + q)));
		// Without the agreement the body is the terms message; without the nonce it is plain
		// "Forbidden".
		String reply = get("/camera/delete_image_prev?id=CAM010$j0&prev=" + p + "&nonce=n0nce");
		assertEquals("You must agree to the terms of service", TestHome.body(reply));
		assertEquals("Forbidden", TestHome.body(get("/camera/delete_image_prev?id=CAM010$j0&prev=" + p + "&agreement=true")));
		// Once unblocked, deletion removes the whole directory.
		assertEquals(200, status(get("/camera/delete_image_prev?" + q)));
		assertFalse(dir.exists());
	}

	@Test
	public void testImagePrevZip() throws Exception
	{
		String p = prev(System.currentTimeMillis());
		record(p, "CAM011$k1", 0, 4);
		String q = "id=CAM011$k1&prev=" + p + "&" + Q;
		// An existing replay.zip.tmp counts as a zip build in progress. Both complete and create
		// then answer 503 with "Busy" followed by digits.
		File tmp = new File(home, "image/replay.zip.tmp");
		tmp.createNewFile();
		String reply = get("/camera/complete_image_prev_zip?" + q);
		assertEquals(503, status(reply));
		assertTrue(TestHome.body(reply).matches("Busy\\d+"));
		assertEquals(503, status(get("/camera/create_image_prev_zip?seq_start=1&seq_end=3&" + q)));
		tmp.delete();
		assertEquals("Successful", TestHome.body(get("/camera/create_image_prev_zip?seq_start=1&seq_end=3&" + q)));
		// The build finishes in the background. complete is polled up to 100 times, 50 ms apart,
		// about five seconds, until it answers 200.
		for (int i = 0; i < 100 && status(get("/camera/complete_image_prev_zip?" + q)) != 200; i++)
		{
			Thread.sleep(50);
		}
		reply = get("/camera/download_image_prev_zip?" + q);
		assertEquals(200, status(reply));
		// The name joins the ID part before $, the recording stamp and the frame count in five
		// digits; frames 1 to 3 give 00003.
		assertEquals("attachment; filename=\"CAM011-" + p + "-00003.zip\"", header(reply, "Content-Disposition"));
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(TestHome.body(reply).getBytes(StandardCharsets.ISO_8859_1)));
		// Entries are renumbered from 00000, so entry i holds frame i + 1. The zip holds exactly
		// three entries.
		for (int i = 0; i < 3; i++)
		{
			ZipEntry entry = zip.getNextEntry();
			assertEquals(String.format("%05d.jpg", i), entry.getName());
			assertEquals("f" + (i + 1), new String(zip.readAllBytes()));
		}
		assertEquals(null, zip.getNextEntry());
	}
}
