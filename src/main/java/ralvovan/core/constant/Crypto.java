package ralvovan.core.constant;

import java.io.InputStream;

/**
 * Framing, key exchange, HKDF and signatures of the relay handshake.
 */
public class Crypto
{
	public static String createValue(String text) { throw new UnsupportedOperationException("issue 4"); }
	public static String readText(InputStream input, StringBuffer transcript) throws Exception { throw new UnsupportedOperationException("issue 4"); }
	public static int readInteger(InputStream input, StringBuffer transcript) throws Exception { throw new UnsupportedOperationException("issue 4"); }
	public static String random() { throw new UnsupportedOperationException("issue 4"); }
	public static String[] generateKeyPairECDH() throws Exception { throw new UnsupportedOperationException("issue 4"); }
	public static String generateSecretKeyECDH(String privateKey, String publicKey) throws Exception { throw new UnsupportedOperationException("issue 4"); }
	public static String HKDF_Extract(String salt, String ikm, String method) throws Exception { throw new UnsupportedOperationException("issue 4"); }
	public static String HKDF_Expand_Label(String secret, String label, String context, int length, String method) throws Exception { throw new UnsupportedOperationException("issue 4"); }
	public static String Derive_Secret(String secret, String label, String messages, int length, String method) throws Exception { throw new UnsupportedOperationException("issue 4"); }
	public static String Transcript_Hash(String messages, String method) throws Exception { throw new UnsupportedOperationException("issue 4"); }
	public static String sign(String privateKey, String... texts) throws Exception { throw new UnsupportedOperationException("issue 4"); }
	public static boolean verify(String signature, String publicKey, String text, int signType) throws Exception { throw new UnsupportedOperationException("issue 4"); }
}
