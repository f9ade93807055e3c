package relay;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Relay stand-in (not the real relay service): pairs tunnel connections (ctrl, conn, recv) and
 * copies bytes between the paired sockets.
 */
public class RelayTunnel
{
	/**
	 * A client that finished the full handshake as id and sent the encrypted word (ctrl or conn).
	 * keys are the application traffic keys {serverKey, serverIv, clientKey, clientIv}. Runs for
	 * the life of the connection.
	 */
	public static void handle(String word, String id, Socket socket, InputStream in, OutputStream out, String[] keys) throws Exception
	{
		throw new UnsupportedOperationException("issue 5");
	}

	/**
	 * A client that opened a recv socket (recv handshake) for the connection cid.
	 */
	public static void recv(String cid, Socket socket, InputStream in, OutputStream out, String[] keys) throws Exception
	{
		throw new UnsupportedOperationException("issue 5");
	}
}
