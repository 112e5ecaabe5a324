/*
 * Checks UnixCrypt.hashPassword against Apache Commons Codec: MD5-crypt for a "$1$" salt,
 * including a non-ASCII password taken as UTF-8, and DES crypt for a two-letter salt. It also
 * checks that ChallengeDigestFromCleartext is the MD5 of the crypt string padded to 34 bytes,
 * followed by the challenge.
 */
package com.fennolio.redirection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.apache.commons.codec.digest.Md5Crypt;
import org.junit.Test;

/** Password hashing and the login digest built on it. */
public class PasswordHashTest {

	@Test
	public void hashesEqualTheStandardCrypts() {
		for (String password : new String[] { "admin", "pässwörd€" })
			assertEquals(Md5Crypt.md5Crypt(password.getBytes(StandardCharsets.UTF_8), "$1$abcdefgh$"),
					UnixCrypt.hashPassword(password, "$1$abcdefgh$"));
		assertEquals(org.apache.commons.codec.digest.UnixCrypt.crypt("secret", "ab"),
				UnixCrypt.hashPassword("secret", "ab"));
	}

	@Test
	public void challengeDigestIsMd5OfPaddedCryptAndChallenge() throws Exception {
		byte[] challenge = new byte[32];
		// The values wrap when cast to byte; for example i = 31 gives 217, which is stored as -39.
		for (int i = 0; i < challenge.length; i++)
			challenge[i] = (byte) (i * 7);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// With an eight-character salt the crypt string is 3 + 8 + 1 + 22 = 34 characters, so
		// copyOf keeps it whole. A shorter string would be zero-padded to 34.
		md5.update(Arrays.copyOf(Md5Crypt.md5Crypt("admin".getBytes(), "$1$A17c6z5w$").getBytes(), 34));
		md5.update(challenge);
		assertArrayEquals(md5.digest(), PasswordHasher.ChallengeDigestFromCleartext(challenge, "admin"));
	}
}
