/*
 * Runs the core's relay handshake against a RelayServer started in-process on loopback from the
 * files in stubs/relay. start launches one shared relay and a core home whose RELAY_CONF_01 points
 * at it, then waits for the core's own link to store a session ticket. Link opens a raw socket and
 * runs the handshake as a client; the first byte is 2 for a full handshake and 4 for one resumed
 * from a ticket. kwrs uses the negotiated keys for one encrypted request. Standard output and
 * error are copied into LOG so tests can wait for log lines.
 */
package ralvovan.core.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.util.Base64;

import lib.io.IOHandler;
import lib.util.Encrypt;
import org.junit.BeforeClass;
import org.junit.Test;
import ralvovan.core.constant.Crypto;
import ralvovan.core.constant.Statics;
import relay.RelayServer;
import testutil.TestHome;

/**
 * The relay handshake of RelaySocketManager against the relay stand-in on loopback.
 */
public class RelayHandshakeTest
{
	private static final String ID = "CAM001$a1";
	/**
	 * The remote's section: the home sets its PHRASE_01, and the keyword test reads its
	 * AUTHORIZED_KEYWORD_01.
	 */
	private static final String REMOTE = "RELAY_CONF_SEN001$b1";
	private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();
	private static File home;
	private static int port;

	/** A connection that ran negotiateRelayHandshake (recv=false); msgType is the relay's first byte. */
	private static class Link
	{
		Socket socket;
		InputStream in;
		OutputStream out;
		String[] keys;
		int msgType = -1;

		Link(int relayPort) throws Exception
		{
			socket = new Socket("127.0.0.1", relayPort);
			socket.setSoTimeout(10000);
			in = new FilterInputStream(new BufferedInputStream(socket.getInputStream()))
			{
				// Only single-byte reads pass through here; the first byte read this way sets
				// msgType, and later ones leave it alone.
				public int read() throws IOException
				{
					int b = super.read();
					if (msgType == -1) msgType = b;
					return b;
				}
			};
			out = new BufferedOutputStream(socket.getOutputStream());
			// ticket[1] is empty when no ticket is stored for this relay, as the wait in start
			// checks.
			String[] ticket = RelaySocketManager.getSessionTicket("127.0.0.1", relayPort);
			try
			{
				// keys[0] and keys[1] decode the relay's answers, and keys[2] and keys[3] encode
				// requests, as kwrs uses them.
				keys = RelaySocketManager.negotiateRelayHandshake(1, "127.0.0.1", relayPort, in, out, ticket[0], ticket[1], false, null, null);
			}
			finally
			{
				// If the handshake throws, keys stays null and the socket is closed before the
				// exception leaves the constructor.
				if (keys == null) socket.close();
			}
		}

		/** Sends util/kwrs encrypted with the keys and returns the relay's decrypted answer. */
		String kwrs(String id, String keyword, String prev) throws Exception
		{
			// Five length-wrapped fields: command, device id, keyword, "300" and the previous
			// keyword.
			String body = Crypto.createValue("kwrs") + Crypto.createValue(id) + Crypto.createValue(keyword) + Crypto.createValue("300") + Crypto.createValue(prev);
			// The command name and the body are encrypted separately and sent as two wrapped
			// values.
			IOHandler.write(out, Crypto.createValue(Encrypt.encodeAes(keys[2], keys[3], "util")) + Crypto.createValue(Encrypt.encodeAes(keys[2], keys[3], body)));
			String result = Encrypt.decodeAes(keys[0], keys[1], Crypto.readText(in, null));
			// Each Link serves one request, and its socket is closed once the answer is read.
			socket.close();
			return result;
		}
	}

	@BeforeClass
	public static void start() throws Exception
	{
		// Both streams are teed before anything starts, so every log line of the core and the
		// relay lands in LOG.
		System.setOut(tee(System.out));
		System.setErr(tee(System.err));
		port = startRelay("stubs/relay", "trial", 300);
		home = TestHome.copy("RELAY_CONF_01.PORT=" + port, REMOTE + ".PHRASE_01=cam001code");
		TestHome.start(home);
		// the core's RelayController links to the relay at start: a handshake overlapping it could resume with its new ticket
		for (int i = 0; i < 50 && RelaySocketManager.getSessionTicket("127.0.0.1", port)[1].length() == 0; i++) Thread.sleep(100);
	}

	private static PrintStream tee(PrintStream original)
	{
		return new PrintStream(new OutputStream()
		{
			public void write(int b)
			{
				// Single bytes go through the array write, so both paths copy to LOG the same way.
				write(new byte[]{(byte)b}, 0, 1);
			}
			public void write(byte[] b, int off, int len)
			{
				original.write(b, off, len);
				// Prints can come from several threads, so LOG is written and read under its own
				// lock.
				synchronized (LOG){LOG.write(b, off, len);}
			}
		}, true);
	}

	private static String log()
	{
		synchronized (LOG){return new String(LOG.toByteArray(), StandardCharsets.ISO_8859_1);}
	}

	private static int startRelay(String dir, String contractStatus, int ticketLifetime) throws Exception
	{
		int relayPort;
		try (ServerSocket s = new ServerSocket(0)){relayPort = s.getLocalPort();}
		// The arguments are port, stub directory, the contract status the relay reports, and
		// ticket lifetime; expiredTicketIsNotResumed passes 1 and then waits 1.1 s.
		RelayServer.main(new String[]{"" + relayPort, dir, contractStatus, "" + ticketLifetime});
		return relayPort;
	}

	private static String savedConfig() throws Exception
	{
		return new String(Files.readAllBytes(new File(home, "core.conf").toPath()), StandardCharsets.UTF_8);
	}

	private static String section(String conf, String name)
	{
		int start = conf.indexOf("[" + name + "]");
		// A section runs to the next line starting with "[" or to the end of the file.
		int end = conf.indexOf("\n[", start);
		return conf.substring(start, (end == -1) ? conf.length() : end);
	}

	@Test
	public void fullHandshakeGivesKeysBothSidesShare() throws Exception
	{
		// A relay of its own on a new port has no stored ticket, so the handshake is full, msgType
		// 2.
		Link link = new Link(startRelay("stubs/relay", "trial", 300));
		assertEquals(2, link.msgType);
		assertEquals(6, link.keys.length);
		// keys[0] and keys[2] have 32 characters, keys[1] and keys[3] have 16.
		assertEquals(32, link.keys[0].length());
		assertEquals(16, link.keys[1].length());
		assertEquals(32, link.keys[2].length());
		assertEquals(16, link.keys[3].length());
		assertEquals("OK", link.kwrs("KEY001$k1", "k1", ""));
	}

	@Test
	public void secondHandshakeResumesWithTheSessionTicket() throws Exception
	{
		// The first link makes sure a ticket for the shared relay is stored, and the second
		// resumes with it, msgType 4.
		new Link(port).socket.close();
		assertTrue(RelaySocketManager.getSessionTicket("127.0.0.1", port)[1].length() > 0);
		Link link = new Link(port);
		assertEquals(4, link.msgType);
		assertEquals("OK", link.kwrs("KEY002$k2", "k1", ""));
	}

	@Test
	public void untrustedCertificateAndBadSignatureFail() throws Exception
	{
		// a self-signed certificate and its key, made with keytool
		File dir = Files.createTempDirectory("wrongca").toFile();
		File store = new File(dir, "wrong.p12");
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		// keytool from the running JDK makes an EC secp256r1 key pair with a self-signed
		// certificate in a PKCS12 store.
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "wrong", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1",
				"-validity", "3650", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit").inheritIO().start();
		assertEquals(0, p.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(Files.newInputStream(store.toPath()), "changeit".toCharArray());
		Key key = ks.getKey("wrong", "changeit".toCharArray());
		File wrongCert = new File(dir, "cert");
		File wrongKey = new File(dir, "key");
		// Both directories get the stub's devices.txt and the new private key. wrongCert also gets
		// the new certificate, while wrongKey keeps the stub's certificate, whose key is not the
		// one that signs.
		for (File d : new File[]{wrongCert, wrongKey})
		{
			d.mkdir();
			Files.copy(new File("stubs/relay/devices.txt").toPath(), new File(d, "devices.txt").toPath());
			pem(new File(d, "server-key.pem"), "PRIVATE KEY", key.getEncoded());
		}
		pem(new File(wrongCert, "server.pem"), "CERTIFICATE", ks.getCertificate("wrong").getEncoded());
		Files.copy(new File("stubs/relay/server.pem").toPath(), new File(wrongKey, "server.pem").toPath(), StandardCopyOption.REPLACE_EXISTING);

		try
		{
			// A certificate the core does not accept fails with CertificateException.
			new Link(startRelay(wrongCert.getPath(), "trial", 300));
			fail("untrusted certificate accepted");
		}
		catch (CertificateException e)
		{
		}
		try
		{
			// A trusted certificate paired with a foreign key fails the signature check instead.
			new Link(startRelay(wrongKey.getPath(), "trial", 300));
			fail("bad signature accepted");
		}
		catch (IOException e)
		{
			assertEquals("invalid handshake signature", e.getMessage());
		}
	}

	private static void pem(File file, String type, byte[] der) throws Exception
	{
		try (OutputStream out = new FileOutputStream(file))
		{
			// The MIME encoder splits the DER bytes into 76-character lines between the header and
			// footer.
			out.write(("-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END " + type + "-----\n").getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	@Test
	public void contractStatusIsSavedAndLogged() throws Exception
	{
		new Link(port).socket.close();
		String conf = savedConfig();
		// After one handshake with the "trial" relay, CONTRACT_STATUS is saved in SERVER_CONF and
		// in RELAY_CONF_01.
		assertTrue(section(conf, "SERVER_CONF").contains("\nCONTRACT_STATUS=trial\n"));
		assertTrue(section(conf, "RELAY_CONF_01").contains("\nCONTRACT_STATUS=trial\n"));
		// The log line may come after the save, so the log is polled for up to 15 s.
		for (int i = 0; i < 150 && !log().contains("contract status changed trial"); i++) Thread.sleep(100);
		assertTrue(log().contains("RelaySocketManager: contract status changed trial"));
	}

	@Test
	public void newKeywordFromTheRelayIsSaved() throws Exception
	{
		String keyword = "KW5" + System.nanoTime();
		// The relay gets the new keyword along with the current one from config. The next
		// handshake brings it back to the core, which saves it in both sections.
		assertTrue(RelaySocketManager.resetKeyword(ID, null, 1, keyword, 300, Statics.conf.getString("RELAY_CONF_01", "AUTHORIZED_KEYWORD")));
		new Link(port).socket.close();
		assertEquals(keyword, Statics.conf.getString("RELAY_CONF_01", "AUTHORIZED_KEYWORD"));
		String conf = savedConfig();
		assertTrue(section(conf, "RELAY_CONF_01").contains("\nAUTHORIZED_KEYWORD=" + keyword + "\n"));
		assertTrue(section(conf, REMOTE).contains("\nAUTHORIZED_KEYWORD_01=" + keyword + "\n"));
	}

	@Test
	public void resetKeywordAnswersOkOrLogsTheRefusal() throws Exception
	{
		// With no previous keyword the relay answers OK. A previous keyword the relay does not
		// hold returns false and logs the id.
		assertTrue(RelaySocketManager.resetKeyword("KEY003$k3", null, 1, "k1", 300, ""));
		assertTrue(!RelaySocketManager.resetKeyword("KEY003$k3", null, 1, "k2", 300, "stale"));
		assertTrue(log().contains("resetKeyword error: KEY003$k3"));
	}

	@Test
	public void p2pPeersDeriveMatchingKeys() throws Exception
	{
		String[] a = Crypto.generateKeyPairECDH();
		String[] b = Crypto.generateKeyPairECDH();
		// Each side combines its own first element with the peer's second; with the same third
		// argument both sides get equal keys.
		String[] keysA = RelaySocketManager.generateSecretKeysForP2p(a[0], b[1], "hello");
		String[] keysB = RelaySocketManager.generateSecretKeysForP2p(b[0], a[1], "hello");
		assertArrayEquals(keysA, keysB);
		assertEquals(32, keysA[0].length());
		assertEquals(32, keysA[1].length());
		assertNotEquals(keysA[0], keysA[2]);
	}

	@Test
	public void expiredTicketIsNotResumed() throws Exception
	{
		// The relay's tickets last 1 s, and the core's refresh interval is one second too.
		int relayPort = startRelay("stubs/relay", "trial", 1);
		Statics.conf.setString("SERVER_CONF", "AUTH_KEY_REFRESH_INTERVAL", "1");
		try
		{
			new Link(relayPort).socket.close();
			// The wait outlasts the ticket, so the second link falls back to a full handshake,
			// msgType 2.
			Thread.sleep(1100);
			Link link = new Link(relayPort);
			assertEquals(2, link.msgType);
			assertEquals("OK", link.kwrs("KEY004$k4", "k1", ""));
		}
		finally
		{
			// Restores the shared interval to 300 for the other tests.
			Statics.conf.setString("SERVER_CONF", "AUTH_KEY_REFRESH_INTERVAL", "300");
		}
	}
}
