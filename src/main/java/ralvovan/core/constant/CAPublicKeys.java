package ralvovan.core.constant;

import java.security.cert.X509Certificate;

/**
 * The trusted certificate authorities.
 */
public class CAPublicKeys
{
	public static X509Certificate parseX509Certificate(byte[] data) throws Exception
	{
		throw new UnsupportedOperationException("issue 4");
	}
}
