/*
 * Tests the message ids that RelaySocketManager keys relay sockets by, and its pools of idle and
 * not-yet-connected sockets. The local server socket is never accepted from; connections to it
 * still complete through the listen backlog. The pools and socket lists are static, so each test
 * takes out or closes what it adds. The checker test changes POOL_CHECK_INTERVAL and POOL_TIMEOUT
 * in the shared Statics.conf.
 */
package ralvovan.core.socket;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import lib.util.DataSet;
import lib.util.Encrypt;
import lib.util.Util;

import ralvovan.core.constant.Statics;

public class MessageTest
{
	private static ServerSocket server;

	@BeforeClass
	public static void setUp() throws Exception
	{
		Statics.conf.setString("SERVER_CONF", "READ_TIMEOUT", "1");
		server = new ServerSocket(0);
	}

	@AfterClass
	public static void tearDown() throws Exception
	{
		server.close();
	}

	private static Socket connect() throws Exception
	{
		return new Socket("127.0.0.1", server.getLocalPort());
	}

	/**
	 * Builds a pool entry with the socket, its address and a LAST_MODIFIED stamp of now.
	 */
	private static DataSet entry(Socket socket, String host, int port)
	{
		DataSet params = new DataSet();
		params.setObject("SOCKET", socket);
		params.setString("HOST", host);
		params.setInteger("PORT", port);
		params.setLong("LAST_MODIFIED", System.currentTimeMillis());
		return params;
	}

	@Test
	public void messageIdsRoundTripAndMalformedAreRefused() throws Exception
	{
		// Ten fields go into a send id, and each comes back from the parser unchanged.
		String send = Message.createSendMessageId("tcp", 1700000000123L, "ab12", "VIEW01$c1", "192.168.0.10", 50123, "CAM001$a1", "127.0.0.1", 18080, "x_y");
		Message m = new Message(send);
		assertEquals("send", m.socketType);
		assertEquals("tcp", m.protocolType);
		assertEquals(1700000000123L, m.timestamp);
		assertEquals("ab12", m.random);
		assertEquals("VIEW01$c1", m.id);
		assertEquals("192.168.0.10", m.host);
		assertEquals(50123, m.port);
		assertEquals("CAM001$a1", m.recvId);
		assertEquals("127.0.0.1", m.destHost);
		assertEquals(18080, m.destPort);
		assertEquals("x_y", m.connAttr);

		String recv = RelaySocketManager.getRecvMessageId(send);
		Message r = new Message(recv);
		assertEquals("recv", r.socketType);
		// A recv id differs from its send id only in its first eight characters, the socket-type
		// prefix.
		assertEquals(send.substring(8), recv.substring(8));
		assertEquals(recv, Message.createRecvMessageId("tcp", 1700000000123L, "ab12", "VIEW01$c1", "192.168.0.10", 50123, "CAM001$a1", "127.0.0.1", 18080, "x_y"));
		assertEquals(send, RelaySocketManager.getSendMessageId(recv));
		// Converting an id that is already of the target kind gives null.
		assertNull(RelaySocketManager.getRecvMessageId(recv));
		assertNull(RelaySocketManager.getSendMessageId(send));
		// A udp recv id with a null host, receiver id, destination and attribute still parses.
		assertEquals("udp", new Message(Message.createRecvMessageId("udp", 0, "1", "CAM001$a1", null, 0, null, null, 0, null)).protocolType);

		// Each case must throw IOException: null, empty, unknown socket type, unknown protocol, a
		// non-digit or six-digit port, an exponent timestamp, an empty random part, an id with a
		// hyphen, and an id cut off before the receiver id.
		String[] bad = {null, "", "tcp_ctrl" + send.substring(8), "ftp" + send.substring(3), send.replace("_50123_", "_5x123_"),
			send.replace("_50123_", "_123456_"), send.replace("_1700000000123_", "_17e5_"), send.replace("_ab12_", "__"),
			send.replace("_VIEW01$c1_", "_VIEW-1_"), send.substring(0, send.indexOf("_CAM001"))};
		for(String id : bad)
		{
			try
			{
				new Message(id);
				fail("accepted " + id);
			}
			catch(IOException e){}
		}
	}

	@Test
	public void poolHandsOutOpenSocketsAndTimesOut() throws Exception
	{
		Socket closed = new Socket();
		closed.close();
		Socket open = connect();
		// The closed socket goes in first, so the get below must skip it to hand out the open one.
		RelaySocketManager.addRelayConnPool("CAM001$a1", 0, entry(closed, "127.0.0.1", 1));
		RelaySocketManager.addRelayConnPool("CAM001$a1", 0, entry(open, "127.0.0.1", 2));
		RelaySocketManager.addRelayConnPool("CAM001$a1", 3, entry(connect(), "127.0.0.1", 3));
		assertEquals(2, RelaySocketManager.countRelayConnPool("CAM001$a1", 0));
		assertEquals(1, RelaySocketManager.countRelayConnPool("CAM001$a1", 3));
		assertEquals(3, RelaySocketManager.countRelayConnPool());

		assertSame(open, RelaySocketManager.getRelayConnPool("CAM001$a1", 0).getObject("SOCKET"));
		// The closed entry is gone as well, leaving index 0 empty.
		assertNull(RelaySocketManager.getRelayConnPool("CAM001$a1", 0));
		assertEquals(0, RelaySocketManager.countRelayConnPool("CAM001$a1", 0));

		// Removal matches host and port, so port 4 finds nothing and port 3 returns that entry.
		assertNull(RelaySocketManager.removeRelayConnPool("CAM001$a1", 3, "127.0.0.1", 4));
		assertEquals(3, RelaySocketManager.removeRelayConnPool("CAM001$a1", 3, "127.0.0.1", 3).getInteger("PORT"));
		assertEquals(0, RelaySocketManager.countRelayConnPool());
		open.close();

		// A one-second interval and timeout let the checker started by init drop the idle entry
		// within the poll below, at most 50 × 100 ms.
		Statics.conf.setString("SERVER_CONF", "POOL_CHECK_INTERVAL", "1");
		Statics.conf.setString("SERVER_CONF", "POOL_TIMEOUT", "1");
		Socket idle = connect();
		RelaySocketManager.addRelayConnPool("CAM001$a1", 0, entry(idle, "127.0.0.1", 5));
		RelaySocketManager.init();
		for(int j = 0; j < 50 && RelaySocketManager.countRelayConnPool() > 0; j++) Thread.sleep(100);
		assertEquals("timed out by the checker", 0, RelaySocketManager.countRelayConnPool());
		assertTrue(idle.isClosed());
	}

	@Test
	public void notConnectedSocketsTimeOut() throws Exception
	{
		Socket socket = connect();
		String host = socket.getInetAddress().getHostAddress();
		// Entries are matched by the socket's remote address and port; each 1200 ms sleep below
		// outlasts the limit of 1.
		RelaySocketManager.addRelayNotConnect("CAM001$a1", 1, null, socket);
		// Before the limit this call leaves the socket open; after it the same call closes the
		// socket.
		RelaySocketManager.removeRelayNotConnect("CAM001$a1", host, socket.getPort(), false, true);
		assertFalse("kept before its timeout", socket.isClosed());
		Thread.sleep(1200);
		RelaySocketManager.removeRelayNotConnect("CAM001$a1", host, socket.getPort(), false, true);
		assertTrue("closed after its timeout", socket.isClosed());

		Socket other = connect();
		RelaySocketManager.addRelayNotConnect("VIEW01$c1", 1, null, other);
		Thread.sleep(1200);
		// After the sweep the entry is gone, so the remove below finds nothing and the socket
		// stays open until it is closed by hand.
		RelaySocketManager.timeoutRelayNotConnectList();
		RelaySocketManager.removeRelayNotConnect("VIEW01$c1", host, other.getPort(), false, true);
		assertFalse("a timed-out entry is gone from the list", other.isClosed());
		other.close();
	}

	@Test
	public void relaySocketFoundByAddressAndByChecksum() throws Exception
	{
		String id1 = Message.createSendMessageId("tcp", 1, "aa01", "VIEW01$c1", "127.0.0.1", 40001, "CAM001$a1", "127.0.0.1", 18080, "");
		String id2 = Message.createSendMessageId("tcp", 2, "bb02", "VIEW01$c1", "127.0.0.1", 40002, "CAM001$a1", "127.0.0.1", 18081, "");
		RelaySocketManager.addRelaySocketInfoProxyToHost("send", id1, null, null, null);
		RelaySocketManager.addRelaySocketInfoProxyToHost("send", id2, null, null, null);
		// Lookup by address needs source and destination to match together.
		assertEquals("bb02", RelaySocketManager.getRelaySocketMessgeid("127.0.0.1", 40002, "127.0.0.1", 18081).random);
		assertNull(RelaySocketManager.getRelaySocketMessgeid("127.0.0.1", 40002, "127.0.0.1", 18080));
		// The checksum key is the hex SHA-256 of "<source port>_<random>"; pairing port 40001 with
		// the other id's random finds nothing.
		assertEquals("aa01", RelaySocketManager.getRelaySocketMessgeid(Util.toHex(Encrypt.generateSha256("40001_aa01"))).random);
		assertNull(RelaySocketManager.getRelaySocketMessgeid(Util.toHex(Encrypt.generateSha256("40001_bb02"))));
		try
		{
			// A malformed id is refused and not added, so two entries are counted below.
			RelaySocketManager.addRelaySocketInfoProxyToHost("send", "tcp_send_bad", null, null, null);
			fail();
		}
		catch(IOException e){}
		assertEquals(2, RelaySocketManager.countSendRelaySocket());
	}
}
