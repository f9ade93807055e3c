package ralvovan.core.constant;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The trusted certificate authorities: the PEM file named by SERVER_CONF CA_FILE.
 */
public class CAPublicKeys
{
	/** A DER certificate. */
	public static X509Certificate parseX509Certificate(byte[] data) throws Exception
	{
		return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
	}

	/** The certificates in the CA_FILE (read on each call). */
	public static List<X509Certificate> getTrustedCertificates() throws Exception
	{
		List<X509Certificate> list = new ArrayList<X509Certificate>();
		try (InputStream input = new FileInputStream(Statics.conf.getString("SERVER_CONF", "CA_FILE")))
		{
			for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(input)) list.add((X509Certificate)certificate);
		}
		return list;
	}
}
