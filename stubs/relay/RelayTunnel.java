package relay;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;

import lib.io.IOHandler;
import lib.util.Encrypt;

import ralvovan.core.constant.Crypto;
import ralvovan.core.socket.Message;

/**
 * Relay stand-in (not the real relay service): pairs tunnel connections (ctrl, conn, recv) and
 * copies bytes between the paired sockets.
 */
public class RelayTunnel
{
	/** id -> {output, keys} of its ctrl link */
	private static final Map<String, Object[]> ctrlList = new HashMap<>();
	/** cid -> exchanger a conn waits on for its recv socket */
	private static final Map<String, Exchanger<Object[]>> waitList = new HashMap<>();

	/**
	 * A client that finished the full handshake as id and sent the encrypted word (ctrl or conn).
	 * keys are the application traffic keys {serverKey, serverIv, clientKey, clientIv}. Runs for
	 * the life of the connection.
	 */
	public static void handle(String word, String id, Socket socket, InputStream in, OutputStream out, String[] keys) throws Exception
	{
		socket.setSoTimeout(0);
		if (word.equals("ctrl"))
		{
			Object[] link = new Object[]{out, keys};
			synchronized(ctrlList){ctrlList.put(id, link);}
			try
			{
				while (in.read() != -1);
			}
			finally
			{
				synchronized(ctrlList){if (ctrlList.get(id) == link) ctrlList.remove(id);}
			}
			return;
		}
		if (!word.equals("conn")) throw new IOException("unknown word " + word);
		String messageId = Encrypt.decodeAes(keys[2], keys[3], Crypto.readText(in, null));
		Message message = new Message(messageId);
		if (!message.id.equals(id) || !message.socketType.equals("send")) throw new IOException("refused " + messageId);
		Object[] link;
		synchronized(ctrlList){link = ctrlList.get(message.recvId);}
		if (link == null) throw new IOException("not connected: " + message.recvId);
		Exchanger<Object[]> exchanger = new Exchanger<>();
		synchronized(waitList){waitList.put(messageId, exchanger);}
		try
		{
			OutputStream ctrlOut = (OutputStream)link[0];
			String[] ctrlKeys = (String[])link[1];
			synchronized(ctrlOut){IOHandler.write(ctrlOut, Crypto.createValue(Encrypt.encodeAes(ctrlKeys[0], ctrlKeys[1], messageId)));}
			copy(in, socket, exchanger.exchange(new Object[]{socket, out}, 30, TimeUnit.SECONDS));
		}
		finally
		{
			synchronized(waitList){waitList.remove(messageId);}
		}
	}

	/**
	 * A client that opened a recv socket (recv handshake) for the connection cid.
	 */
	public static void recv(String cid, Socket socket, InputStream in, OutputStream out, String[] keys) throws Exception
	{
		socket.setSoTimeout(0);
		Exchanger<Object[]> exchanger;
		synchronized(waitList){exchanger = waitList.remove(cid);}
		if (exchanger == null) throw new IOException("no connection " + cid);
		copy(in, socket, exchanger.exchange(new Object[]{socket, out}, 30, TimeUnit.SECONDS));
	}

	/** copies in to the peer {socket, output} until either side ends, then closes both */
	private static void copy(InputStream in, Socket socket, Object[] peer)
	{
		Socket peerSocket = (Socket)peer[0];
		OutputStream peerOut = (OutputStream)peer[1];
		byte[] buf = new byte[8192];
		try
		{
			for(int n; (n = in.read(buf)) != -1;)
			{
				peerOut.write(buf, 0, n);
				peerOut.flush();
			}
		}
		catch(IOException e){}
		try{socket.close();}catch(IOException e){}
		try{peerSocket.close();}catch(IOException e){}
	}
}
