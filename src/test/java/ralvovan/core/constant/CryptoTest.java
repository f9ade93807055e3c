/*
 * Checks the framing the relay handshake uses for values and the HKDF key schedule it builds on.
 * Values are read from a stream, and each consumed frame is appended to a transcript buffer. Key
 * derivation results are compared against fixed expected digests.
 */
package ralvovan.core.constant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import lib.util.Util;
import org.junit.Test;

/**
 * The rules of the relay handshake's framing and key derivation.
 */
public class CryptoTest
{
	/**
	 * ISO-8859-1 maps each char from 0 to 255 to one byte, so test strings carry raw bytes
	 * unchanged.
	 */
	private static InputStream input(String raw)
	{
		return new ByteArrayInputStream(raw.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	public void valuesAreLengthPrefixedAndReadIntoTheTranscript() throws Exception
	{
		// A value is a four-byte length, most significant byte first, followed by its bytes; "abc"
		// gets the prefix 0,0,0,3.
		assertEquals("\0\0\0\3abc", Crypto.createValue("abc"));
		String raw = Crypto.createValue("\u00ff\0x") + Crypto.createValue("42");
		StringBuffer transcript = new StringBuffer();
		InputStream in = input(raw);
		// Whole frames, prefixes included, are appended to the transcript, so it ends equal to the
		// raw input. The integer is parsed from the decimal text of its frame.
		assertEquals("\u00ff\0x", Crypto.readText(in, transcript));
		assertEquals(42, Crypto.readInteger(in, transcript));
		assertEquals(raw, transcript.toString());
		try
		{
			// The stream is drained, so another read must throw IOException instead of returning
			// an empty value. A null transcript is accepted.
			Crypto.readText(in, null);
			fail("read past the end");
		}
		catch (IOException e)
		{
		}
		try
		{
			// A prefix announcing five bytes with only two behind it must fail rather than return
			// a short value.
			Crypto.readText(input("\0\0\0\5ab"), null);
			fail("read a cut value");
		}
		catch (IOException e)
		{
		}
	}

	@Test
	public void hkdfFollowsRfc5869AndTls13() throws Exception
	{
		// RFC 5869 A.1 (SHA-256): PRK
		String ikm = Util.toText("0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b");
		// HKDF_Extract takes the salt first, then the input key material, then the hash name. It
		// returns raw bytes in a String, which toHex renders.
		String salt = Util.toText("000102030405060708090a0b0c");
		assertEquals("077709362c2e32df0ddc3f0dc47bba6390b6c73bb50f9c3122ec844ad7c2b3e5", Util.toHex(Crypto.HKDF_Extract(salt, ikm, "sha256")));
		// RFC 8448: early secret without PSK (empty salt = zeros) and its "derived" secret (Expand-Label over the empty hash)
		String early = Crypto.HKDF_Extract("", new String(new char[32]), "sha256");
		assertEquals("33ad0a1c607ec03b09e6cd9893680ce210adf300aa1f2660e1b22e10f170f92a", Util.toHex(early));
		assertEquals("6f2cff1269cdcfe8b6f36d5e1f6f04d775e2b218d78de32e7e4bff857618b673", Util.toHex(Crypto.Derive_Secret(early, "derived", "", 32, "sha256")));
	}
}
