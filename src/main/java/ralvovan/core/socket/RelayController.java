/*
 * Keeps one control link to a configured relay alive. run opens a socket, performs the handshake
 * and sends an AES-encoded "ctrl" greeting. It then reads encrypted message ids and hands each one
 * to accept on a new thread. accept performs a second, recv-mode handshake with the same relay,
 * connects to the local HTTP port, registers both sides with RelaySocketManager and pipes them
 * through RelayConnection. After any failure the link is closed and retried about three seconds
 * later, until Statics.shutdown is set; the getters read counters guarded by this object's
 * monitor.
 */
package ralvovan.core.socket;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import lib.io.IOHandler;
import lib.util.DataSet;
import lib.util.Encrypt;
import lib.util.Util;

import ralvovan.core.constant.Crypto;
import ralvovan.core.constant.Statics;
import ralvovan.core.main.SocketManager;

/**
 * A relay's control link.
 */
public class RelayController extends Thread
{
	/**
	 * Two-digit suffix of the RELAY_CONF_ section this controller reads.
	 */
	private int relayNo;
	/**
	 * Number of successful logins since start.
	 */
	private int count = 0;
	/**
	 * Failures since the last successful login; reset to 0 each time a link is established.
	 */
	private int errorCount = 0;
	/**
	 * Number of accept threads still setting up a tunnel.
	 */
	private int busy = 0;
	/**
	 * True before the first login and again after each lost link.
	 */
	private boolean closed = true;
	private long connectedDate = 0;

	public RelayController(int relayNo)
	{
		this.relayNo = relayNo;
		setDaemon(true);
	}

	public void run()
	{
		String relayNoS = Util.formatNumber(relayNo, 2);
		while (!Statics.shutdown)
		{
			Socket socket = null;
			try
			{
				socket = open(relayNo);
				InputStream input = new BufferedInputStream(socket.getInputStream());
				OutputStream output = new BufferedOutputStream(socket.getOutputStream());
				// Entries 2 and 3 of the key are used for what this side encrypts, entries 0 and 1
				// for what it decrypts from the relay.
				String[] telegramKey = handshake(relayNo, input, output, false, null, null);
				IOHandler.write(output, Crypto.createValue(Encrypt.encodeAes(telegramKey[2], telegramKey[3], "ctrl")));
				// The read timeout is lifted once logged in, so the loop can wait indefinitely for
				// the next notice.
				socket.setSoTimeout(0);
				synchronized(this)
				{
					closed = false;
					count++;
					errorCount = 0;
					connectedDate = System.currentTimeMillis();
				}
				Statics.logger.printNotice("RelayController: connected to relay " + relayNoS);
				while (!Statics.shutdown)
				{
					String messageId = Encrypt.decodeAes(telegramKey[0], telegramKey[1], Crypto.readText(input, null));
					// An empty decoded id is taken as the relay ending the link and goes to the
					// retry path.
					if (messageId.length() == 0) throw new IOException("closed by relay");
					accept(messageId);
				}
			}
			catch(Exception e)
			{
				// Counts consecutive failed attempts; isClosed and getErrorCount show a lost link.
				synchronized(this){errorCount++;}
				if (!Statics.shutdown) Statics.logger.printError(Statics.error("RelayController " + relayNoS + ": " + e));
			}
			synchronized(this){closed = true;}
			try{if (socket != null) socket.close();}catch(Exception e){}
			// Waits 30 × 100 ms = 3 s before reconnecting and checks shutdown at each step, so it
			// stops promptly.
			for(int j = 0; j < 30 && !Statics.shutdown; j++)
			{
				try{Thread.sleep(100);}catch(Exception e){}
			}
		}
	}

	/** a socket to the relay RELAY_CONF_<relayNo> */
	public static Socket open(int relayNo) throws Exception
	{
		String section = "RELAY_CONF_" + Util.formatNumber(relayNo, 2);
		// SSL is on only when the value is exactly "true".
		return SocketManager.createSocket(Statics.conf.getString(section, "HOST"), Statics.conf.getInteger(section, "PORT"), Statics.conf.getString(section, "SSL").equals("true"), Statics.conf.getInteger("SERVER_CONF", "CONN_TIMEOUT"), Statics.conf.getInteger("SERVER_CONF", "READ_TIMEOUT"));
	}

	/** negotiateRelayHandshake with the relay RELAY_CONF_<relayNo> and its cached session ticket */
	public static String[] handshake(int relayNo, InputStream input, OutputStream output, boolean recv, String cid, String recvId) throws Exception
	{
		String section = "RELAY_CONF_" + Util.formatNumber(relayNo, 2);
		String host = Statics.conf.getString(section, "HOST");
		int port = Statics.conf.getInteger(section, "PORT");
		// Elements 0 and 1 of the ticket cached for this host and port are passed to the
		// handshake.
		String[] ticketInfo = RelaySocketManager.getSessionTicket(host, port);
		return RelaySocketManager.negotiateRelayHandshake(relayNo, host, port, input, output, ticketInfo[0], ticketInfo[1], recv, cid, recvId);
	}

	/** a notice: open a recv socket for the message id and pipe it to this core's HTTP port */
	private void accept(final String messageId)
	{
		new Thread()
		{
			public void run()
			{
				// Counted here and decremented at the end on both paths, so isBusy reports tunnels
				// still being set up.
				synchronized(RelayController.this){busy++;}
				Socket relay = null;
				Socket local = null;
				try
				{
					new Message(messageId);
					String messageIdR = RelaySocketManager.getRecvMessageId(messageId);
					relay = open(relayNo);
					InputStream input = new BufferedInputStream(relay.getInputStream());
					OutputStream output = new BufferedOutputStream(relay.getOutputStream());
					handshake(relayNo, input, output, true, messageId, null);
					local = new Socket();
					// Timeouts are configured in seconds and multiplied by 1000; e.g. CONN_TIMEOUT
					// 10 gives 10000 ms.
					local.connect(new InetSocketAddress("127.0.0.1", Statics.conf.getInteger("HTTP_CONF", "PORT")), 1000 * Statics.conf.getInteger("SERVER_CONF", "CONN_TIMEOUT"));
					local.setSoTimeout(1000 * Statics.conf.getInteger("SERVER_CONF", "READ_TIMEOUT"));
					// The relay side is registered under the recv message id derived from the
					// notice's id, and the local side under the notice's id itself.
					DataSet recvInfo = RelaySocketManager.addRelaySocketInfoRelayCtrlToRecv("recv", messageIdR, relay, input, output, null, null, null, null, null, null, null, null, null);
					DataSet sendInfo = RelaySocketManager.addRelaySocketInfoProxyToHost("send", messageId, local, local.getInputStream(), local.getOutputStream());
					RelayConnection.pipe(recvInfo, sendInfo);
				}
				catch(Exception e)
				{
					Statics.logger.printError(Statics.error("RelayController.accept " + messageId + ": " + e));
					// Only sockets opened before the failure are closed here; once pipe has
					// started, the copy threads close them.
					try{if (relay != null) relay.close();}catch(Exception ex){}
					try{if (local != null) local.close();}catch(Exception ex){}
				}
				synchronized(RelayController.this){busy--;}
			}
		}.start();
	}

	public int getRelayNo(){return relayNo;}
	public synchronized int getCount(){return count;}
	public synchronized int getErrorCount(){return errorCount;}
	public synchronized boolean isBusy(){return busy > 0;}
	public synchronized boolean isClosed(){return closed;}
	public synchronized long getConnectedDate(){return connectedDate;}
}
