package ralvovan.core.socket;

import java.io.IOException;

/**
 * A relay message id: built and parsed.
 */
public class Message
{
	public String socketType = "";
	public String protocolType = "";
	public String id = "";
	public String recvId = "";
	public String host = "";
	public int port;
	public String destHost = "";
	public int destPort;
	public long timestamp;
	public int count;
	public String random = "";
	public String connAttr = "";

	public Message(String messageId) throws IOException { throw new UnsupportedOperationException("issue 5"); }
	public static String createSendMessageId(String protocolType, long timestamp, String random, String id, String host, int port, String recvId, String destHost, int destPort, String connAttr) { throw new UnsupportedOperationException("issue 5"); }
	public static String createRecvMessageId(String protocolType, long timestamp, String random, String id, String host, int port, String recvId, String destHost, int destPort, String connAttr) { throw new UnsupportedOperationException("issue 5"); }
}
