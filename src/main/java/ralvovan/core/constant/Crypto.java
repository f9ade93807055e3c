/*
 * Supplies the byte-level pieces of the relay handshake: length-prefixed framing read from a
 * stream into an optional transcript, ECDH on secp256r1, TLS 1.3 style HKDF derivation picked by a
 * hash name such as "sha256", and ECDSA or RSA signatures. Every value travels as a string with
 * one byte per char, converted through ISO-8859-1 by the private bytes and text helpers. Callers
 * can therefore join framed values and transcripts as plain strings.
 */
package ralvovan.core.constant;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lib.util.Util;

/**
 * Framing, key exchange, HKDF and signatures of the relay handshake.
 * All texts are raw (one char per byte); a value is a 4-byte big-endian length and its bytes.
 */
public class Crypto
{
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A value: its length (4 bytes, big-endian) and the text. */
	public static String createValue(String text)
	{
		int n = text.length();
		// A 300-char text gets the prefix 00 00 01 2C. Only text.length() is counted, so each char
		// must fit in one byte for the prefix to match the bytes sent.
		return new String(new char[]{(char)((n >>> 24) & 0xFF), (char)((n >>> 16) & 0xFF), (char)((n >>> 8) & 0xFF), (char)(n & 0xFF)}) + text;
	}

	/** Reads one value; its encoded form is appended to transcript when not null. */
	public static String readText(InputStream input, StringBuffer transcript) throws Exception
	{
		String prefix = readBytes(input, 4);
		// Rebuilds the big-endian length. A first byte of 0x80 or above sets the sign bit, and the
		// next line rejects the negative n.
		int n = ((prefix.charAt(0) << 24) | (prefix.charAt(1) << 16) | (prefix.charAt(2) << 8) | prefix.charAt(3));
		if (n < 0) throw new IOException("invalid length " + n);
		String text = readBytes(input, n);
		// Prefix and text are appended exactly as read, so the transcript reproduces the received
		// bytes for a later Transcript_Hash.
		if (transcript != null) transcript.append(prefix).append(text);
		return text;
	}

	/** Reads one value holding a decimal integer. */
	public static int readInteger(InputStream input, StringBuffer transcript) throws Exception
	{
		return Integer.parseInt(readText(input, transcript));
	}

	private static String readBytes(InputStream input, int n) throws IOException
	{
		// readNBytes blocks until it has n bytes or the stream ends, so a short array means the
		// peer closed partway through a value.
		byte[] data = input.readNBytes(n);
		if (data.length < n) throw new IOException("unexpected end of stream");
		return text(data);
	}

	/** 32 random bytes as hex. */
	public static String random()
	{
		byte[] data = new byte[32];
		RANDOM.nextBytes(data);
		return Util.toHex(text(data));
	}

	/** {private key (PKCS#8), public key (X.509)} on secp256r1. */
	public static String[] generateKeyPairECDH() throws Exception
	{
		KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair pair = generator.generateKeyPair();
		// Both keys come back as their DER encodings, which generateSecretKeyECDH and sign accept
		// as raw strings.
		return new String[]{text(pair.getPrivate().getEncoded()), text(pair.getPublic().getEncoded())};
	}

	public static String generateSecretKeyECDH(String privateKey, String publicKey) throws Exception
	{
		KeyFactory factory = KeyFactory.getInstance("EC");
		KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
		agreement.init(factory.generatePrivate(new PKCS8EncodedKeySpec(bytes(privateKey))));
		// Passing true as the last phase completes the two-party agreement. On this curve the
		// shared secret is 32 bytes.
		agreement.doPhase(factory.generatePublic(new X509EncodedKeySpec(bytes(publicKey))), true);
		return text(agreement.generateSecret());
	}

	/** HKDF-Extract (RFC 5869): HMAC(salt, ikm), an empty salt being HashLen zeros. */
	public static String HKDF_Extract(String salt, String ikm, String method) throws Exception
	{
		// For "sha256" the salt becomes 32 NUL chars, the digest length.
		if (salt.length() == 0) salt = new String(new char[MessageDigest.getInstance(digestName(method)).getDigestLength()]);
		return hmac(salt, ikm, method);
	}

	/** TLS 1.3 HKDF-Expand-Label. */
	public static String HKDF_Expand_Label(String secret, String label, String context, int length, String method) throws Exception
	{
		String fullLabel = "tls13 " + label;
		// info is the TLS 1.3 HkdfLabel: a 2-byte output length, a 1-byte label length, "tls13 " +
		// label, a 1-byte context length and the context. For example, length 32 with label "key"
		// gives 00 20 09 followed by "tls13 key".
		String info = new String(new char[]{(char)((length >>> 8) & 0xFF), (char)(length & 0xFF), (char)fullLabel.length()})
				+ fullLabel + (char)context.length() + context;
		StringBuilder okm = new StringBuilder();
		String block = "";
		// Each block is T(i) = HMAC(secret, T(i-1) + info + i), starting from an empty T(0). For
		// 48 bytes with sha256, two 32-byte blocks are made and the last 16 bytes are cut off.
		for (int i = 1; okm.length() < length; i++)
		{
			block = hmac(secret, block + info + (char)i, method);
			okm.append(block);
		}
		return okm.substring(0, length);
	}

	public static String Derive_Secret(String secret, String label, String messages, int length, String method) throws Exception
	{
		// The context is the digest of messages, which binds the derived secret to the transcript
		// so far.
		return HKDF_Expand_Label(secret, label, Transcript_Hash(messages, method), length, method);
	}

	public static String Transcript_Hash(String messages, String method) throws Exception
	{
		return text(MessageDigest.getInstance(digestName(method)).digest(bytes(messages)));
	}

	/** SHA256withECDSA over the concatenated texts. */
	public static String sign(String privateKey, String... texts) throws Exception
	{
		Signature signer = Signature.getInstance("SHA256withECDSA");
		signer.initSign(KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(bytes(privateKey))));
		// Updating with each text in turn signs their concatenation.
		for (String text : texts) signer.update(bytes(text));
		return text(signer.sign());
	}

	/** signType 1: SHA256withECDSA, 2: SHA256withRSA. */
	public static boolean verify(String signature, String publicKey, String text, int signType) throws Exception
	{
		if (signType != 1 && signType != 2) throw new IOException("invalid signType " + signType);
		Signature verifier = Signature.getInstance((signType == 1) ? "SHA256withECDSA" : "SHA256withRSA");
		verifier.initVerify(KeyFactory.getInstance((signType == 1) ? "EC" : "RSA").generatePublic(new X509EncodedKeySpec(bytes(publicKey))));
		verifier.update(bytes(text));
		// A malformed signature makes verify throw SignatureException, which returns false here
		// like a mismatch.
		try
		{
			return verifier.verify(bytes(signature));
		}
		catch (SignatureException e)
		{
			return false;
		}
	}

	private static String hmac(String key, String data, String method) throws Exception
	{
		String name = "Hmac" + method.toUpperCase();
		Mac mac = Mac.getInstance(name);
		mac.init(new SecretKeySpec(bytes(key), name));
		return text(mac.doFinal(bytes(data)));
	}

	/** "sha256" -> "SHA-256". */
	private static String digestName(String method)
	{
		// "sha384" becomes "SHA-384".
		return method.toUpperCase().replace("SHA", "SHA-");
	}

	private static byte[] bytes(String raw)
	{
		return raw.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String text(byte[] data)
	{
		return new String(data, StandardCharsets.ISO_8859_1);
	}
}
