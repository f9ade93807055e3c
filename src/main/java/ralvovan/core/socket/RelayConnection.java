/*
 * Keeps relay socket records as DataSets holding a socket type, message id, socket, streams, and
 * close and modified times. It pipes two such records together with one daemon copy thread per
 * direction. Each copy thread adds its byte counts to a shared counter. calcCurrentSpeed turns
 * that counter into bytes per second at most once a second, and getCurrentSpeed reads the result
 * under the same lock. removeClosedRelaySocket looks up the send and recv records through
 * RelaySocketManager and drops those whose socket is missing or closed.
 */
package ralvovan.core.socket;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

import lib.util.DataSet;

import ralvovan.core.constant.Statics;

/**
 * A piped relay connection and its speed.
 */
public class RelayConnection
{
	/**
	 * Bytes written by all copy threads since the last speed calculation; the object also serves
	 * as the lock for speedTime and currentSpeed.
	 */
	private static AtomicLong transferred = new AtomicLong();
	/**
	 * Start of the current measuring window, moved forward on each completed calculation.
	 */
	private static long speedTime = System.currentTimeMillis();
	private static long currentSpeed = 0;

	/**
	 * A fresh record has an empty KEYWORD and both close times at 0, meaning not closed yet;
	 * LAST_MODIFIED starts at the creation time.
	 */
	public static DataSet newRelaySocketInfo(String socketType, String messageId, Socket socket, InputStream input, OutputStream output)
	{
		DataSet params = new DataSet();
		params.setString("SOCKET_TYPE", socketType);
		params.setString("MESSAGE_ID", messageId);
		params.setObject("SOCKET", socket);
		params.setObject("INPUT", input);
		params.setObject("OUTPUT", output);
		params.setString("KEYWORD", "");
		params.setLong("INPUT_CLOSE", 0);
		params.setLong("OUTPUT_CLOSE", 0);
		params.setLong("LAST_MODIFIED", System.currentTimeMillis());
		return params;
	}

	public static void updateRelaySocketInfo(DataSet params, Socket socket, InputStream input, OutputStream output)
	{
		// Locks on the record itself, the same monitor the copy threads use for their timestamp
		// writes, so updates don't interleave with them; a null argument leaves the stored object
		// unchanged.
		synchronized(params)
		{
			if (socket != null) params.setObject("SOCKET", socket);
			if (input != null) params.setObject("INPUT", input);
			if (output != null) params.setObject("OUTPUT", output);
			params.setLong("LAST_MODIFIED", System.currentTimeMillis());
		}
	}

	public static void closeRelaySocketInfo(DataSet params)
	{
		// Input, output and socket are each closed in their own try, so one failing close doesn't
		// skip the others; errors are discarded.
		try{if (params.getObject("INPUT") != null) ((InputStream)params.getObject("INPUT")).close();}catch(Exception e){}
		try{if (params.getObject("OUTPUT") != null) ((OutputStream)params.getObject("OUTPUT")).close();}catch(Exception e){}
		try{if (params.getObject("SOCKET") != null) ((Socket)params.getObject("SOCKET")).close();}catch(Exception e){}
	}

	public static void removeClosedRelaySocket(String messageIdS, String messageIdR)
	{
		// Either id may be null and is skipped, as is an id with no record.
		String[] messageIds = new String[]{messageIdS, messageIdR};
		for(int j = 0; j < messageIds.length; j++)
		{
			if (messageIds[j] == null) continue;
			DataSet params = RelaySocketManager.getRelaySocketInfo(messageIds[j], false);
			if (params == null) continue;
			Socket socket = (Socket)params.getObject("SOCKET");
			if (socket == null || socket.isClosed()) RelaySocketManager.removeRelaySocketInfo(messageIds[j], true);
		}
	}

	public static void calcCurrentSpeed()
	{
		synchronized(transferred)
		{
			long now = System.currentTimeMillis();
			// A window shorter than a second keeps the previous value, which also keeps the
			// divisor at 1000 or more.
			if (now - speedTime < 1000) return;
			// Example: 250000 bytes over 2500 ms gives 250000 * 1000 / 2500 = 100000 bytes per
			// second; getAndSet resets the counter so bytes added meanwhile count toward the next
			// window.
			currentSpeed = transferred.getAndSet(0) * 1000 / (now - speedTime);
			speedTime = now;
		}
	}

	/** bytes per second over all pipes at the last calcCurrentSpeed */
	public static long getCurrentSpeed()
	{
		synchronized(transferred){return currentSpeed;}
	}

	/** copies bytes both ways between the sockets of two relay socket infos; both are closed when one side ends */
	public static void pipe(DataSet params1, DataSet params2)
	{
		// Each direction runs on its own thread, so this returns at once.
		copy(params1, params2);
		copy(params2, params1);
	}

	private static void copy(final DataSet from, final DataSet to)
	{
		Thread thread = new Thread()
		{
			public void run()
			{
				InputStream input = (InputStream)from.getObject("INPUT");
				OutputStream output = (OutputStream)to.getObject("OUTPUT");
				byte[] buf = new byte[8192];
				try
				{
					// Copies until end of stream; each chunk is flushed at once because the output
					// may be buffered.
					for(int n; (n = input.read(buf)) != -1;)
					{
						output.write(buf, 0, n);
						output.flush();
						transferred.addAndGet(n);
						synchronized(from){from.setLong("LAST_MODIFIED", System.currentTimeMillis());}
						synchronized(to){to.setLong("LAST_MODIFIED", System.currentTimeMillis());}
					}
				}
				catch(Exception e){if (Statics.stdout) System.out.println("#RelayConnection.copy " + e);}
				// Reached after end of stream and after an error alike: both close times are
				// stamped, and the streams and sockets of both records are closed, which tears
				// down the opposite direction as well.
				synchronized(from){from.setLong("INPUT_CLOSE", System.currentTimeMillis());}
				synchronized(to){to.setLong("OUTPUT_CLOSE", System.currentTimeMillis());}
				closeRelaySocketInfo(from);
				closeRelaySocketInfo(to);
			}
		};
		thread.setDaemon(true);
		thread.start();
	}
}
