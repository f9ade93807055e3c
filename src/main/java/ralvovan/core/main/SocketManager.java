package ralvovan.core.main;

import java.io.IOException;
import java.net.Socket;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.List;

import lib.io.IOHandler;
import lib.net.HTTPHandler;
import lib.serv.HTTPServer;
import lib.serv.Logger;
import lib.serv.TaskServer;
import lib.util.DataSet;
import lib.util.Util;
import ralvovan.core.constant.Statics;
import ralvovan.core.socket.RelayControllerManager;
import ralvovan.core.socket.RelaySocketManager;

/**
 * The core server: start, configuration and relay information.
 */
public class SocketManager
{
	/** The config file loaded by main, written back by updateConfig. */
	private static String confPath;

	/**
	 * Starts the core: loads the config file args[0], then starts the task server, the HTTP
	 * listener and the relay links, and prints the URLs of the two apps.
	 */
	public static void main(String[] args) throws Exception
	{
		confPath = args[0];
		Statics.conf = loadConfig(confPath);
		Statics.logger = new Logger(1);
		Statics.stdout = Statics.conf.getString("SERVER_CONF", "STDOUT").equals("true");
		Statics.servers = new TaskServer();
		Statics.servers.start();
		new HTTPServer(Statics.conf, Statics.logger).start();
		RelaySocketManager.init();
		RelayControllerManager.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() ->
		{
			Statics.shutdown = true;
			RelaySocketManager.waitFor();
		}));
		String base = "http://127.0.0.1:" + Statics.conf.getString("HTTP_CONF", "PORT");
		String nonce = URLEncoder.encode(getNonceConfig(), Util.DEFAULT_ENCODING);
		System.out.println(base + "/camera/welcome?nonce=" + nonce);
		System.out.println(base + "/sensor/welcome?nonce=" + nonce);
	}

	/** Reads an INI file ([SECTION], KEY=VALUE, ; or # comments) into a DataSet of sections. */
	private static DataSet loadConfig(String path) throws IOException
	{
		DataSet conf = new DataSet();
		DataSet section = null;
		for (String line : IOHandler.inputTextFile(path).split("\r?\n"))
		{
			line = line.trim();
			int pos = line.indexOf("=");
			if (line.startsWith("[") && line.endsWith("]"))
			{
				String name = line.substring(1, line.length() - 1).trim();
				section = conf.getDataSet(name);
				if (section == null)
				{
					section = new DataSet();
					conf.setDataSet(name, section);
				}
			}
			else if (section != null && pos > 0 && !line.startsWith(";") && !line.startsWith("#"))
			{
				section.setString(line.substring(0, pos).trim(), line.substring(pos + 1).trim());
			}
		}
		return conf;
	}

	public static String getMimeType(String name)
	{
		return HTTPHandler.getMimeType(name);
	}

	/** A deep copy of Statics.conf. */
	public static DataSet newConfig()
	{
		synchronized (Statics.mutex)
		{
			return copyConfig(Statics.conf);
		}
	}

	private static DataSet copyConfig(DataSet from)
	{
		DataSet to = new DataSet();
		for (int i = 0; i < from.getSize(); i++)
		{
			Object value = from.getObject(i);
			to.setObject(from.getKey(i), (value instanceof DataSet) ? copyConfig((DataSet)value) : value);
		}
		return to;
	}

	/**
	 * Writes the config to the loaded file and then puts its values into Statics.conf in place.
	 *
	 * @return false on error
	 */
	public static boolean updateConfig(DataSet conf)
	{
		synchronized (Statics.mutex)
		{
			try
			{
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < conf.getSize(); i++)
				{
					DataSet section = conf.getDataSet(i);
					if (section == null) continue;
					sb.append("[").append(conf.getKey(i)).append("]\n");
					for (int j = 0; j < section.getSize(); j++)
					{
						sb.append(section.getKey(j)).append("=").append(section.getString(j)).append("\n");
					}
					sb.append("\n");
				}
				IOHandler.outputTextFile(sb.toString(), confPath);
				copyInto(conf, Statics.conf);
				return true;
			}
			catch (Exception e)
			{
				System.err.println(Statics.error("SocketManager.updateConfig: " + e));
				return false;
			}
		}
	}

	/** Makes "to" hold the values of "from"; keys missing in "from" read as "" afterwards. */
	private static void copyInto(DataSet from, DataSet to)
	{
		for (int i = 0; i < to.getSize(); i++)
		{
			if (from.getObject(to.getKey(i)) == null) to.setObject(i, "");
		}
		for (int i = 0; i < from.getSize(); i++)
		{
			Object value = from.getObject(i);
			DataSet section = to.getDataSet(from.getKey(i));
			if (value instanceof DataSet && section != null) copyInto((DataSet)value, section);
			else to.setObject(from.getKey(i), (value instanceof DataSet) ? copyConfig((DataSet)value) : value);
		}
	}

	public static String getNonceConfig()
	{
		return Statics.conf.getString("SERVER_CONF", "NONCE");
	}

	/** A short OS tag for the relay ClientHello, e.g. "-linux". */
	public static String getOsType()
	{
		String os = System.getProperty("os.name", "").trim().toLowerCase();
		int pos = os.indexOf(" ");
		return "-" + ((pos != -1) ? os.substring(0, pos) : os);
	}

	/** the registered remote devices (RELAY_CONF_<id>, RECV_ID=<id>), only those with a connection code unless all */
	public static List getRecvRelayInfoList(boolean all)
	{
		List list = new java.util.ArrayList();
		DataSet conf = Statics.conf;
		for(int j = 0; j < conf.getSize(); j++)
		{
			String key = conf.getKey(j);
			DataSet section = conf.getDataSet(j);
			if (section == null || !key.startsWith("RELAY_CONF_") || key.matches("RELAY_CONF_[0-9]+")) continue;
			if (!all && section.getString("PHRASE_01").length() == 0) continue;
			DataSet info = new DataSet();
			info.setString("RECV_ID", key.substring("RELAY_CONF_".length()));
			for(int k = 0; k < section.getSize(); k++) info.setObject(section.getKey(k), section.getObject(k));
			list.add(info);
		}
		return list;
	}
	public static DataSet getRelayInfo(int relayNo)
	{
		return Statics.conf.getDataSet("RELAY_CONF_" + Util.formatNumber(relayNo, 2));
	}
	public static String getSystemStatus()
	{
		int connected = 0;
		List controllers = RelayControllerManager.getRelayCtrlList();
		for(int j = 0; j < controllers.size(); j++) if (!((ralvovan.core.socket.RelayController)controllers.get(j)).isClosed()) connected++;
		return "###STATUS sockets=" + RelaySocketManager.countRelaySocketInfoList() + " send=" + RelaySocketManager.countSendRelaySocket() + " recv=" + RelaySocketManager.countRecvRelaySocket()
			+ " pool=" + RelaySocketManager.countRelayConnPool() + " controllers=" + connected + "/" + controllers.size() + " speed=" + ralvovan.core.socket.RelayConnection.getCurrentSpeed() + "B/s";
	}
	/** Accepts the chain (trailing nulls allowed) when it leads, valid and signed, to a CA of CA_FILE; throws otherwise. */
	public static void checkServerTrusted(X509Certificate[] certificates) throws Exception
	{
		List<X509Certificate> trusted = ralvovan.core.constant.CAPublicKeys.getTrustedCertificates();
		for (int j = 0; j < certificates.length && certificates[j] != null; j++)
		{
			X509Certificate certificate = certificates[j];
			certificate.checkValidity();
			for (X509Certificate ca : trusted)
			{
				if (!ca.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) continue;
				try
				{
					certificate.verify(ca.getPublicKey());
				}
				catch (java.security.GeneralSecurityException e)
				{
					continue;
				}
				ca.checkValidity();
				return;
			}
			if (j + 1 < certificates.length && certificates[j + 1] != null) certificates[j].verify(certificates[j + 1].getPublicKey());
		}
		throw new java.security.cert.CertificateException("server certificate not issued by a trusted CA");
	}
	/** A connected socket (TLS when ssl); timeouts in seconds, 0 = none. */
	public static Socket createSocket(String host, int port, boolean ssl, int connTimeout, int readTimeout) throws Exception
	{
		Socket socket = ssl ? javax.net.ssl.SSLSocketFactory.getDefault().createSocket() : new Socket();
		try
		{
			socket.connect(new java.net.InetSocketAddress(host, port), 1000 * connTimeout);
			socket.setSoTimeout(1000 * readTimeout);
		}
		catch (Exception e)
		{
			socket.close();
			throw e;
		}
		return socket;
	}
	/** Sets AUTHORIZED_KEYWORD of the relay sections (RELAY_CONF_nn) whose PHRASE is phrase. */
	public static void setAuthorizedKeywordRecv(DataSet conf, String phrase, String keyword)
	{
		for (int j = 0; j < conf.getSize(); j++)
		{
			String name = conf.getKey(j);
			if (name.matches("RELAY_CONF_\\d\\d") && conf.getString(name, "PHRASE").equals(phrase)) conf.setString(name, "AUTHORIZED_KEYWORD", keyword);
		}
	}
	/** Sets AUTHORIZED_KEYWORD_nn of the remote sections (RELAY_CONF_<id>) whose PHRASE_nn is phrase. */
	public static void setAuthorizedKeywordSend(DataSet conf, String phrase, String keyword)
	{
		for (int j = 0; j < conf.getSize(); j++)
		{
			String name = conf.getKey(j);
			DataSet section = conf.getDataSet(j);
			if (section == null || !name.startsWith("RELAY_CONF_") || name.matches("RELAY_CONF_\\d\\d")) continue;
			for (int k = 0; k < section.getSize(); k++)
			{
				String key = section.getKey(k);
				if (key.matches("PHRASE_\\d\\d") && section.getString(k).equals(phrase)) section.setString("AUTHORIZED_KEYWORD_" + key.substring(7), keyword);
			}
		}
	}
}
