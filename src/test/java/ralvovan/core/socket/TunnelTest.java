/*
 * Tests the relay tunnel end to end. setUp starts a relay process from relay.RelayServer and
 * viewer core B as a child JVM through this class's main, while camera core A runs in this JVM via
 * TestHome.start. A request to B's proxy port for A must be answered by A's HTTP server through
 * the relay. The tests also check A's control link, the tunnel records in RelaySocketManager and
 * the remote-device listing. Name order runs the control-link test first, so the later tests find
 * the link up; every wait polls up to 300 × 100 ms = 30 s.
 */
package ralvovan.core.socket;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import lib.util.DataSet;

import ralvovan.core.main.ProxyManager;
import ralvovan.core.main.SocketManager;
import testutil.TestHome;

/**
 * The relay stand-in and the viewer core B as child JVMs, the camera core A in this JVM, all on loopback.
 * The tests run in name order: the control link is logged in before the proxy and the tunnel use it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TunnelTest
{
	private static final String A = "CAM001$a1";
	private static final String B = "VIEW01$c1";
	/**
	 * Private key written into B's RELAY_CONF_01.PRIVATE_KEY.
	 */
	private static final String B_KEY = "3041020100301306072a8648ce3d020106082a8648ce3d030107042730250201010420fd94a92f59c82383be85fa613a9c37b4bed4dcdca0096d66104e9dfccbeb6b1e";
	private static File tmp;
	private static Process relay;
	private static Process viewer;
	private static int relayPort;
	private static int portA;
	private static int proxyPort;
	/**
	 * B's proxy port for an id it has no section for; the test expects -1.
	 */
	private static int missingPort;

	/** the viewer core: starts B and prints its proxy ports for A and for an unregistered id */
	public static void main(String[] args) throws Exception
	{
		// Starts B from its core.conf, then prints both proxy ports on one line for waitForLine to
		// find.
		SocketManager.main(new String[]{args[0]});
		System.out.println("PROXY " + ProxyManager.getRemoteConfigProxyPort(args[1]) + " " + ProxyManager.getRemoteConfigProxyPort("NONE01$x1"));
	}

	@BeforeClass
	public static void setUp() throws Exception
	{
		tmp = Files.createTempDirectory("tunnel").toFile();
		// Finds a free port for the relay by opening and closing a socket.
		try(ServerSocket s = new ServerSocket(0)){relayPort = s.getLocalPort();}
		relay = startRelay();
		// tickets live 2 s here: the restarted relay forgets its tickets, so only full handshakes succeed with it
		String[] common = {"SERVER_CONF.NOOP_INTERVAL=1", "RELAY_CONF_01.PORT=" + relayPort};
		// A knows B as viewer with phrase pair01 and also lists a sensor entry; B knows A's port
		// and the same phrase.
		File homeA = TestHome.copy(concat(common, "RELAY_CONF_" + B + ".NAME=viewer", "RELAY_CONF_" + B + ".PHRASE_01=pair01", "RELAY_CONF_SEN001$b1.NAME=sensor"));
		Files.write(new File(homeA, "docs/tunnel.txt").toPath(), "served by A".getBytes(StandardCharsets.UTF_8));
		portA = TestHome.start(homeA);
		File homeB = TestHome.copy(concat(common, "SERVER_CONF.ID=" + B, "RELAY_CONF_01.PRIVATE_KEY=" + B_KEY,
			"RELAY_CONF_" + A + ".NAME=camera", "RELAY_CONF_" + A + ".PORT=" + portA, "RELAY_CONF_" + A + ".PHRASE_01=pair01", "RELAY_CONF_" + A + ".AUTHORIZED_KEYWORD_01="));
		File log = new File(tmp, "viewer.log");
		// The child JVM gets B's conf path and A's id as arguments.
		viewer = java(log, TunnelTest.class.getName(), new File(homeB, "core.conf").getPath(), A);
		String line = waitForLine(log, "PROXY ");
		proxyPort = Integer.parseInt(line.split(" ")[1]);
		missingPort = Integer.parseInt(line.split(" ")[2]);
	}

	@AfterClass
	public static void tearDown()
	{
		if (viewer != null) viewer.destroy();
		if (relay != null) relay.destroy();
	}

	private static String[] concat(String[] a, String... b)
	{
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	private static Process java(File log, String... args) throws Exception
	{
		// Uses the same java binary and class path as this JVM.
		String[] command = concat(new String[]{System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")}, args);
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
	}

	private static Process startRelay() throws Exception
	{
		// nanoTime gives each start its own log, so waitForLine can't find the line left by an
		// earlier run.
		File log = new File(tmp, "relay-" + System.nanoTime() + ".log");
		Process process = java(log, "relay.RelayServer", "" + relayPort, new File("stubs/relay").getAbsolutePath());
		waitForLine(log, "relay stand-in on");
		return process;
	}

	private static String waitForLine(File log, String prefix) throws Exception
	{
		for(int j = 0; j < 300; j++)
		{
			for(String line : Files.readAllLines(log.toPath())) if (line.startsWith(prefix)) return line;
			Thread.sleep(100);
		}
		throw new AssertionError("no " + prefix + " in " + new String(Files.readAllBytes(log.toPath())));
	}

	private static void waitUntil(String what, Callable<Boolean> condition) throws Exception
	{
		for(int j = 0; j < 300; j++)
		{
			if (condition.call()) return;
			Thread.sleep(100);
		}
		fail(what);
	}

	@Test
	public void controllerLogsInAndReconnectsAfterRelayRestart() throws Exception
	{
		// Only RELAY_CONF_01 has a two-digit suffix, so exactly one controller exists.
		final RelayController controller = (RelayController)RelayControllerManager.getRelayCtrlList().get(0);
		assertEquals(1, RelayControllerManager.getRelayCtrlList().size());
		waitUntil("logged in", () -> !controller.isClosed());
		assertEquals(1, controller.getRelayNo());
		assertEquals(1, controller.getCount());
		assertEquals(0, controller.getErrorCount());
		assertFalse(controller.isBusy());
		long connected = controller.getConnectedDate();
		assertTrue(connected > 0);

		// Killing the relay ends the link; after a restart the controller logs in again, the count
		// rises to 2 and errorCount returns to 0.
		relay.destroy();
		relay.waitFor();
		waitUntil("link lost", () -> controller.isClosed() && controller.getErrorCount() > 0);
		relay = startRelay();
		waitUntil("logged in again", () -> !controller.isClosed());
		assertEquals(2, controller.getCount());
		assertEquals(0, controller.getErrorCount());
		assertTrue(controller.getConnectedDate() > connected);
	}

	@Test
	public void proxyOnBIsAnsweredByA() throws Exception
	{
		assertEquals(-1, missingPort);
		assertTrue(proxyPort > 0);
		String reply = TestHome.get(proxyPort, "/tunnel.txt");
		assertTrue(reply, reply.startsWith("HTTP/1.1 200"));
		assertEquals("served by A", TestHome.body(reply));
	}

	@Test
	public void tunnelOpenedThroughTheProxyIsListedCountedAndRemovedAfterClose() throws Exception
	{
		// Tunnels left by earlier tests are removed by the checker after a while.
		waitUntil("earlier tunnels removed", () -> RelaySocketManager.countRelaySocketInfoList() == 0);
		Socket client = new Socket("127.0.0.1", proxyPort);
		// Connecting alone opens one send record and one recv record, two in total.
		waitUntil("tunnel open", () -> RelaySocketManager.countRelaySocketInfoList() == 2);
		assertEquals(1, RelaySocketManager.countSendRelaySocket());
		assertEquals(1, RelaySocketManager.countRecvRelaySocket());
		assertTrue(SocketManager.getSystemStatus(), SocketManager.getSystemStatus().contains("sockets=2 send=1 recv=1"));

		// The message is found by the client's address and port plus A's; the send id rebuilt from
		// its fields must round-trip through getRecvMessageId and getSendMessageId.
		Message m = RelaySocketManager.getRelaySocketMessgeid("127.0.0.1", client.getLocalPort(), "127.0.0.1", portA);
		assertEquals(B, m.id);
		assertEquals(A, m.recvId);
		String send = Message.createSendMessageId(m.protocolType, m.timestamp, m.random, m.id, m.host, m.port, m.recvId, m.destHost, m.destPort, m.connAttr);
		String recv = RelaySocketManager.getRecvMessageId(send);
		assertEquals(send, RelaySocketManager.getSendMessageId(recv));
		assertEquals("send", RelaySocketManager.getRelaySocketInfo(send, false).getString("SOCKET_TYPE"));
		assertEquals("recv", RelaySocketManager.getRelaySocketInfo(recv, false).getString("SOCKET_TYPE"));

		List list = RelaySocketManager.getRelaySocketConnList();
		String types = "";
		for(Object o : list)
		{
			DataSet data = (DataSet)o;
			types += data.getString("SOCKET_TYPE") + ":" + data.getString("ID") + ":" + data.getString("PORT") + " ";
		}
		assertTrue(types, types.contains("send:" + B + ":" + client.getLocalPort()));
		assertTrue(types, types.contains("recv:" + B + ":" + client.getLocalPort()));
		// A's control link is listed as ctrl with A's id and the relay port.
		assertTrue(types, types.contains("ctrl:" + A + ":" + relayPort));

		client.close();
		// Closing the client removes both records.
		waitUntil("removed by the checker", () -> RelaySocketManager.countRelaySocketInfoList() == 0);
	}

	@Test
	public void remoteDevicesAreListedByConnectionCode() throws Exception
	{
		List listed = SocketManager.getRecvRelayInfoList(false);
		// false lists only the viewer entry; true adds the sensor entry, second in order.
		assertEquals(1, listed.size());
		assertEquals(B, ((DataSet)listed.get(0)).getString("RECV_ID"));
		assertEquals("viewer", ((DataSet)listed.get(0)).getString("NAME"));
		List all = SocketManager.getRecvRelayInfoList(true);
		assertEquals(2, all.size());
		assertEquals("SEN001$b1", ((DataSet)all.get(1)).getString("RECV_ID"));
		assertEquals(relayPort, SocketManager.getRelayInfo(1).getInteger("PORT"));
		// No RELAY_CONF_02 section exists, so relay 2 has no info.
		assertNull(SocketManager.getRelayInfo(2));
	}
}
