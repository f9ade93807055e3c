package ralvovan.core.socket;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import lib.util.DataSet;

/**
 * A piped relay connection and its speed.
 */
public class RelayConnection
{
	public static DataSet newRelaySocketInfo(String socketType, String messageId, Socket socket, InputStream input, OutputStream output) { throw new UnsupportedOperationException("issue 5"); }
	public static void updateRelaySocketInfo(DataSet params, Socket socket, InputStream input, OutputStream output) { throw new UnsupportedOperationException("issue 5"); }
	public static void closeRelaySocketInfo(DataSet params) { throw new UnsupportedOperationException("issue 5"); }
	public static void removeClosedRelaySocket(String messageIdS, String messageIdR) { throw new UnsupportedOperationException("issue 5"); }
	public static void calcCurrentSpeed() { throw new UnsupportedOperationException("issue 5"); }
}
