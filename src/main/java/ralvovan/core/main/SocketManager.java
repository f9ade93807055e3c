package ralvovan.core.main;

import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.List;

import lib.util.DataSet;

/**
 * The core server: start, configuration and relay information.
 */
public class SocketManager
{
	public static void main(String[] args) throws Exception { throw new UnsupportedOperationException("issue 2"); }
	public static String getMimeType(String name) { throw new UnsupportedOperationException("issue 2"); }
	public static DataSet newConfig() { throw new UnsupportedOperationException("issue 2"); }
	public static boolean updateConfig(DataSet conf) { throw new UnsupportedOperationException("issue 2"); }
	public static String getNonceConfig() { throw new UnsupportedOperationException("issue 2"); }
	public static String getOsType() { throw new UnsupportedOperationException("issue 2"); }
	public static List getRecvRelayInfoList(boolean all) { throw new UnsupportedOperationException("issue 5"); }
	public static DataSet getRelayInfo(int relayNo) { throw new UnsupportedOperationException("issue 5"); }
	public static String getSystemStatus() { throw new UnsupportedOperationException("issue 5"); }
	public static void checkServerTrusted(X509Certificate[] certificates) throws Exception { throw new UnsupportedOperationException("issue 4"); }
	public static Socket createSocket(String host, int port, boolean ssl, int connTimeout, int readTimeout) throws Exception { throw new UnsupportedOperationException("issue 4"); }
	public static void setAuthorizedKeywordRecv(DataSet conf, String phrase, String keyword) { throw new UnsupportedOperationException("issue 4"); }
	public static void setAuthorizedKeywordSend(DataSet conf, String phrase, String keyword) { throw new UnsupportedOperationException("issue 4"); }
}
