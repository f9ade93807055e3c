package ralvovan.core.socket;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A relay message id: built and parsed.
 * Form: protocol_socketType_timestamp_random_id_host_port_recvId_destHost_destPort_connAttr
 */
public class Message
{
	private static final Pattern FORMAT = Pattern.compile("^(tcp|udp)_(send|recv)_([0-9]{1,18})_([0-9A-Za-z]+)_([0-9A-Za-z$]+)_([^_]*)_([0-9]{1,5})_([0-9A-Za-z$]*)_([^_]*)_([0-9]{1,5})_(.*)$");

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

	public Message(String messageId) throws IOException
	{
		Matcher m = FORMAT.matcher((messageId == null) ? "" : messageId);
		if (!m.matches()) throw new IOException("invalid message id " + messageId);
		protocolType = m.group(1);
		socketType = m.group(2);
		timestamp = Long.parseLong(m.group(3));
		random = m.group(4);
		id = m.group(5);
		host = m.group(6);
		port = Integer.parseInt(m.group(7));
		recvId = m.group(8);
		destHost = m.group(9);
		destPort = Integer.parseInt(m.group(10));
		connAttr = m.group(11);
	}

	public static String createSendMessageId(String protocolType, long timestamp, String random, String id, String host, int port, String recvId, String destHost, int destPort, String connAttr)
	{
		return create(protocolType, "send", timestamp, random, id, host, port, recvId, destHost, destPort, connAttr);
	}

	public static String createRecvMessageId(String protocolType, long timestamp, String random, String id, String host, int port, String recvId, String destHost, int destPort, String connAttr)
	{
		return create(protocolType, "recv", timestamp, random, id, host, port, recvId, destHost, destPort, connAttr);
	}

	private static String create(String protocolType, String socketType, long timestamp, String random, String id, String host, int port, String recvId, String destHost, int destPort, String connAttr)
	{
		return protocolType + "_" + socketType + "_" + timestamp + "_" + random + "_" + id + "_" + text(host) + "_" + port + "_" + text(recvId) + "_" + text(destHost) + "_" + destPort + "_" + text(connAttr);
	}

	private static String text(String value)
	{
		return (value == null) ? "" : value;
	}
}
