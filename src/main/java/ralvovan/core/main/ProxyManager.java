package ralvovan.core.main;

/**
 * Local listeners that reach registered remote cores through the relay.
 */
public class ProxyManager
{
	public static int getRemoteConfigProxyPort(String id) { throw new UnsupportedOperationException("issue 5"); }
}
