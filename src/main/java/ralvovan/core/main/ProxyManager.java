/*
 * Gives each registered remote core a loopback listener on a free port and tunnels each connection
 * accepted there through relay 1. getRemoteConfigProxyPort creates the listener once per id and
 * caches its port. The accept thread starts one thread per client to run connect, which does the
 * relay handshake, sends the encrypted "conn" command and message id, registers both sockets and
 * pipes them together.
 */
package ralvovan.core.main;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import lib.io.IOHandler;
import lib.net.SocketHandler;
import lib.util.DataSet;
import lib.util.Encrypt;

import ralvovan.core.constant.Crypto;
import ralvovan.core.constant.Statics;
import ralvovan.core.socket.Message;
import ralvovan.core.socket.RelayConnection;
import ralvovan.core.socket.RelayController;
import ralvovan.core.socket.RelaySocketManager;

/**
 * Local listeners that reach registered remote cores through the relay.
 */
public class ProxyManager
{
	private static Map proxyPortList = new HashMap();

	public static int getRemoteConfigProxyPort(String id)
	{
		// An id without a PHRASE_01 connection code gets no listener and returns -1.
		if (id == null || Statics.conf.getString("RELAY_CONF_" + id, "PHRASE_01").length() == 0) return -1;
		synchronized(proxyPortList)
		{
			if (proxyPortList.get(id) != null) return ((Integer)proxyPortList.get(id)).intValue();
			try
			{
				final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
				final String recvId = id;
				Thread thread = new Thread()
				{
					public void run()
					{
						// shutdown is checked only between accepts, and an accept error is logged
						// before the loop goes on.
						while (!Statics.shutdown)
						{
							try
							{
								final Socket client = server.accept();
								// A thread per client keeps one slow tunnel from holding up later
								// accepts.
								new Thread(){public void run(){connect(recvId, client);}}.start();
							}
							catch(Exception e){Statics.logger.printError(Statics.error("ProxyManager " + recvId + ": " + e));}
						}
					}
				};
				thread.setDaemon(true);
				thread.start();
				// The port is cached only after the thread starts, so a failed bind leaves no
				// entry and a later call tries again.
				proxyPortList.put(id, Integer.valueOf(server.getLocalPort()));
				return server.getLocalPort();
			}
			catch(Exception e)
			{
				Statics.logger.printError(Statics.error("ProxyManager " + id + ": " + e));
				return -1;
			}
		}
	}

	/** a relay socket to RELAY_CONF_01 for the client, announced with conn and the send message id, then piped */
	private static void connect(String recvId, Socket client)
	{
		Socket relay = null;
		try
		{
			relay = RelayController.open(1);
			InputStream input = new BufferedInputStream(relay.getInputStream());
			OutputStream output = new BufferedOutputStream(relay.getOutputStream());
			String[] telegramKey = RelayController.handshake(1, input, output, false, null, recvId);
			String messageIdS = Message.createSendMessageId("tcp", System.currentTimeMillis(), Crypto.random(), Statics.conf.getString("SERVER_CONF", "ID"), SocketHandler.getHostAddress(client.getInetAddress()), client.getPort(), recvId, "127.0.0.1", Statics.conf.getInteger("RELAY_CONF_" + recvId, "PORT"), "");
			String messageIdR = RelaySocketManager.getRecvMessageId(messageIdS);
			// Two framed, AES-encrypted values are written: the "conn" command, then the send
			// message id.
			IOHandler.write(output, Crypto.createValue(Encrypt.encodeAes(telegramKey[2], telegramKey[3], "conn")) + Crypto.createValue(Encrypt.encodeAes(telegramKey[2], telegramKey[3], messageIdS)));
			DataSet recvInfo = RelaySocketManager.addRelaySocketInfoProxyToRelay("recv", messageIdR, client, client.getInputStream(), client.getOutputStream());
			DataSet sendInfo = RelaySocketManager.addRelaySocketInfoRelayFromProxy("send", messageIdS, relay, input, output);
			RelayConnection.pipe(recvInfo, sendInfo);
		}
		catch(Exception e)
		{
			Statics.logger.printError(Statics.error("ProxyManager.connect " + recvId + ": " + e));
			// On failure both sockets are closed, each in its own try, so an error closing one
			// does not skip the other.
			try{client.close();}catch(Exception ex){}
			try{if (relay != null) relay.close();}catch(Exception ex){}
		}
	}
}
