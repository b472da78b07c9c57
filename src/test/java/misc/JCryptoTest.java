/*
 * Checks JCrypto's RC4, MD5 and RSA helpers. RC4 must give fixed ciphertexts for known keys and
 * the same output on a repeated call. MD5 must stop at the first zero byte. RSA must encrypt the
 * generated RC4 key so that a matching private exponent recovers it.
 */
package misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.Test;

public class JCryptoTest {

	private static byte[] hex(String s) {
		return HexFormat.of().parseHex(s);
	}

	private static byte[] rc4(String key, String text) {
		// Appends a zero byte past the length given to rc4, so the test can check that rc4 never
		// writes beyond that length.
		byte[] data = (text + "\0").getBytes(StandardCharsets.US_ASCII);
		JCrypto.rc4(key.getBytes(StandardCharsets.US_ASCII), data, text.length());
		assertEquals("the byte after len is left alone", 0, data[text.length()]);
		byte[] out = new byte[text.length()];
		System.arraycopy(data, 0, out, 0, out.length);
		return out;
	}

	@Test
	public void rc4MatchesThePublishedVectorsAndStartsAfreshOnEveryCall() {
		assertArrayEquals(hex("bbf316e8d940af0ad3"), rc4("Key", "Plaintext"));
		assertArrayEquals(hex("1021bf0420"), rc4("Wiki", "pedia"));
		assertArrayEquals(hex("4543cb48deea40ac797757fb1333"), rc4("Secret", "Attack at dawn"));
		// Repeats the first pair. An equal result shows no cipher state is carried from one call
		// to the next.
		assertArrayEquals(hex("bbf316e8d940af0ad3"), rc4("Key", "Plaintext"));
	}

	@Test
	public void md5HashesTheStringUpToItsFirstZeroByte() {
		byte[] out = new byte[18];
		// Input stops at the zero byte, so the output must be the digest of "abc". The second call
		// hashes an empty string.
		JCrypto.md5("abc\0xyz".getBytes(StandardCharsets.US_ASCII), out);
		assertArrayEquals(hex("900150983cd24fb0d6963f7d28e17f72"), java.util.Arrays.copyOf(out, 16));
		JCrypto.md5(new byte[] {0}, out);
		assertArrayEquals(hex("d41d8cd98f00b204e9800998ecf8427e"), java.util.Arrays.copyOf(out, 16));
	}

	@Test
	public void rsaEncryptsTheSessionKeySoThatThePrivateKeyGetsItBack() {
		java.util.Random random = new java.security.SecureRandom();
		BigInteger e = BigInteger.valueOf(65537);
		BigInteger n;
		BigInteger d;
		do {
			BigInteger p = BigInteger.probablePrime(128, random);
			BigInteger q = BigInteger.probablePrime(128, random);
			n = p.multiply(q);
			BigInteger phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
			// Requires a 256-bit modulus and e coprime with phi, and regenerates otherwise, so
			// that d exists and n fits the 32-byte field.
			d = phi.gcd(e).equals(BigInteger.ONE) && n.bitLength() == 256 ? e.modInverse(phi) : null;
		} while (d == null);
		// Public key layout as rsaEnc reads it: 32 bytes of n followed by 32 bytes of e.
		byte[] pub = new byte[64];
		System.arraycopy(fixed(n), 0, pub, 0, 32);
		System.arraycopy(fixed(e), 0, pub, 32, 32);

		JCrypto crypto = new JCrypto();
		crypto.generate_rc4();
		byte[] out = new byte[34];
		crypto.rsaEnc(pub, JCrypto.rc4_key, 32, out);

		BigInteger m = new BigInteger(1, java.util.Arrays.copyOf(out, 32)).modPow(d, n);
		assertArrayEquals(JCrypto.rc4_key, fixed(m));
		// The key's top bit is 0, so the key is below 2^255 and so below n, which is at least
		// 2^255. Textbook RSA can therefore return it unchanged.
		assertEquals("the key stays below any 256-bit modulus", 0, JCrypto.rc4_key[0] & 0x80);
	}

	private static byte[] fixed(BigInteger v) {
		// Takes the last 32 bytes of toByteArray, which drops the extra sign byte of a 33-byte
		// value. Shorter values are left-padded with zeros.
		byte[] b = v.toByteArray();
		byte[] out = new byte[32];
		int n = Math.min(b.length, 32);
		System.arraycopy(b, b.length - n, out, 32 - n, n);
		return out;
	}
}
