package misc;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Cryptography of the uSSL link: an RC4 session key sent under the central unit's RSA public key,
 * RC4 for every message, and MD5 for the password.
 */
public class JCrypto {

	/** The session key; each message is RC4'd with it on its own. */
	public static byte[] rc4_key = new byte[32];

	/**
	 * Fills rc4_key with 32 random bytes. The top bit of byte 0 is cleared so that the key, read
	 * as a big-endian number, is smaller than any 256-bit RSA modulus.
	 */
	public void generate_rc4() {
		new SecureRandom().nextBytes(rc4_key);
		rc4_key[0] &= 0x7f;
	}

	/**
	 * RC4 in place over data[0..len), keyed anew on every call, so each message starts from a
	 * fresh key stream.
	 */
	public static void rc4(byte[] key, byte[] data, int len) {
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			// The key is reused cyclically over the 256 slots, so a 32-byte key covers them eight
			// times. An empty key throws ArithmeticException here.
			j = (j + s[i] + (key[i % key.length] & 0xff)) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
		}
		int i = 0;
		j = 0;
		// Only data[0..len) is changed, so len must not exceed data.length.
		for (int n = 0; n < len; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i]; s[i] = s[j]; s[j] = t;
			// Encryption and decryption are the same XOR, so one call serves both directions.
			data[n] ^= s[(s[i] + s[j]) & 0xff];
		}
	}

	/**
	 * The 16 raw MD5 bytes of the zero-terminated string in "in" (all of it when it has no 0 byte)
	 * into out[0..15].
	 */
	public static void md5(byte[] in, byte[] out) {
		int len = 0;
		// Hashing stops at the first 0 byte, so a zero-terminated buffer hashes only its text.
		while (len < in.length && in[len] != 0) {
			len++;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(in, 0, len);
			// out must hold at least 16 bytes.
			System.arraycopy(md.digest(), 0, out, 0, 16);
		} catch (NoSuchAlgorithmException e) {
			// If MD5 is unavailable, out is left as it was.
			e.printStackTrace();
		}
	}

	/**
	 * Textbook RSA, c = m^e mod n. pub holds n (32 bytes, big-endian) then e (32 bytes,
	 * big-endian); m is data[0..len). c is written big-endian into out[0..31], left-padded.
	 */
	public void rsaEnc(byte[] pub, byte[] data, int len, byte[] out) {
		byte[] nb = new byte[32];
		byte[] eb = new byte[32];
		byte[] mb = new byte[len];
		System.arraycopy(pub, 0, nb, 0, 32);
		System.arraycopy(pub, 32, eb, 0, 32);
		System.arraycopy(data, 0, mb, 0, len);
		// Signum 1 reads every byte array as non-negative. A message not smaller than n wraps
		// modulo n.
		BigInteger c = new BigInteger(1, mb).modPow(new BigInteger(1, eb), new BigInteger(1, nb));
		byte[] cb = c.toByteArray();
		// toByteArray may add a leading sign byte or give fewer than 32 bytes
		int n = Math.min(cb.length, 32);
		for (int i = 0; i < 32 - n; i++) {
			out[i] = 0;
		}
		// Example: a 33-byte result with a leading sign byte gives n = 32 and copies from index 1.
		// A 30-byte result fills out[0..1] with zeros and goes into out[2..31].
		System.arraycopy(cb, cb.length - n, out, 32 - n, n);
	}
}
